// Stand-in for AppLovin MAX's error (not served): why a load or a show failed.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
