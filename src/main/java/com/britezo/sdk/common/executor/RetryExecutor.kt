/*
 * Drives a four-phase state machine under the instance lock. start and reschedule move it out of
 * IDLE or SUSPENDED, and launch sets WAITING and queues attempt, at once or through TaskExecutor's
 * timer. attempt sets RUNNING, calls onAttempt without the lock, then picks the next phase from
 * its result and any delay a reschedule noted meanwhile.
 */
package com.britezo.sdk.common.executor

import kotlin.time.Duration

/**
 * Runs onAttempt on scope as a cycle; the state it returns says what comes next (RetryCycleState).
 * A reschedule that arrives while the attempt is still running resumes the cycle once it suspends.
 */
class RetryExecutor(
    val duration: Duration,
    private val scope: Executor,
    private val onAttempt: () -> RetryCycleState,
) {
    private enum class Phase { IDLE, WAITING, RUNNING, SUSPENDED }

    private var phase = Phase.IDLE
    /**
     * A reschedule delay noted while RUNNING. It is cleared when each attempt starts, so only a
     * reschedule made during this attempt counts.
     */
    private var resumeDelay: Duration? = null

    /** Starts an idle cycle after delay; a cycle already running or suspended is left alone. */
    @Synchronized
    fun start(delay: Duration = Duration.ZERO) {
        if (phase == Phase.IDLE) launch(delay)
    }

    /** Resumes a suspended cycle after delay. */
    @Synchronized
    fun reschedule(delay: Duration) {
        // In WAITING or IDLE a reschedule is ignored.
        when (phase) {
            Phase.SUSPENDED -> launch(delay)
            Phase.RUNNING -> resumeDelay = delay
            else -> {}
        }
    }

    private fun launch(delay: Duration) {
        phase = Phase.WAITING
        // A delay of zero or less queues the attempt without the timer.
        if (delay.isPositive()) {
            TaskExecutor.schedule(delay) { scope.execute(::attempt) }
        } else {
            scope.execute(::attempt)
        }
    }

    private fun attempt() {
        synchronized(this) {
            phase = Phase.RUNNING
            resumeDelay = null
        }
        // Called outside the lock, so start and reschedule from other threads don't block for the
        // length of the attempt.
        val state = onAttempt()
        synchronized(this) {
            val resume = resumeDelay
            when {
                // DELAY wins over a pending reschedule: with duration 30s the next attempt comes
                // 30s later whatever resumeDelay holds.
                state == RetryCycleState.DELAY -> launch(duration)
                state == RetryCycleState.SUSPEND && resume != null -> launch(resume)
                state == RetryCycleState.SUSPEND -> phase = Phase.SUSPENDED
                else -> phase = Phase.IDLE
            }
        }
    }
}
