/*
 * A reply to a call, carrying the event, ret, a message code that is resolved to text only when
 * printed, and optional data.
 */
package com.britezo.sdk.common.event

import com.britezo.sdk.common.ErrorReporter

data class CallbackMessage(val event: Int, val ret: Int, val msgCode: Int, val data: Any? = null) {
    override fun toString(): String {
        return "CallbackMessage=event-{$event},ret-$ret,msg-${
            ErrorReporter.resolveMessage(msgCode)
        }"
    }
}
