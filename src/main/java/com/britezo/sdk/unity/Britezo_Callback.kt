/*
 * Unity's proxy implements this from C#, so the interface and method names and the parameter types
 * must stay as they are.
 */
package com.britezo.sdk.unity

/**
 * The game's result hook (a Unity AndroidJavaProxy implements it). Britezo_Plugin calls onFinish on
 * the UI thread with the code (1 success, 0 failure), its text and the data as text: JSON for the
 * SDK's data classes, "" or null where a call has none.
 */
interface Britezo_Callback {
    fun onFinish(code: Int, msg: String, data: String?)
}
