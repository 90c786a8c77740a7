// Stand-in for AppLovin MAX's served ad (not served): the network that filled it, its placement and
// the revenue of one impression with the precision of that figure.
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();

    String getNetworkPlacement();

    double getRevenue();

    String getRevenuePrecision();
}
