// Stand-in for the ad networks behind AppLovin MAX (not served): what each ad unit is filled with, and
// the steering a test or the example host uses. A unit is filled by "AppLovin" at an estimated 0.001 an
// impression; failNextLoad makes the unit's next load fail with the given error; withholdNextReward makes
// its next rewarded show close without the reward;
// reset forgets all of that and the rewarded ads already made.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MaxAdNetwork {
    private static final Map<String, MaxError> loadFailures = new HashMap<>();
    private static final Set<String> withheldRewards = new HashSet<>();

    private MaxAdNetwork() {
    }

    public static synchronized void failNextLoad(String adUnitId, int code, String message) {
        loadFailures.put(adUnitId, new Failure(code, message));
    }

    public static synchronized void withholdNextReward(String adUnitId) {
        withheldRewards.add(adUnitId);
    }

    public static synchronized void reset() {
        loadFailures.clear();
        withheldRewards.clear();
        MaxRewardedAd.forgetAll();
    }

    static synchronized MaxError takeLoadFailure(String adUnitId) {
        return loadFailures.remove(adUnitId);
    }

    static synchronized boolean takeWithheldReward(String adUnitId) {
        return withheldRewards.remove(adUnitId);
    }

    static MaxAd fill(String adUnitId) {
        return new ServedAd("AppLovin", adUnitId, 0.001, "estimated");
    }

    static MaxError error(int code, String message) {
        return new Failure(code, message);
    }

    static void onMain(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    private static final class ServedAd implements MaxAd {
        private final String networkName;
        private final String networkPlacement;
        private final double revenue;
        private final String precision;

        ServedAd(String networkName, String networkPlacement, double revenue, String precision) {
            this.networkName = networkName;
            this.networkPlacement = networkPlacement;
            this.revenue = revenue;
            this.precision = precision;
        }

        @Override
        public String getNetworkName() {
            return networkName;
        }

        @Override
        public String getNetworkPlacement() {
            return networkPlacement;
        }

        @Override
        public double getRevenue() {
            return revenue;
        }

        @Override
        public String getRevenuePrecision() {
            return precision;
        }
    }

    private static final class Failure implements MaxError {
        private final int code;
        private final String message;

        Failure(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
