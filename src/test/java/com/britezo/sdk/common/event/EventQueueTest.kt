/*
 * Checks EventQueue's ordering: calls wait for their state events and run one at a time per event,
 * answers posted back as event, ret, code and result reach the caller with the code's message, and
 * counted listeners end. drain posts markers and waits for them.
 */
package com.britezo.sdk.common.event

import com.britezo.sdk.common.ErrorReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EventQueueTest {
    private val queue = EventQueue()
    private val answers = LinkedBlockingQueue<Triple<Int, String, Any?>>()
    private val started = LinkedBlockingQueue<Any?>()

    @Before
    fun setUp() {
        // Messages become "text" plus the code, so code 7 answers "text7".
        ErrorReporter.setMessageResolver { "text$it" }
    }

    private fun register(vararg list: QueuedEventHandler<*, *>) = queue.register(object : EventProvider {
        override val handlers = list.toList()
    })

    private fun call(data: String) = queue.post(CALL, data) { ret: Int, msg: String, result: Any? -> answers.add(Triple(ret, msg, result)) }

    private fun next() = answers.poll(2, TimeUnit.SECONDS)

    // Two rounds, so that callbacks posted by the first round have run too.
    private fun drain() = repeat(2) {
        val latch = CountDownLatch(1)
        queue.post { latch.countDown() }
        latch.await(2, TimeUnit.SECONDS)
    }

    @Test
    fun callWaitsForItsStatesAndItsAnswerMakesAState() {
        val after = LinkedBlockingQueue<Any?>()
        // The call needs states 10 and 11 and answers by posting 1, code 7 and "got x" on its
        // event; handler 20 needs CALL as a state.
        register(
            CallEventHandler<String>(CALL) { event, data, _ -> queue.post(event, 1, 7, "got $data") }.addEvents(10, 11),
            EventHandlerBuilder<String>(20) { _, data, _ -> after.add(data) }.addEvents(CALL)
        )
        call("x")
        queue.post(20, "plain")
        queue.post(10)
        // 10 is posted then cleared, and 11 is set with complete, so 10 is the one state still
        // missing.
        queue.clear(10)
        queue.complete(intArrayOf(11))
        drain()
        assertTrue("waits while a state is missing", answers.isEmpty() && after.isEmpty())

        // With 10 back the call runs, and its answer of 1 makes CALL a state, releasing the
        // waiting post on 20.
        queue.post(10)
        assertEquals(Triple(1, "text7", "got x"), next())
        assertEquals("a call answered with 1 is a state", "plain", after.poll(2, TimeUnit.SECONDS))
    }

    @Test
    fun callsOnOneEventRunOneAtATime() {
        register(CallEventHandler<String>(CALL) { _, data, _ -> started.add(data) })
        call("a")
        call("b")
        drain()
        assertEquals(listOf<Any?>("a"), started.toList())

        // Answering the first call with 0 and code 3 lets "b" start.
        queue.post(CALL, 0, 3)
        assertEquals(Triple(0, "text3", null), next())
        drain()
        assertEquals(listOf<Any?>("a", "b"), started.toList())
        queue.post(CALL, 1, 4, "b done")
        assertEquals(Triple(1, "text4", "b done"), next())
    }

    @Test
    fun eventExceptionAnswersZeroWithItsCode() {
        register(CallEventHandler<String>(CALL) { _, _, _ -> throw EventException(5) })
        call("x")
        assertEquals(Triple(0, "text5", null), next())
    }

    @Test
    fun countedListenerGetsMinusOneOnItsLastDeliveryAndIsDropped() {
        val got = LinkedBlockingQueue<Pair<Int, String>>()
        // register with 2 returns the listener's id; the second delivery comes with event -1 and
        // "c" reaches nobody.
        val id = queue.register<String>(2) { event, data, _ -> got.add(event to data) }
        queue.post(id, "a")
        queue.post(id, "b")
        queue.post(id, "c")
        drain()
        assertEquals(listOf(id to "a", -1 to "b"), got.toList())
    }

    companion object {
        private const val CALL = 1
    }
}
