// Stand-in for AppLovin's SDK settings (not served): the SDK changes none of them.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdkSettings {
    public AppLovinSdkSettings(Context context) {
    }
}
