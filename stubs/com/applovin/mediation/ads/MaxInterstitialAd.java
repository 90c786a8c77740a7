// Stand-in for AppLovin MAX's interstitial ad (not served): one ad object of an ad unit. A show calls
// displayed, the revenue listener, then hidden, each on the main looper (see FullscreenAd, MaxAdNetwork).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.util.Collections;

public class MaxInterstitialAd {
    private final FullscreenAd ad;
    private volatile MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        ad = new FullscreenAd(adUnitId, () -> listener, shown -> Collections.emptyList());
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        ad.setRevenueListener(listener);
    }

    public void loadAd() {
        ad.loadAd();
    }

    public boolean isReady() {
        return ad.isReady();
    }

    public void showAd(String placement, String customData) {
        ad.showAd();
    }
}
