/*
 * Reads string settings from the app's manifest meta-data by name. Every getter goes through
 * setting, which queries the package manager on each call and caches nothing.
 */
package com.britezo.sdk.common

import android.content.pm.PackageManager

/**
 * The SDK's keys and fixed values. Each is read from the host app's settings, its manifest
 * meta-data (the way SdkHelper.buildAppConfig reads Britezo_APP_KEY), on every call; a missing
 * setting, or no attached activity yet, gives "".
 */
object AppKeys {
    /**
     * Returns "" when applicationContext is null, when there is no meta-data bundle or when the
     * name is absent. Meta-data that is not a string is turned into text, so an integer value 7
     * gives "7".
     */
    private fun setting(name: String): String {
        val context = AppState.applicationContext ?: return ""
        val applicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        return applicationInfo.metaData?.get(name)?.toString() ?: ""
    }

    /** Host name of the SDK's server; SdkRuntime builds https://[region-]host/path on it. */
    fun apiHost() = setting("Britezo_API_HOST")

    /** Channel sent with the user info request. */
    fun channelInfo() = setting("Britezo_CHANNEL")

    /** Key handed to TextCipher. */
    fun cipherKey() = setting("Britezo_CIPHER_KEY")

    fun platformId() = setting("Britezo_PLATFORM_ID")

    fun sdkKey() = setting("Britezo_SDK_KEY")

    fun sdkVersion() = setting("Britezo_SDK_VERSION")

    /** Logcat tag of every SDK log line. */
    fun tag() = setting("Britezo_LOG_TAG")

    /** Name of the analytics user property that holds the first open time. */
    fun userPropertyKey() = setting("Britezo_USER_PROPERTY_KEY")

    /** AES key of the server protocol (16 bytes for AES/ECB), through TextCipher. */
    fun encodedSecretKey() = setting("Britezo_SECRET_KEY")

    /** Text put in front of each encrypted value, through TextCipher. */
    fun encodedPrefix() = setting("Britezo_KEY_PREFIX")
}
