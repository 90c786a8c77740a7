/*
 * Holds the current activity and server token in volatile fields, set through extension functions
 * on ErrorReporter.
 */
package com.britezo.sdk.common

import android.app.Activity
import android.content.Context
import com.britezo.sdk.common.AppState.activity
import com.britezo.sdk.common.AppState.token
import com.britezo.sdk.common.storage.Britezo_KVHelper

// 公共配置与初始化时机相关状态

object AppState {
@Volatile
var activity: Activity? = null

@Volatile
var token: String? = null

/** The attached activity's application context. */
val applicationContext: Context? get() = activity?.applicationContext
}

fun ErrorReporter.attachActivity(currentActivity: Activity) {
    activity = currentActivity
    // Each attach also initialises key-value storage, not just the first one.
    Britezo_KVHelper.init()
}

fun ErrorReporter.attachToken(srvToken: String?) {
    token = srvToken
}
