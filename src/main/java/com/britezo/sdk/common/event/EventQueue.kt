/*
 * Turns every public call into a task on one serial executor, and those tasks alone change
 * handlers, listeners, states and held. A plain event goes through deliver to the non-call
 * handlers and listeners of its id. A call goes through handOn into its CallEventHandler's queue,
 * and its answer comes back through send, which ends the running call and may start the next one.
 * After each change runReady gives every handler that has pending work and accepted states one
 * step. A post that nothing takes yet waits in held until register(provider) replays it.
 */
package com.britezo.sdk.common.event

import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.logger.TaggedLogger
import java.util.concurrent.atomic.AtomicInteger

/**
 * Events are ints. Posts from any thread run one after another on the queue's one event thread.
 * Handlers wait until the states they list have happened: a plain event, a call answered with 1
 * and [complete] make an id a state, [clear] removes one.
 */
open class EventQueue {
    /**
     * A single-thread queue, so tasks never overlap and the plain lists below need no locks as
     * long as they are changed only from its tasks.
     */
    private val executor = TaskExecutor.create("event")

    /**
     * Set at the start of each task and volatile so other threads read it in onThread; while it is
     * null, before the first task, onThread always posts.
     */
    @Volatile
    private var eventThread: Thread? = null
    private val context = EventHandlerContext(this)
    private val handlers = mutableListOf<QueuedEventHandler<*, *>>()
    private val listeners = mutableListOf<EventListener<*>>()
    /**
     * Ids that have happened; being a set, a repeated event or complete counts once.
     */
    private val states = mutableSetOf<Int>()

    // Events and calls posted before a handler for them was registered: (event, message, isCall).
    private val held = mutableListOf<Triple<Int, Any?, Boolean>>()
    /**
     * AtomicInteger because register(count) takes ids on the caller's thread, outside the queue.
     */
    private val nextId = AtomicInteger(FIRST_LISTENER_ID)

    /** Runs block on the event thread, after everything posted before it. */
    fun post(block: () -> Unit) {
        executor.execute {
            eventThread = Thread.currentThread()
            try {
                block()
            } catch (e: Throwable) {
                // A failing task is logged and reported here instead of being thrown on the event
                // thread.
                logger.error(e) { "event task exception" }
                ErrorReporter.reportException(e, false)
            }
        }
    }

    /**
     * Runs inline on the event thread, so a handler that calls complete, clear or register sees
     * the change before it returns instead of after the tasks already queued.
     */
    private fun onThread(block: () -> Unit) {
        if (Thread.currentThread() === eventThread) block() else post(block)
    }

    /**
     * A plain event: the handlers and then the listeners of that id get data, and the id becomes a
     * state. With immediately, a post made on the event thread is handled before this returns.
     */
    fun post(event: Int, data: Any? = null, immediately: Boolean = false) {
        // immediately has an effect only on the event thread; from any other thread the event is
        // posted as usual.
        if (immediately) onThread { deliver(event, data) } else post { deliver(event, data) }
    }

    /** A call: its CallEventHandler takes it once its states have happened, one call at a time. */
    fun post(msg: CallMessage<*, *>) {
        post {
            // Held with isCall true, so a replay later queues it only on a call handler.
            if (!handOn(msg.event, msg, true)) held.add(Triple(msg.event, msg, true))
            runReady()
        }
    }

    /**
     * Wraps callback in a CallMessage whose untyped result is cast to R.
     */
    fun <T, R> post(event: Int, data: T, callback: (ret: Int, msg: String, data: R) -> Unit) =
        post(CallMessage<T, R>(event, data) { ret, msg, result -> callback(ret, msg, result as R) })

    fun <R> post(event: Int, callback: (ret: Int, msg: String, data: R) -> Unit) =
        post(UnitCallMessage<R>(event) { ret, msg, result -> callback(ret, msg, result as R) })

    /** The answer to the call on event: its callback gets ret, the text of msgCode and data. */
    fun post(event: Int, ret: Int, msgCode: Int, data: Any? = null) =
        send(CallbackMessage(event, ret, msgCode, data))

    /**
     * Ends the current call on msg.event and starts the next waiting one. Answered with 1, the
     * id becomes a state and its listeners get msg.data.
     */
    fun send(msg: CallbackMessage) {
        post {
            // Only the first call handler registered for the event takes the answer.
            val handler = handlers.filterIsInstance<CallEventHandler<*>>().firstOrNull { it.event == msg.event }
            if (handler == null) {
                logger.warn { "no call handler,$msg" }
                return@post
            }
            // next, when not null, is the message the handler gives back to run after the one that
            // just ended.
            val next = handler.completeCall(msg, this)
            // Only ret 1 counts: listeners hear the answer before the state is added, and any
            // other ret leaves states as they were.
            if (msg.ret == 1) {
                listenersOf(msg.event).forEach { it.handle(msg.event, msg.data, context) }
                states.add(msg.event)
            }
            if (next != null) {
                // The next call starts at once when matchesStates accepts the current states;
                // otherwise it goes back on the handler's queue for a later runReady.
                if (handler.matchesStates(states)) handler.handleMessage(next, context) else handler.enqueue(next)
            }
            runReady()
        }
    }

    /** Marks events as happened, so handlers waiting on them run. */
    fun complete(events: IntArray) = onThread {
        states.addAll(events.toList())
        runReady()
    }

    /** Removes the state of event. */
    fun clear(event: Int) = onThread { states.remove(event) }

    /** Drops the listeners of event. */
    fun remove(event: Int) = onThread { listeners.removeAll { event in it.eventStates } }

    /** Adds the provider's listeners and handlers. */
    fun register(provider: EventProvider) = onThread {
        listeners.addAll(provider.listeners)
        handlers.addAll(provider.handlers)
        // Replays held posts in the order they came: each one a handler now takes leaves held, the
        // rest stay. They reach handlers only, never the new listeners.
        held.removeAll { (event, message, isCall) -> handOn(event, message, isCall) }
        runReady()
    }

    /**
     * Returns a fresh id whose posts reach func, count times at most: the last delivery gets -1
     * as its id and the listener is dropped.
     */
    fun <T> register(count: Int, func: (event: Int, data: T, ctx: EventHandlerContext) -> Unit): Int {
        // The id is taken at once on the caller's thread; a later post to it from the same thread
        // is queued after the add, so it is heard.
        val id = nextId.getAndIncrement()
        onThread { listeners.add(CountedEventListener(id, func, count)) }
        return id
    }

    /**
     * One delivery: the first post to the id reaches func with id -1 and the listener is dropped.
     */
    fun <T> register(func: (event: Int, data: T, ctx: EventHandlerContext) -> Unit): Int = register(1, func)

    private fun deliver(event: Int, data: Any?) {
        val heard = listenersOf(event)
        // Held only when nothing took it and the id is below FIRST_LISTENER_ID, so posts to ids
        // from register(count) are never kept.
        if (!handOn(event, data, false) && heard.isEmpty() && event < FIRST_LISTENER_ID) {
            held.add(Triple(event, data, false))
        }
        heard.forEach { it.handle(event, data, context) }
        // The state is added even when nobody heard the event, so a handler registered later that
        // waits on it can still run.
        states.add(event)
        runReady()
    }

    private fun listenersOf(event: Int) = listeners.filter { event in it.eventStates }

    // Queues message on the handlers of event (the call handler for a call); false when none.
    private fun handOn(event: Int, message: Any?, isCall: Boolean): Boolean {
        // A plain event goes to every non-call handler of its id, a call only to call handlers;
        // the result says whether any handler took it.
        val targets = handlers.filter { it.event == event && (it is CallEventHandler<*>) == isCall }
        // The cast is needed because the handlers' generic types are not known here.
        targets.forEach { (it as QueuedEventHandler<*, Any?>).enqueue(message) }
        return targets.isNotEmpty()
    }

    private fun runReady() {
        // Iterates a copy, because handleNext may run code that registers handlers inline and
        // changes the list. Each handler takes at most one step per pass.
        for (handler in handlers.toList()) {
            if (handler.hasPending() && handler.matchesStates(states)) {
                handler.handleNext(context)
            }
        }
    }

    companion object {
        // Ids from register(count) start here, above the SDK's own events and ad blocks.
        private const val FIRST_LISTENER_ID = 1 shl 20
        private val logger = TaggedLogger(EventQueue::class)
    }
}
