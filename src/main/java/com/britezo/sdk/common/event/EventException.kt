/*
 * An exception that carries a numeric code, which CallEventHandler uses as msgCode; its message
 * joins the resolved code text with the given message, or with "exception" if none was given.
 */
package com.britezo.sdk.common.event

import com.britezo.sdk.common.ErrorReporter

class EventException(val code: Int, message: String? = null, cause: Throwable? = null) :
    Exception(message, cause) {

    constructor(code: Int, cause: Throwable?) : this(code, null, cause)

    override val message: String
        get() {
            return "${ErrorReporter.resolveMessage(code)},${super.message ?: "exception"}"
        }

}
