/*
 * Plays the Unity game's activity: it makes itself UnityPlayer.currentActivity and passes its
 * create, resume, stop and activity-result callbacks to Britezo_SDKAndroid, each after the
 * superclass call.
 */
package com.britezo.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.britezo.sdk.business.Britezo_SDKAndroid
import com.unity3d.player.UnityPlayer

/**
 * The Unity host's part: the game's activity, which Unity's player makes current and whose lifecycle
 * the host forwards to the SDK.
 */
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UnityPlayer.currentActivity = this
        Britezo_SDKAndroid.onCreate(this)
    }

    override fun onResume() {
        super.onResume()
        // Set again on resume, so the activity that came back to the front is current before the
        // SDK's onResume runs.
        UnityPlayer.currentActivity = this
        Britezo_SDKAndroid.onResume(this)
    }

    override fun onStop() {
        super.onStop()
        Britezo_SDKAndroid.onStop()
    }

    @Deprecated("Forwarded as Unity's player does")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Britezo_SDKAndroid.onActivityResult(requestCode, resultCode, data)
    }
}
