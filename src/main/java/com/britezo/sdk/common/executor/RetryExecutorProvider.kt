/*
 * One serial queue shared by all callers and made on first use, so retry attempts never run at the
 * same time.
 */
package com.britezo.sdk.common.executor

/**
 * The serial queue that the SDK's retry cycles run their attempts on.
 */
object RetryExecutorProvider {
    private val scope: Executor by lazy { TaskExecutor.create("retry") }

    fun provide(): Executor = scope
}
