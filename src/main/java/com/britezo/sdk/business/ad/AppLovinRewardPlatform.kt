/*
 * Connects an AppLovin MAX rewarded ad to a VideoObject by turning each SDK callback into a
 * VideoEvent emitted through that object. startLoad gets the rewarded ad for the object's unionId
 * and the current activity, attaches revenue and lifecycle listeners, then starts loading. The
 * loaded ad travels as the VideoPlatformLoad payload. show later reads it back from obj.ad and
 * either displays it or emits a show error.
 */
package com.britezo.sdk.business.ad

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.britezo.sdk.common.AppState

class AppLovinRewardPlatform() : VideoPlatform {
    override fun startLoad(obj: VideoObject) {
        MaxRewardedAd.getInstance(obj.unionId, AppState.activity).apply {
            setRevenueListener {
                onRevenue(obj, it)
            }
            setListener(object : MaxRewardedAdListener {
                override fun onAdClicked(ad: MaxAd?) {
                    obj.emit(VideoEvent.VideoPlatformClick, null)
                }

                // A null error still produces a message, rendered as "code=null,msg=null".
                override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                    obj.emit(
                        VideoEvent.VideoPlatformShowError,
                        Exception("code=${error?.code},msg=${error?.message}")
                    )
                }

                override fun onAdDisplayed(ad: MaxAd?) {
                    // A null ad yields empty network fields and zero revenue, so the show event
                    // always carries an AdRevenueInfo.
                    obj.emit(
                        VideoEvent.VideoPlatformShow, AdRevenueInfo(
                            ad?.networkName ?: "",
                            ad?.networkPlacement ?: "",
                            (ad?.revenue ?: 0.0) * 1000,
                            ad?.revenuePrecision
                        )
                    )
                }

                override fun onAdHidden(ad: MaxAd?) {
                    obj.emit(VideoEvent.VideoPlatformClose, null)
                }

                override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                    obj.emit(
                        VideoEvent.VideoPlatformLoadError,
                        Exception("code=${error?.code},msg=${error?.message}")
                    )
                }

                override fun onAdLoaded(ad: MaxAd?) {
                    // this@apply is the MaxRewardedAd itself, so listeners of the load event
                    // receive the ad instance that show expects in obj.ad.
                    obj.emit(VideoEvent.VideoPlatformLoad, this@apply)
                }

                override fun onRewardedVideoCompleted(ad: MaxAd?) {

                }

                override fun onRewardedVideoStarted(ad: MaxAd?) {

                }

                override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
                    obj.emit(VideoEvent.VideoPlatformReward, null)
                }

            })
            loadAd()
        }
    }

    /**
     * Revenue is multiplied by 1000 before emitting, so 0.0025 becomes 2.5; the same scaling is
     * used for the show event.
     */
    private fun onRevenue(obj: VideoObject, ad: MaxAd) {
        obj.emit(
            VideoEvent.VideoPlatformRevenue, AdRevenueInfo(
                ad.networkName,
                ad.networkPlacement,
                ad.revenue * 1000,
                ad.revenuePrecision
            )
        )
    }

    override fun show(obj: VideoObject) {
        // Precondition: obj.ad must hold a MaxRewardedAd, otherwise this cast throws.
        val ad = obj.ad.value as MaxRewardedAd
        if (ad.isReady) {
            // Missing config or unitId are passed as empty strings rather than skipping the call.
            ad.showAd(obj.config.value?.pname ?: "", obj.unitId.value ?: "")
        } else {
            obj.emit(VideoEvent.VideoPlatformShowError, Exception("not ready yet"))
        }
    }

    override fun getPlatformName() = "firebase"
}
