/*
 * Returned by each retry attempt to choose the RetryExecutor's next step.
 */
package com.britezo.sdk.common.executor

/**
 * What a RetryExecutor does after an attempt: STOP ends the cycle until the next start, SUSPEND
 * waits for reschedule, DELAY runs the attempt again after the executor's duration.
 */
enum class RetryCycleState {
    STOP, SUSPEND, DELAY
}
