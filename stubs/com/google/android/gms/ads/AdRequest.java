/*
 * Stand-in for Google Play services' AdRequest (the ads SDK can't be had here): a request that
 * asks for nothing in particular.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
