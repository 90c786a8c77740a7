// Stand-in for AppLovin MAX's banner view (not served): a real FrameLayout. A load fills it on the main
// looper; each filled ad that reaches the screen (the view attached to a window) counts one impression:
// displayed and the revenue listener. With auto refresh on, an attached view loads a new ad every 30 s.
// destroy stops the refresh and drops the ad and the listeners.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout {
    private static final long REFRESH_MILLIS = 30_000;

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::loadAd;
    private volatile MaxAdViewAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile String customData;
    /**
     * Off until startAutoRefresh is called, while MAX banners refresh on their own by default.
     */
    private volatile boolean autoRefresh;
    private MaxAd ad;
    private boolean adDisplayed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    /**
     * Kept but read nowhere in this stub.
     */
    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        main.post(this::scheduleRefresh);
    }

    public void loadAd() {
        main.post(() -> {
            MaxError failure = MaxAdNetwork.takeLoadFailure(adUnitId);
            MaxAdViewAdListener l = listener;
            if (failure != null) {
                if (l != null) l.onAdLoadFailed(adUnitId, failure);
                scheduleRefresh();
                return;
            }
            ad = MaxAdNetwork.fill(adUnitId);
            adDisplayed = false;
            if (l != null) l.onAdLoaded(ad);
            if (isAttachedToWindow()) display();
        });
    }

    /**
     * Expanded, collapsed and clicked are never reported here, while MAX calls them on user
     * interaction.
     */
    private void display() {
        if (ad != null && !adDisplayed) {
            adDisplayed = true;
            MaxAdViewAdListener l = listener;
            if (l != null) l.onAdDisplayed(ad);
            MaxAdRevenueListener revenue = revenueListener;
            if (revenue != null) revenue.onAdRevenuePaid(ad);
        }
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        main.removeCallbacks(refresh);
        if (autoRefresh && isAttachedToWindow()) main.postDelayed(refresh, REFRESH_MILLIS);
    }

    public void destroy() {
        autoRefresh = false;
        main.removeCallbacks(refresh);
        listener = null;
        revenueListener = null;
        ad = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        display();
    }

    @Override
    protected void onDetachedFromWindow() {
        main.removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
