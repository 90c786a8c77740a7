/*
 * Drives the MAX interstitial SDK for a VideoObject. startLoad creates an ad for the video's
 * unionId on AppState.activity, attaches the revenue and lifecycle listeners, then starts loading.
 * show expects video.ad to hold a MaxInterstitialAd, and any other value makes its cast throw.
 */
package com.britezo.sdk.business.ad

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.britezo.sdk.common.AppState

class InterstitialAdapter : VideoPlatform {
    override fun getPlatformName(): String
        = "firebase"

    override fun startLoad(video: VideoObject) {
        val interstitial = MaxInterstitialAd(video.unionId, AppState.activity)
        interstitial.setRevenueListener { ad ->
            onRevenue(video, ad)
        }
        interstitial.setListener(InterstitialAdListener(video, interstitial))
        interstitial.loadAd()
    }

    private fun onRevenue(video: VideoObject, ad: MaxAd) {
        video.emit(
            VideoEvent.VideoPlatformRevenue,
            AdRevenueInfo(ad.networkName, ad.networkPlacement, ad.revenue * 1000, ad.revenuePrecision)
        )
    }

    override fun show(video: VideoObject) {
        val ad = video.ad.value as MaxInterstitialAd
        if (ad.isReady) {
            ad.showAd(video.config.value?.pname ?: "", video.unitId.value ?: "")
        } else {
            // An ad that is not ready is reported as a show error event instead of being shown.
            video.emit(VideoEvent.VideoPlatformShowError, Exception("not ready yet"))
        }
    }
}
