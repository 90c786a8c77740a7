/*
 * Gathers process-wide helpers for hashing, Base64, app identity and text encryption.
 * packageSignature and isDebuggable read the attached activity and keep their answer in the two
 * volatile fields. encrypt builds its plaintext from packageSignature, the value and the clock,
 * encrypts it with AES under keyPair's bytes and puts keyPair's text in front. decrypt undoes only
 * the Base64 and AES steps. Failures are logged or reported and come back as null, "" or false
 * instead of exceptions.
 */
package com.britezo.sdk.common.util

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Base64
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.ErrorReporter
import io.github.aakira.napier.Napier
import java.security.MessageDigest
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** Filled by packageSignature() and isDebuggable() on their first successful lookup. */
@Volatile
private var cachedPackageSignature: String = ""

/**
 * Null until the first lookup made while an activity is attached; fixed for the process after
 * that.
 */
@Volatile
private var cachedDebuggable: Boolean? = null

fun currentTimeMillis(): Long = System.currentTimeMillis()

fun md5HexOfString(s: String) = md5Hex(s.encodeToByteArray())

/**
 * Lowercase hex with two digits per byte, so byte 0x0A gives "0a" and the whole result has 32
 * characters; "" when hashing throws.
 */
fun md5Hex(s: ByteArray): String {
    return try {
        val instance = MessageDigest.getInstance("MD5")
        val bs = instance.digest(s)
        val sb = StringBuffer()
        for (b in bs) {
            // and 0xff turns the signed byte into 0..255, so a negative byte doesn't print as a
            // long run of f.
            var hex = Integer.toHexString(b.toInt() and 0xff)
            if (hex.length < 2) {
                hex = "0$hex"
            }
            sb.append(hex)
        }
        sb.toString()
    } catch (e: Throwable) {
        ErrorReporter.reportException(e)
        ""
    }
}

/**
 * The CRC-32 of the UTF-8 bytes, unsigned, in a Long.
 */
fun crc32Of(s: String): Long {
    val crc = CRC32()
    crc.update(s.toByteArray(Charsets.UTF_8))
    return crc.value
}

/**
 * NO_WRAP keeps the output on one line; empty input gives "" without calling Base64.
 */
fun encodeBase64(data: ByteArray): String {
    if (data.isEmpty()) {
        return ""
    }
    return Base64.encodeToString(data, Base64.NO_WRAP)
}

/**
 * Empty or malformed text gives null rather than an empty array or an exception.
 */
fun decodeBase64OrNull(s: String): ByteArray? {
    if (s.isEmpty()) {
        return null
    }
    return try {
        Base64.decode(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    } catch (e: Throwable) {
        null
    }
}

/** Returns "packageName^md5(signature)", cached after the first successful lookup. */
fun packageSignature(): String {
    // An empty cache means not found yet; with no activity the call returns "" and looks again
    // next time.
    if (cachedPackageSignature == "") {
        val activity = AppState.activity ?: return ""
        val packageName = activity.packageName ?: return ""
        try {
            // Only the first of the signatures returned is used.
            val bs = activity.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures!![0].toByteArray()
            // For example the package name, then ^, then 32 hex digits.
            cachedPackageSignature = packageName + "^" + md5Hex(bs)
        } catch (e: Throwable) {
            Napier.e(e) { "getPackage error" }
        }
    }
    return cachedPackageSignature
}

fun isDebuggable(): Boolean {
    if (cachedDebuggable == null) {
        // Without an activity the answer is false and is not cached, so a later call made while
        // one is attached looks again.
        val activity = AppState.activity ?: return false
        var debuggable = false
        try {
            if ((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true
            }
        } catch (e: Throwable) {
        }
        // A lookup that threw caches false as well.
        cachedDebuggable = debuggable
    }
    return cachedDebuggable!!
}

/**
 * Requires a ByteArrayBytes and encodes its backing array.
 */
fun encodeBase64(data: Bytes): String {
    if (data.size == 0) {
        return ""
    }
    return Base64.encodeToString((data as ByteArrayBytes).data, Base64.NO_WRAP)
}

fun decodeBase64Bytes(s: String): Bytes? {
    if (s.isEmpty()) {
        return null
    }
    return try {
        ByteArrayBytes(Base64.decode(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
    } catch (e: Throwable) {
        null
    }
}

fun decrypt(value: String): String? {
    // Without key bytes null comes back; empty text gives "" before the key is used.
    if (keyPair.first.isEmpty()) {
        return null
    }
    if (value.isEmpty()) {
        return ""
    }
    val key = keyPair.first as ByteArrayBytes
    return try {
        val spec = SecretKeySpec(key.data, "AES")
        val instance = Cipher.getInstance("AES/ECB/PKCS5Padding")
        instance.init(Cipher.DECRYPT_MODE, spec)
        // value must be plain Base64, since the key prefix that encrypt adds is not removed here;
        // the plaintext comes back whole, so encrypt's output still holds its signature and
        // seconds.
        val output = instance.doFinal(Base64.decode(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
        output.decodeToString()
    } catch (e: Throwable) {
        Napier.e("", e, "decrypt")
        null
    }
}

/** Encrypts "signature_^value_^seconds" with the app key and prepends the key prefix. */
fun encrypt(value: String): String? {
    if (keyPair.first.isEmpty()) {
        return null
    }
    val key = keyPair.first as ByteArrayBytes
    val bs = try {
        // Whole seconds, e.g. value ap gives the signature, _^ap_^, then the current Unix time in
        // seconds.
        val s = packageSignature() + "_^" + value + "_^" + currentTimeMillis() / 1000
        val spec = SecretKeySpec(key.data, "AES")
        val instance = Cipher.getInstance("AES/ECB/PKCS5Padding")
        instance.init(Cipher.ENCRYPT_MODE, spec)
        instance.doFinal(s.toByteArray(Charsets.UTF_8))
    } catch (e: Throwable) {
        Napier.e("", e, "encrypt")
        return null
    }
    // keyPair.second is put in front as it is, outside the ciphertext.
    return keyPair.second + Base64.encodeToString(bs, Base64.NO_WRAP)
}

/**
 * Ends the process at once with status 1.
 */
fun exitApp() {
    System.exit(1)
}
