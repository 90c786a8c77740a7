/*
 * A request that carries an event, a payload and an optional reply callback. toHandler adapts a
 * CallbackMessage to that callback and passes its data through, while deliver passes only ret and
 * the message text, with data set to null.
 */
package com.britezo.sdk.common.event

import com.britezo.sdk.common.ErrorReporter
import io.github.aakira.napier.Napier

open class CallMessage<T, R>(val event: Int, val data: T, val callback: ((ret: Int, msg: String, data: R?) -> Unit)? = null) {
    fun toHandler(): (msg: CallbackMessage) -> Unit {
        return { msg ->
            callback?.invoke(msg.ret, ErrorReporter.resolveMessage(msg.msgCode), msg.data as R)
        }
    }

    override fun toString(): String {
        return "CallMessage=event-$event"
    }

    fun deliver(msg: CallbackMessage) {
        try {
            // Exceptions thrown by the callback are logged and reported here, whereas the lambda
            // from toHandler leaves catching to whoever invokes it.
            callback?.invoke(msg.ret, ErrorReporter.resolveMessage(msg.msgCode), null)
        } catch (e: Throwable) {
            Napier.e {
                "CallMessage::doCallback exception," + msg
            }
            ErrorReporter.reportException(e, false)
        }
    }
}
