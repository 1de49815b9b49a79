/*
 * Stand-in for Google Mobile Ads rewarded video (an ad service): there is no ad network, so no ad
 * ever loads. Only what HomeActivity uses.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
