/*
 * Runs queued call messages one at a time. handleNext starts a message only when none is in
 * flight, and handleMessage stores that message's callback. completeCall delivers the reply,
 * clears the busy flag and returns the next queued message without running it. A throwing handler
 * is turned into an error CallbackMessage that is sent through the event queue.
 */
package com.britezo.sdk.common.event

import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.logger.TaggedLogger

class CallEventHandler<T>(
    event: Int, func: (event: Int, data: T, ctx: EventHandlerContext) -> Unit
) : QueuedEventHandler<T, CallMessage<*, *>>(event, func) {
    /**
     * Set at the start of handleMessage and cleared only in completeCall; while it is true,
     * handleNext does nothing.
     */
    var handling = false
        private set

    private var pendingCallback: ((CallbackMessage) -> Unit)? = null

    override fun handleMessage(data: CallMessage<*, *>, context: EventHandlerContext) {
        handling = true
        pendingCallback = data.toHandler()
        try {
            // The cast is unchecked, so a payload of the wrong type only fails once func uses it,
            // and that failure is caught below.
            func(data.event, data.data as T, context)
        } catch (e: Throwable) {
            logger.error(e) { "handle exception,$data" }
            ErrorReporter.reportException(e, false)
            // An EventException passes its own code as msgCode, while any other throwable gives
            // -1; ret is 0 in both cases.
            if (e is EventException) {
                //直接回调错误
                context.eventQueue.send(
                    CallbackMessage(data.event, 0, e.code)
                )
            } else {
                //直接回调错误
                context.eventQueue.send(
                    CallbackMessage(data.event, 0, -1)
                )
            }
        }
    }

    override fun handleNext(context: EventHandlerContext) {
        if (!handling) {
            // removeFirst throws on an empty deque, so this needs a pending message to be queued.
            handleMessage(queue.removeFirst(), context)
        }
    }

    //处理返回的消息，返回可能的下一个消息
    fun completeCall(msg: CallbackMessage, eventQueue: EventQueue): CallMessage<*, *>? {
        // When a call is in flight the callback is posted to the event queue rather than run here;
        // otherwise it runs inline, and errors are logged either way.
        invokeCallback(pendingCallback, handling, msg, eventQueue)
        handling = false
        pendingCallback = null
        // The next message is removed here and returned to the caller, which has to start it.
        return if (!queue.isEmpty()) queue.removeFirst() else null
    }

    private fun invokeCallback(
        callbackHolder: ((msg: CallbackMessage) -> Unit)?,
        calling: Boolean,
        msg: CallbackMessage,
        eventQueue: EventQueue
    ) {
        if (callbackHolder != null) {
            if (calling) {
                eventQueue.post {
                    try {
                        callbackHolder.invoke(msg)
                    } catch (e: Throwable) {
                        logger.error(e) { "callback fail,$msg" }
                        ErrorReporter.reportException(e, false)
                    }
                }
            } else {
                try {
                    callbackHolder.invoke(msg)
                } catch (e: Throwable) {
                    logger.error(e) { "callback fail,$msg" }
                    ErrorReporter.reportException(e, false)
                }
            }
        } else {
            logger.warn { "no callback,$msg" }
        }
    }

    companion object {
        private val logger = TaggedLogger(CallEventHandler::class)
    }

}
