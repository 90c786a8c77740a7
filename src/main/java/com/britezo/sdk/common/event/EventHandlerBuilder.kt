/*
 * Runs func for each queued post of its event, one after another, and keeps one failing call from
 * stopping the rest.
 */
package com.britezo.sdk.common.event

import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.logger.TaggedLogger

/**
 * Handler for a plain event. Posts that arrive before its states have happened wait in the queue
 * and are handled in order once they have.
 */
class EventHandlerBuilder<T>(
    event: Int, func: (event: Int, data: T, ctx: EventHandlerContext) -> Unit
) : QueuedEventHandler<T, Any?>(event, func) {

    /**
     * Handles queued posts in arrival order for as long as hasPending() holds.
     */
    override fun handleNext(context: EventHandlerContext) {
        while (hasPending()) {
            handleMessage(queue.removeFirst(), context)
        }
    }

    /**
     * The cast is unchecked, so data of the wrong type fails inside the try, when func receives
     * it. Any throw is logged and reported with false, and the loop in handleNext goes on.
     */
    override fun handleMessage(data: Any?, context: EventHandlerContext) {
        try {
            func(event, data as T, context)
        } catch (e: Throwable) {
            logger.error(e) { "handle exception,event=$event" }
            ErrorReporter.reportException(e, false)
        }
    }

    companion object {
        private val logger = TaggedLogger(EventHandlerBuilder::class)
    }
}
