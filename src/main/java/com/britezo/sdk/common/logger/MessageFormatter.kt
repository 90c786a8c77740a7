/*
 * Builds the one-line text that LogcatAntilog logs and reports, from an optional tag, the message
 * and the throwable's message.
 */
package com.britezo.sdk.common.logger

fun formatMessage(tag: String?, throwable: Throwable?, message: String?): String {
    val throwableMessage: String? = throwable?.message
    return if (tag != null) {
        if (throwableMessage != null) {
            // With tag "A", message "hi" and throwable message "boom" this gives "[A]hi,err=boom";
            // an empty message gives "[A]throwable=boom".
            if (message != null && message.isNotEmpty()) {
                "[${tag}]${message},err=${throwableMessage}"
            } else {
                "[${tag}]throwable=${throwableMessage}"
            }
        } else {
            if (message != null) {
                "[${tag}]${message}"
            } else {
                "[${tag}]throwable"
            }
        }
    } else {
        if (throwableMessage != null) {
            if (message != null && message.isNotEmpty()) {
                "${message},err=${throwableMessage}"
            } else {
                "throwable=${throwableMessage}"
            }
        } else {
            // A throwable whose message is null counts as absent, so only a null message falls
            // back to the word "throwable".
            message ?: "throwable"
        }
    }
}
