// Stand-in for AppsFlyer's conversion listener (not served): after start, the install's attribution data
// (keys such as "media_source", "campaign", "af_sub1", "af_sub2"), or why there is none. The app-open
// attribution methods belong to deep links, which this stand-in never receives.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
