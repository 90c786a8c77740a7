// Stand-in for AppLovin MAX's reward (not served): handed to onUserRewarded; the SDK reads nothing of it.
package com.applovin.mediation;

public interface MaxReward {
}
