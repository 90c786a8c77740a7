/*
 * Wraps Napier so every entry carries a fixed base tag, optionally extended by a per-call tag.
 * Each of error, warn, info and debug comes in two forms, taking either a plain message string or
 * a message lambda.
 */
package com.britezo.sdk.common.logger

import io.github.aakira.napier.LogLevel
import io.github.aakira.napier.Napier
import kotlin.reflect.KClass

class TaggedLogger(private val tag: String) {
    /**
     * A class without a simple name, such as an anonymous one, gives an empty base tag.
     */
    constructor(clazz: KClass<*>) : this(clazz.simpleName ?: "")

    /**
     * Joins the base and per-call tags with a comma: base "Repo" and tag "load" give "Repo,load",
     * which formatMessage renders as "[Repo,load]".
     */
    private fun withTag(tag: String?): String {
        return if (tag != null) {
            "${this.tag},$tag"
        } else {
            this.tag
        }
    }

    fun error(
        message: String,
        throwable: Throwable? = null,
        tag: String? = null
    ) {
        Napier.log(LogLevel.ERROR, tag = withTag(tag), throwable = throwable, message = message)
    }

    fun info(
        message: String,
        throwable: Throwable? = null,
        tag: String? = null
    ) {
        Napier.log(LogLevel.INFO, tag = withTag(tag), throwable = throwable, message = message)
    }

    fun warn(
        message: String,
        throwable: Throwable? = null,
        tag: String? = null
    ) {
        Napier.log(LogLevel.WARNING, tag = withTag(tag), throwable = throwable, message = message)
    }

    /**
     * The lambda is invoked here on every call, before whatever level filtering follows inside
     * Napier, so its cost is paid even when the entry is dropped.
     */
    fun error(
        throwable: Throwable? = null,
        tag: String? = null,
        message: () -> String,
    ) {
        Napier.log(
            LogLevel.ERROR,
            tag = withTag(tag),
            throwable = throwable,
            message = message()
        )
    }

    fun info(
        throwable: Throwable? = null,
        tag: String? = null,
        message: () -> String,
    ) {
        Napier.log(LogLevel.INFO, tag = withTag(tag), throwable = throwable, message = message())
    }

    fun warn(
        throwable: Throwable? = null,
        tag: String? = null,
        message: () -> String,
    ) {
        Napier.log(LogLevel.WARNING, tag = withTag(tag), throwable = throwable, message = message())
    }

    fun debug(
        message: String,
        throwable: Throwable? = null,
        tag: String? = null
    ) {
        Napier.log(LogLevel.DEBUG, tag = withTag(tag), throwable = throwable, message = message)
    }

    fun debug(
        throwable: Throwable? = null,
        tag: String? = null,
        message: () -> String,
    ) {
        Napier.log(LogLevel.DEBUG, tag = withTag(tag), throwable = throwable, message = message())
    }
}
