/*
 * Backs Bytes with a held ByteArray, reading it directly.
 */
package com.britezo.sdk.common.util

class ByteArrayBytes(val data: ByteArray): Bytes {
    override val size get() = data.size
    override val indices get() = data.indices

    override fun get(index: Int): Byte {
        return data[index]
    }

    /**
     * UTF-8 decode; malformed bytes become replacement characters.
     */
    override fun toString(): String {
        return data.decodeToString()
    }
}
