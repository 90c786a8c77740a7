/*
 * Wraps strings (as UTF-8) and byte arrays into ByteArrayBytes.
 */
package com.britezo.sdk.common.util

fun String.toBytes(): Bytes = encodeToByteArray().toBytes()

fun ByteArray.toBytes(): Bytes = ByteArrayBytes(this)
