/*
 * Stand-in for Google Mobile Ads, written for this project: only the members MainActivity calls.
 * It serves no ad and uses no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp; -1 width is full width, -2 height is automatic. */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as given, 50 dp high. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height is fixed at 50 dp here; the library derives it from the width and the device.
        return new AdSize(width, 50);
    }
}
