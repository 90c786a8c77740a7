// Stand-in for AppLovin MAX's full-screen ads (not served): the load and show that MaxInterstitialAd and
// MaxRewardedAd share. A load fills the ad on the main looper; a show takes the loaded ad and, one main
// looper step at a time, calls displayed (with the impression's revenue), the rewarded steps, then hidden.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

final class FullscreenAd {
    private final String adUnitId;
    private final Supplier<MaxAdListener> listener;
    private final Function<MaxAd, List<Runnable>> whileShown;
    private volatile MaxAdRevenueListener revenueListener;
    private MaxAd loaded;

    FullscreenAd(String adUnitId, Supplier<MaxAdListener> listener, Function<MaxAd, List<Runnable>> whileShown) {
        this.adUnitId = adUnitId;
        this.listener = listener;
        this.whileShown = whileShown;
    }

    void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    synchronized boolean isReady() {
        return loaded != null;
    }

    void loadAd() {
        MaxAdNetwork.onMain(() -> {
            MaxError failure = MaxAdNetwork.takeLoadFailure(adUnitId);
            MaxAd ad = failure == null ? MaxAdNetwork.fill(adUnitId) : null;
            synchronized (this) {
                loaded = ad;
            }
            MaxAdListener l = listener.get();
            if (l == null) return;
            if (ad != null) l.onAdLoaded(ad);
            else l.onAdLoadFailed(adUnitId, failure);
        });
    }

    void showAd() {
        MaxAdNetwork.onMain(() -> {
            MaxAd ad;
            synchronized (this) {
                ad = loaded;
                loaded = null;
            }
            MaxAdListener l = listener.get();
            if (ad == null) {
                if (l != null) l.onAdDisplayFailed(null, MaxAdNetwork.error(-1, "no ad loaded for " + adUnitId));
                return;
            }
            if (l != null) l.onAdDisplayed(ad);
            MaxAdRevenueListener revenue = revenueListener;
            if (revenue != null) revenue.onAdRevenuePaid(ad);
            for (Runnable step : whileShown.apply(ad)) MaxAdNetwork.onMain(step);
            MaxAdNetwork.onMain(() -> {
                MaxAdListener last = listener.get();
                if (last != null) last.onAdHidden(ad);
            });
        });
    }
}
