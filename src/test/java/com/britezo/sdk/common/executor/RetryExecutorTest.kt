/*
 * Checks how RetryExecutor follows the state each attempt returns: DELAY runs again after the
 * delay, SUSPEND waits for reschedule, STOP ends the cycle until the next start.
 */
package com.britezo.sdk.common.executor

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

class RetryExecutorTest {
    /**
     * Runs each attempt on the calling thread, so start runs the first attempt before returning.
     */
    private val inline = Executor { it() }

    @Test
    fun cycleDelaysSuspendsAndStopsAsItsAttemptSays() {
        val states = ArrayDeque(listOf(RetryCycleState.DELAY, RetryCycleState.SUSPEND, RetryCycleState.STOP, RetryCycleState.STOP))
        val runs = AtomicInteger()
        val cycle = RetryExecutor(50.milliseconds, inline) { runs.incrementAndGet(); states.removeFirst() }

        cycle.start()
        Thread.sleep(400)
        // In 400 ms the first attempt returns DELAY, the second, 50 ms later, SUSPEND, and nothing
        // runs after.
        assertEquals("DELAY runs again, SUSPEND waits", 2, runs.get())
        cycle.start()
        Thread.sleep(100)
        assertEquals("a suspended cycle is not started again", 2, runs.get())
        cycle.reschedule(10.milliseconds)
        Thread.sleep(300)
        assertEquals("reschedule resumes; STOP ends the cycle", 3, runs.get())
        cycle.reschedule(Duration.ZERO)
        assertEquals("a stopped cycle is not resumed", 3, runs.get())
        // start on a stopped cycle begins again and takes the last STOP.
        cycle.start()
        assertEquals(4, runs.get())
    }

    @Test
    fun rescheduleDuringTheAttemptResumesOnceItSuspends() {
        var runs = 0
        lateinit var cycle: RetryExecutor
        cycle = RetryExecutor(50.milliseconds, inline) {
            runs++
            if (runs == 1) {
                // A reschedule while the attempt is still running takes effect once SUSPEND is
                // returned, before start returns.
                cycle.reschedule(Duration.ZERO)
                RetryCycleState.SUSPEND
            } else RetryCycleState.STOP
        }
        cycle.start()
        assertEquals(2, runs)
    }
}
