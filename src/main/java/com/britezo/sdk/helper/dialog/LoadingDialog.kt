/*
 * Keeps one spinner dialog at a time, tied to the activity it was built for. getInstance reuses it
 * while AppState.activity is the same one and builds a new one when it changed. The layout is
 * built in code in init, and updateMessage only toggles the text view.
 */
package com.britezo.sdk.helper.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.britezo.sdk.common.AppState

/**
 * A modal spinner with an optional message, shown on the attached activity. Call on the main
 * thread.
 */
class LoadingDialog private constructor(private val host: Activity) : Dialog(host) {
    companion object {
        private var instance: LoadingDialog? = null

        /** The dialog of AppState.activity, made anew when the activity changed. */
        fun getInstance(): LoadingDialog {
            // Throws when no activity is attached.
            val activity = AppState.activity!!
            // A dialog for an older activity is replaced here, not dismissed.
            return instance?.takeIf { it.host === activity }
                ?: LoadingDialog(activity).also { instance = it }
        }
    }

    /**
     * Hidden until updateMessage gets text, so the bare spinner takes no room for it.
     */
    private val message = TextView(host).apply { visibility = View.GONE }

    init {
        // Back presses and taps outside don't close it; the code has to dismiss it.
        setCancelable(false)
        // A transparent window background, so only the spinner and the text show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(ProgressBar(host))
            addView(message)
        })
    }

    /** Shows text under the spinner; null or empty hides it. */
    fun updateMessage(text: String?) {
        message.text = text
        message.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
