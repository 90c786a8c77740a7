package com.britezo.sdk.business.ad

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdNetwork
import com.applovin.mediation.ads.MaxAdView
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.attachActivity
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.unity.Britezo_Callback
import com.britezo.sdk.unity.Britezo_Plugin
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// J12-J14 through the Unity entry, on the AppLovin stand-in, with init and the ad service taken as done.
@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    private val answers = LinkedBlockingQueue<Triple<Int, String, String?>>()
    private val cb = object : Britezo_Callback {
        override fun onFinish(code: Int, msg: String, data: String?) { answers.add(Triple(code, msg, data)) }
    }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ErrorReporter.attachActivity(activity)
        UnityPlayer.currentActivity = activity
        MaxAdNetwork.reset()
        SdkRuntime.chargeReady.value = true
        EventBus.complete(intArrayOf(SdkEvent.Init.ordinal))
    }

    private fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

    private fun next(): Triple<Int, String, String?>? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    private fun answer(code: Int, text: ResultText, data: String) = Triple(code, ErrorReporter.resolveMessage(text.ordinal), data)

    @Test
    fun rewardedAnswersOnCloseAndFailsWithoutReward() {
        Britezo_Plugin.rewardAdPreLoad("r1", cb)
        assertEquals(answer(1, ResultText.Success, "r1"), next())
        Britezo_Plugin.rewardAdShow("r1", "shop", cb)
        assertEquals(answer(1, ResultText.Success, "r1"), next())
        MaxAdNetwork.withholdNextReward("r1")
        Britezo_Plugin.rewardAdShow("r1", "shop", cb)
        assertEquals(answer(0, ResultText.AdRewardFail, "r1"), next())
    }

    @Test
    fun interstitialShowsAndFailsOnLoadFailure() {
        MaxAdNetwork.failNextLoad("i1", 204, "no fill")
        Britezo_Plugin.fullVideoAdShow("i1", "shop", true, cb)
        assertEquals(answer(0, ResultText.AdFail, "i1"), next())
        Britezo_Plugin.fullVideoAdShow("i1", "shop", false, cb)
        assertEquals(answer(1, ResultText.Success, "i1"), next())
    }

    @Test
    fun bannerIsAddedRemovedAndRebuilt() {
        val root = activity.window.decorView.rootView as ViewGroup
        fun banners() = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<MaxAdView>()
        Britezo_Plugin.bannerAdInit("[{\"pname\":\"home\",\"unionId\":\"b1\",\"position\":1,\"color\":4294901760}," +
            "{\"pname\":\"bad\",\"unionId\":\"b2\",\"position\":5}]")
        Britezo_Plugin.bannerAdShow("[\"home\",\"bad\"]")
        idle()
        val params = banners().single().layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.TOP to Britezo_Plugin.bannerAdFitHeightPx(), params.gravity to params.height)
        Britezo_Plugin.bannerAdShow("[]")
        idle()
        assertEquals(0, banners().size)
        Britezo_Plugin.bannerAdInit("[{\"pname\":\"home\",\"unionId\":\"b3\",\"position\":0}]")
        Britezo_Plugin.bannerAdShow("[\"home\"]")
        idle()
        assertEquals(Gravity.BOTTOM, (banners().single().layoutParams as FrameLayout.LayoutParams).gravity)
    }
}
