/*
 * A base class for handlers that buffer messages for one event in a FIFO deque, optionally gated
 * on a set of required state numbers. Subclasses decide how handleNext drains the queue.
 */
package com.britezo.sdk.common.event

abstract class QueuedEventHandler<T1, T2>(
    val event: Int, protected val func: (event: Int, data: T1, ctx: EventHandlerContext) -> Unit
) {
    protected val queue = ArrayDeque<T2>()
    /**
     * Null means there is no state requirement, so matchesStates returns true for any input.
     */
    var eventStates: MutableSet<Int>? = null
        protected set

    fun addEvents(vararg events: Int): QueuedEventHandler<T1, T2> {
        if (eventStates == null) {
            eventStates = mutableSetOf()
        }
        for (number in events) {
            eventStates!!.add(number)
        }
        return this
    }

    /**
     * Returns true only if every required number is present in states; for example, required {1,2}
     * against {1,2,3} is true, but against {1} it is false.
     */
    open fun matchesStates(states: Set<Int>): Boolean {
        if (null != eventStates) {
            for (number in eventStates!!) {
                if (!states.contains(number)) {
                    return false
                }
            }
        }
        return true
    }

    fun enqueue(msg: T2): Boolean {
        return queue.add(msg)
    }

    fun hasPending(): Boolean {
        return !queue.isEmpty()
    }

    abstract fun handleNext(context: EventHandlerContext)


    abstract fun handleMessage(data: T2, context: EventHandlerContext)
}
