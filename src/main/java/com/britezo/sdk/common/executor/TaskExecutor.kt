/*
 * Holds the SDK's thread sources behind one object. A cached pool runs execute. One timer thread
 * only waits out delays and then hands each block to the pool. Each create call builds a new
 * single-thread executor, and runOnMain goes through the main looper.
 */
package com.britezo.sdk.common.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration

/**
 * The SDK's threads: a background pool (execute), the Android main thread (runOnMain), timed work
 * (schedule) and serial queues (create).
 */
object TaskExecutor : Executor {
    private val pool = Executors.newCachedThreadPool(threads("britezo-task"))
    private val timer = Executors.newSingleThreadScheduledExecutor(threads("britezo-timer"))
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun execute(block: () -> Unit) {
        pool.execute(block)
    }

    /** Runs block on the main thread: at once when called there, else through the main looper. */
    fun runOnMain(block: () -> Unit) {
        // From another thread block is queued behind what the main looper already holds.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /** Runs block in the background after delay, and again after each delay while it returns true. */
    fun schedule(delay: Duration, block: () -> Any?) {
        // The timer only triggers; block runs on the pool, and a true result schedules a fresh
        // one-shot, so runs never overlap and each gap is measured from the end of a run.
        timer.schedule({ execute { if (block() == true) schedule(delay, block) } }, delay.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    /** A new serial queue with its own thread. */
    fun create(name: String = "queue"): Executor {
        val queue = Executors.newSingleThreadExecutor(threads("britezo-$name"))
        return Executor { queue.execute(it) }
    }

    private fun threads(name: String): ThreadFactory {
        val count = AtomicInteger()
        // Daemon threads numbered from 1 per factory, e.g. britezo-task-1, so they don't keep the
        // process from ending.
        return ThreadFactory { r -> Thread(r, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
    }
}
