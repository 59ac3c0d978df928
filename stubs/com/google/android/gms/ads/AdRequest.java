/*
 * Stand-in for Google Mobile Ads, written for this project: only the members MainActivity calls.
 * It serves no ad and uses no network.
 */
package com.google.android.gms.ads;

/** An ad request; it carries nothing. */
public class AdRequest {
    /**
     * This Builder offers only build(); the library's Builder also has targeting setters.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
