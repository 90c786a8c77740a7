/*
 * Creates, shows, removes and destroys AppLovin MAX banner views for a BannerAdHolder, whose
 * adViewRef carries the view between calls. loadBanner builds and starts the view and must come
 * first. showBanner attaches the view to the window root, while removeBanner and destroyBanner
 * detach and release it, with all view changes on the main thread. The listener only logs, while
 * paid revenue is scaled and published through the holder. Banner size is fixed per device class
 * and computed once.
 */
package com.britezo.sdk.business.ad

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.logger.TaggedLogger

class MaxBannerAdManager {

    fun loadBanner(obj: BannerAdHolder, customData: String) {
        val adView = MaxAdView(obj.options.unionId, AppState.activity)
        // Full width, height taken from the banner size for this device
        val layParam =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSize().second)
        // Other positions set no gravity, leaving the frame layout's default.
        when (obj.options.position) {
            Britezo_BannerOptions.Position.TopCenter -> {
                layParam.gravity = Gravity.TOP
            }
            Britezo_BannerOptions.Position.BottomCenter -> {
                layParam.gravity = Gravity.BOTTOM
            }
            else -> {}
        }
        // A failure setting the color is swallowed so the banner still loads.
        kotlin.runCatching {
            if (null != obj.options.color) {
                adView.setBackgroundColor(obj.options.color)
            }
        }
        adView.layoutParams = layParam
        // Stored before loading so later show, remove and destroy calls can find the view.
        obj.adViewRef.value = adView
        adView.setCustomData(customData)
        adView.setListener(BannerAdListener(obj))
        adView.setRevenueListener { ad -> onRevenuePaid(obj, ad) }
        // Auto refresh makes the view reload on its own after this first load.
        adView.startAutoRefresh()
        adView.loadAd()
    }

    fun removeBanner(obj: BannerAdHolder) {
        // Precondition: the banner was loaded. On the main thread, as views are; a banner that is
        // not on screen has no parent and stays as it is.
        val adView = (obj.adViewRef.value as MaxAdView)
        TaskExecutor.runOnMain { (adView.parent as? ViewGroup)?.removeView(adView) }
    }

    fun showBanner(obj: BannerAdHolder) {
        // Precondition: loadBanner has run and an activity is set. The view is added to the
        // top-level decor view, where the gravity set at load places it.
        TaskExecutor.runOnMain { AppState.activity!!.window.decorView.rootView.let {
            val rootView = it as ViewGroup
            rootView.addView(obj.adViewRef.value as MaxAdView)
        } }
    }

    fun destroyBanner(obj: BannerAdHolder) {
        removeBanner(obj)
        // Stops its auto refresh and lets go of its listeners, after the removal above.
        TaskExecutor.runOnMain { (obj.adViewRef.value as MaxAdView).destroy() }
    }

    /**
     * Constant label for this ad network.
     */
    fun getNetworkName(): String {
        return "max"
    }

    /**
     * Only logs lifecycle callbacks with the holder's pname and unionId; display and hide are
     * ignored.
     */
    private class BannerAdListener(private val holder: BannerAdHolder): MaxAdViewAdListener {
        override fun onAdExpanded(ad: MaxAd) {
            logger.debug { "onAdExpanded - ${holder.options.pname},${holder.options.unionId}" }
        }

        override fun onAdCollapsed(ad: MaxAd) {
            logger.debug { "onAdCollapsed - ${holder.options.pname},${holder.options.unionId}" }
        }

        override fun onAdDisplayed(ad: MaxAd) {
        }

        override fun onAdHidden(ad: MaxAd) {
        }

        override fun onAdClicked(ad: MaxAd) {
            logger.debug { "onAdClicked - ${holder.options.pname},${holder.options.unionId}" }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
            logger.debug { "onAdLoadFailed - ${holder.options.pname},${holder.options.unionId}, code=${error?.code},msg=${error?.message}" }
        }

        override fun onAdLoaded(ad: MaxAd) {
            logger.debug { "onAdLoaded - ${holder.options.pname},${holder.options.unionId}" }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError?) {
            logger.debug { "onAdDisplayFailed - ${holder.options.pname},${holder.options.unionId}, code=${error?.code},msg=${error?.message}" }
        }

    }

    private fun onRevenuePaid(bannerAdHolder: BannerAdHolder, ad: MaxAd) {
        val networkName = ad.networkName
        val publishPlacement = ad.networkPlacement
        // Scales per-impression revenue by 1000, e.g. 0.002 becomes 2.0.
        val revenue = ad.revenue * 1000
        val precision = ad.revenuePrecision
        bannerAdHolder.publishRevenue(
            AdRevenueInfo(
                networkName,
                publishPlacement,
                revenue,
                precision
            )
        )
    }

    companion object {

        private val logger = TaggedLogger(MaxBannerAdManager::class)

        /**
         * Phones get 320x50 dp and tablets 728x90 dp, converted to pixels; the first caller's
         * activity fixes the value for the rest of the process.
         */
        private val bannerSizeLazy: Lazy<Pair<Int, Int>> = lazy lambda@ {
            return@lambda if (!AppLovinSdkUtils.isTablet(AppState.activity)) {
                Pair(
                    AppLovinSdkUtils.dpToPx(AppState.activity, 320),
                    AppLovinSdkUtils.dpToPx(AppState.activity, 50)
                )
            } else {
                Pair(
                    AppLovinSdkUtils.dpToPx(AppState.activity, 728),
                    AppLovinSdkUtils.dpToPx(AppState.activity, 90)
                )
            }
        }

        private fun readSize(): Pair<Int, Int> {
            return bannerSizeLazy.value
        }

        /**
         * Width and height in pixels; getBannerHeight and loadBanner use the second value.
         */
        fun getSize(): Pair<Int, Int> {
            return readSize()
        }
    }
}
