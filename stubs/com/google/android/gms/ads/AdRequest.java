/*
 * Stand-in for the ad service's request (com.google.android.gms.ads.AdRequest). The ad service is
 * not rebuilt here: the request carries nothing, only what BowlingBuddy calls is present.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
