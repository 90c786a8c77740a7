/*
 * A single method for queueing work, so lambdas implement it.
 */
package com.britezo.sdk.common.executor

/**
 * A queue of work. The queues from TaskExecutor.create run their blocks one at a time, in order.
 */
fun interface Executor {
    fun execute(block: () -> Unit)
}
