// Stand-in for AppLovin MAX's rewarded ad (not served): one shared object per ad unit. A show calls
// displayed and the revenue listener, then video started, completed and the reward (or, when
// MaxAdNetwork.withholdNextReward asked for it, only started: the user closed early), then hidden, each
// on the main looper (see FullscreenAd).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaxRewardedAd extends FullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private volatile MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    /**
     * The activity is ignored.
     */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    static synchronized void forgetAll() {
        instances.clear();
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    MaxAdListener listener() {
        return listener;
    }

    @Override
    List<Runnable> whileShown(MaxAd shown) {
        boolean closedEarly = MaxAdNetwork.takeWithheldReward(adUnitId);
        List<Runnable> steps = new ArrayList<>();
        steps.add(() -> {
            MaxRewardedAdListener l = listener;
            if (l != null) l.onRewardedVideoStarted(shown);
        });
        if (!closedEarly) {
            steps.add(() -> {
                MaxRewardedAdListener l = listener;
                if (l == null) return;
                l.onRewardedVideoCompleted(shown);
                // This reward has no label or amount, while MAX reports the ad unit's configured
                // reward.
                l.onUserRewarded(shown, new MaxReward() {
                });
            });
        }
        return steps;
    }
}
