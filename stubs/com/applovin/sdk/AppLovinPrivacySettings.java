// Stand-in for AppLovin's privacy settings (not served): the SDK gives the user's consent here; the stand-in ads do not depend on it.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() {
    }

    /**
     * Stores nothing, while AppLovin keeps the consent flag.
     */
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
