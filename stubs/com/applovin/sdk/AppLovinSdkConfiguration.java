// Stand-in for AppLovin's SDK configuration (not served): handed to the initialization listener; the SDK
// reads nothing of it.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    /**
     * Empty here, while AppLovin's configuration reports country and consent details.
     */
    AppLovinSdkConfiguration() {
    }
}
