/*
 * Reads the SDK's key material once through TextCipher and gives small string helpers.
 */
package com.britezo.sdk.common.util

import com.britezo.sdk.common.AppKeys
import kotlin.random.Random

/**
 * Built on first use and kept for the process: first is the bytes from encodedSecretKey, second is
 * the text from encodedPrefix.
 */
val keyPair: Pair<Bytes, String> by lazy {
    Pair(decodeString(AppKeys.encodedSecretKey()).toBytes(), decodeString(AppKeys.encodedPrefix()))
}

fun decodeString(s: String): String = TextCipher.decrypt(AppKeys.cipherKey(), s).decodeToString()

const val ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

fun randomString(size: Int): String {
    return buildString(size) {
        repeat(size) {
            // Each character is a uniform pick from the 62 letters and digits; size 0 gives "".
            append(ALPHANUMERIC[Random.nextInt(ALPHANUMERIC.length)])
        }
    }
}

/**
 * Only a lowercase first character changes; titlecase can give more than one character.
 */
fun capitalizeFirst(s: String): String = s.replaceFirstChar {
    if (it.isLowerCase()) it.titlecase() else it.toString()
}

fun noOp() {}

/** An analytics property name: letters, digits and '_' only (others become '_'), at most 24. */
fun String.formatKey(): String = replace(Regex("[^A-Za-z0-9_]"), "_").take(24)
