// Stand-in for AppLovin's SDK object (not served): one instance for the SDK key the app gives;
// initializeSdk calls back with the configuration on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static volatile AppLovinSdk instance;

    private final String sdkKey;

    private AppLovinSdk(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    /**
     * Settings and context are ignored here.
     */
    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        if (instance == null || !instance.sdkKey.equals(sdkKey)) instance = new AppLovinSdk(sdkKey);
        return instance;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        if (instance == null) throw new IllegalStateException("AppLovinSdk.getInstance was not called");
        // Always gives an empty configuration, while AppLovin's reports country and consent
        // details.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }
}
