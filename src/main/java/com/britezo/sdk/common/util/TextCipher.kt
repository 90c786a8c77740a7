/*
 * Returns the UTF-8 bytes of value and ignores key; decodeString relies on this to read AppKeys
 * values.
 */
package com.britezo.sdk.common.util

/**
 * Hands its input through unchanged, as UTF-8 bytes, whatever the key: the values given to it
 * (AppKeys settings, the host's keys) are kept in plain form in the host app's settings.
 */
object TextCipher {
    fun decrypt(key: String, value: String): ByteArray = value.encodeToByteArray()
}
