/*
 * Turns MAX interstitial callbacks into VideoEvent emissions on one VideoObject, so the rest of
 * the SDK sees load, display, click, close and their failures as events. Failure events carry an
 * Exception built from the error's code and message; a null error yields the text "null" for both.
 */
package com.britezo.sdk.business.ad

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd

class InterstitialAdListener(private val video: VideoObject, private val interstitial: MaxInterstitialAd) :
    MaxAdListener {
    override fun onAdClicked(ad: MaxAd?) {
        video.emit(VideoEvent.VideoPlatformClick, null)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        video.emit(
            VideoEvent.VideoPlatformShowError,
            Exception("code=" + error?.code + ",msg=" + error?.message)
        )
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        // Missing fields fall back to empty strings and zero revenue, and revenue is multiplied by
        // 1000, so 0.002 becomes 2.0.
        video.emit(
            VideoEvent.VideoPlatformShow,
            AdRevenueInfo(ad?.networkName ?: "", ad?.networkPlacement ?: "", (ad?.revenue ?: 0.0) * 1000, ad?.revenuePrecision)
        )
    }

    override fun onAdHidden(ad: MaxAd?) {
        video.emit(VideoEvent.VideoPlatformClose, null)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        video.emit(
            VideoEvent.VideoPlatformLoadError,
            Exception("code=" + error?.code + ",msg=" + error?.message)
        )
    }

    override fun onAdLoaded(ad: MaxAd?) {
        // InterstitialAdapter.show casts video.ad.value to MaxInterstitialAd, so this object is
        // the payload it expects.
        video.emit(VideoEvent.VideoPlatformLoad, interstitial)
    }
}
