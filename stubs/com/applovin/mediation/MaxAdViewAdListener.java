// Stand-in for AppLovin MAX's banner listener (not served): the ad's life plus expand and collapse.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
