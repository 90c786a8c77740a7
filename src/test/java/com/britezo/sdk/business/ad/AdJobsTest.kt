/*
 * Drives rewarded, interstitial and banner ads through Britezo_Plugin and checks two things: the
 * answers each callback gets and the /flowsdk/ad reports that HostRun.server recorded. setUp
 * readies the host and stores how many ad reports already exist, so reports() only sees this
 * test's entries. It also points the default window manager back at the host activity's one.
 * tearDown resets MaxAdNetwork, so a failNextLoad or withholdNextReward armed in one test cannot
 * reach the next.
 */
package com.britezo.sdk.business.ad

import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.WindowManagerImpl
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdNetwork
import com.applovin.mediation.ads.MaxAdView
import com.britezo.example.Answer
import com.britezo.example.HostRun
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.helper.dialog.LoadingDialog
import com.britezo.sdk.unity.Britezo_Plugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import kotlin.math.roundToInt

// The ads through the Unity entry on the example host (init and login done), with the AppLovin stand-in.
@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    /**
     * The count of /flowsdk/ad bodies present before this test; reports() drops that many from the
     * front.
     */
    private var since = 0

    @Before
    fun setUp() {
        HostRun.ready()
        since = HostRun.server.flows("/flowsdk/ad").size
        // Robolectric gives each test a new WindowManagerGlobal, but the host activity made in an earlier test adds
        // its windows (the loading dialog) to the first one: put that back, so a dismissed dialog leaves it.
        val global = WindowManagerImpl::class.java.getDeclaredField("mGlobal").apply { isAccessible = true }.get(HostRun.activity.windowManager)
        // The field is static, so set takes a null receiver.
        WindowManagerGlobal::class.java.getDeclaredField("sDefaultWindowManager").apply { isAccessible = true }.set(null, global)
    }

    @After
    fun tearDown() = MaxAdNetwork.reset()

    /**
     * Builds the expected Answer with the message resolved from the ResultText ordinal, so one
     * assertEquals checks code, message and data together.
     */
    private fun answer(code: Int, text: ResultText, data: String) = Answer(code, ErrorReporter.resolveMessage(text.ordinal), data)

    // This test's /flowsdk/ad reports of ad unit code, once done holds for them (or after 5 s).
    private fun reports(code: String, done: (List<String>) -> Boolean): List<String> {
        var events = emptyList<String>()
        // At most 250 tries with 20 ms settles, which is about 5 s.
        repeat(250) {
            // Filtering on the code keeps other ad units' reports out, and each event is turned
            // into a string for comparison.
            events = HostRun.server.flows("/flowsdk/ad").drop(since).filter { it["code"] == code }.map { it["event"].toString() }
            // If done never holds, the last list is still returned, so the caller's assertion
            // shows what did arrive.
            if (done(events)) return events
            HostRun.settle(20)
        }
        return events
    }

    @Test
    fun rewardedAnswersOnCloseAndFailsWithoutReward() {
        val cb = HostRun.Waiter()
        Britezo_Plugin.rewardAdPreLoad("r1", cb)
        assertEquals(answer(1, ResultText.Success, "r1"), cb.await())
        Britezo_Plugin.rewardAdShow("r1", "shop", cb)
        assertEquals(answer(1, ResultText.Success, "r1"), cb.await())
        // The shown ad was used up: the next show loads anew, and the user closes it before the reward.
        MaxAdNetwork.withholdNextReward("r1")
        Britezo_Plugin.rewardAdShow("r1", "shop", cb)
        assertEquals(answer(0, ResultText.AdRewardFail, "r1"), cb.await())
        // The preload sends one request and the second show sends another, because the first show
        // used the preloaded ad; that makes 2.
        assertEquals(2, reports("r1") { it.count { e -> e == "request" } >= 2 }.count { it == "request" })
    }

    @Test
    fun interstitialShowsPreloadedAdAndFailsOnLoadFailure() {
        // Counts LoadingDialog entries in Robolectric's list of shown dialogs.
        fun loadingShown() = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().size
        val cb = HostRun.Waiter()
        Britezo_Plugin.fullVideoAdPreload("i1")
        // Waits for the preload's "stuff" report before showing, so the show finds the ad already
        // loaded.
        reports("i1") { "stuff" in it }
        Britezo_Plugin.fullVideoAdShow("i1", "shop", false, cb)
        assertEquals(answer(1, ResultText.Success, "i1"), cb.await())
        assertEquals(1, loadingShown())
        assertFalse(LoadingDialog.getInstance().isShowing)
        // The five events are sorted because their arrival order is not fixed.
        assertEquals(listOf("play", "request", "revenue", "stuff", "view"), reports("i1") { it.size >= 5 }.sorted())

        // The earlier show used up the preloaded ad, so this show has to load and gets this
        // failure.
        MaxAdNetwork.failNextLoad("i1", 204, "no fill")
        Britezo_Plugin.fullVideoAdShow("i1", "shop", true, cb)
        assertEquals(answer(0, ResultText.AdFail, "i1"), cb.await())
        // Still 1 after the second show, which was called with true.
        assertEquals(1, loadingShown())
        // Waiting for at least 7 events and dropping the first show's 5 leaves only this failed
        // show's error and request.
        assertEquals(listOf("error", "request"), reports("i1") { it.size >= 7 }.drop(5).sorted())
    }

    @Test
    fun bannerIsAddedRemovedAndRebuilt() {
        val root = HostRun.activity.window.decorView.rootView as ViewGroup
        fun banners() = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<MaxAdView>()
        fun gravity() = (banners().single().layoutParams as FrameLayout.LayoutParams).gravity
        // The expected height is 50 scaled by density; for example, density 2.0 gives 100 px and
        // density 1.5 gives 75 px.
        val height = (50 * HostRun.activity.resources.displayMetrics.density).roundToInt()
        assertEquals(height, Britezo_Plugin.bannerAdFitHeightPx())

        // The second entry never produces a banner: only b1 reports, and banners().single() below
        // finds exactly one view.
        Britezo_Plugin.bannerAdInit("[{\"pname\":\"home\",\"unionId\":\"b1\",\"position\":1,\"color\":4294901760}," +
            "{\"pname\":\"bad\",\"unionId\":\"b2\",\"position\":5}]")
        Britezo_Plugin.bannerAdShow("[\"home\",\"bad\"]")
        assertEquals(listOf("revenue"), reports("b1") { it.isNotEmpty() })
        // Position 1 yields a TOP gravity, and the height comes from bannerAdFitHeightPx.
        assertEquals(Gravity.TOP to height, gravity() to banners().single().layoutParams.height)

        // A changed entry replaces the shown banner; shown again, it stands at the bottom.
        Britezo_Plugin.bannerAdInit("[{\"pname\":\"home\",\"unionId\":\"b3\",\"position\":0}]")
        Britezo_Plugin.bannerAdShow("[\"home\"]")
        // Lets the posted remove and re-add run on the main looper before the gravity is read.
        HostRun.settle(200)
        assertEquals(Gravity.BOTTOM, gravity())
        // An empty name list removes every banner from the decor root.
        Britezo_Plugin.bannerAdShow("[]")
        HostRun.settle(200)
        assertEquals(0, banners().size)
    }
}
