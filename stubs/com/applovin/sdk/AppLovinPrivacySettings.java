// Stand-in for AppLovin's privacy settings (not served): keeps the user's consent as the app gives it.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static volatile boolean userConsent;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        userConsent = hasUserConsent;
    }

    public static boolean hasUserConsent(Context context) {
        return userConsent;
    }
}
