/*
 * Wraps a callback for a set of event numbers gathered by addEvents. handle calls the callback,
 * then logs and reports any throwable instead of rethrowing it.
 */
package com.britezo.sdk.common.event

import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.logger.TaggedLogger

open class EventListener<T>(
    protected val func: (event: Int, data: T, ctx: EventHandlerContext) -> Unit
) {
    var eventStates: MutableSet<Int> = mutableSetOf()
        protected set

    /**
     * Returns this so that calls can be chained, and duplicate numbers collapse into one entry in
     * the set.
     */
    fun addEvents(vararg events: Int): EventListener<T> {
        for (number in events) {
            eventStates.add(number)
        }
        return this
    }

    open fun handle(event: Int, data: Any?, context: EventHandlerContext) {
        try {
            // The cast is unchecked, so data is not checked against T until func uses it.
            func(event, data as T, context)
        } catch (e: Throwable) {
            logger.error(e) { "handle exception,event=${event}" }
            ErrorReporter.reportException(e, false)
        }
    }

    companion object {
        private val logger = TaggedLogger(EventListener::class)
    }
}
