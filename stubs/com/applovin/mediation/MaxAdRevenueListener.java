// Stand-in for AppLovin MAX's revenue listener (not served): called once for each impression.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
