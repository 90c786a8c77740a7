// Stand-in for AppLovin MAX's full-screen ads (not served): the load and show that MaxInterstitialAd and
// MaxRewardedAd share. A load fills the ad on the main looper; a show takes the loaded ad and, one main
// looper step at a time, calls displayed (with the impression's revenue), the rewarded steps, then hidden.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.Collections;
import java.util.List;

abstract class FullscreenAd {
    final String adUnitId;
    private volatile MaxAdRevenueListener revenueListener;
    private MaxAd loaded;

    FullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    abstract MaxAdListener listener();

    List<Runnable> whileShown(MaxAd shown) {
        return Collections.emptyList();
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public synchronized boolean isReady() {
        return loaded != null;
    }

    public void loadAd() {
        MaxAdNetwork.onMain(() -> {
            MaxError failure = MaxAdNetwork.takeLoadFailure(adUnitId);
            MaxAd ad = failure == null ? MaxAdNetwork.fill(adUnitId) : null;
            synchronized (this) {
                loaded = ad;
            }
            MaxAdListener l = listener();
            if (l == null) return;
            if (ad != null) l.onAdLoaded(ad);
            else l.onAdLoadFailed(adUnitId, failure);
        });
    }

    /**
     * Placement and customData are ignored, and onAdClicked is never called, while MAX reports the
     * placement with the impression and reports each tap as a click.
     */
    public void showAd(String placement, String customData) {
        MaxAdNetwork.onMain(() -> {
            MaxAd ad;
            synchronized (this) {
                ad = loaded;
                loaded = null;
            }
            MaxAdListener l = listener();
            if (ad == null) {
                if (l != null) l.onAdDisplayFailed(null, MaxAdNetwork.error(-1, "no ad loaded for " + adUnitId));
                return;
            }
            if (l != null) l.onAdDisplayed(ad);
            MaxAdRevenueListener revenue = revenueListener;
            if (revenue != null) revenue.onAdRevenuePaid(ad);
            for (Runnable step : whileShown(ad)) MaxAdNetwork.onMain(step);
            MaxAdNetwork.onMain(() -> {
                MaxAdListener last = listener();
                if (last != null) last.onAdHidden(ad);
            });
        });
    }
}
