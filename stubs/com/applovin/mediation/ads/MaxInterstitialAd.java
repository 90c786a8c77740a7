// Stand-in for AppLovin MAX's interstitial ad (not served): one ad object of an ad unit. A show calls
// displayed, the revenue listener, then hidden, each on the main looper (see FullscreenAd, MaxAdNetwork).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullscreenAd {
    private volatile MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        // Ignores the activity; a show draws nothing, unlike MAX's full-screen ad.
        super(adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    @Override
    MaxAdListener listener() {
        return listener;
    }
}
