/*
 * Stand-in for Google Mobile Ads, written for this project: only the members MainActivity calls.
 * It serves no ad and uses no network.
 */
package com.google.android.gms.ads.initialization;

/** The outcome of MobileAds.initialize; it carries nothing. */
public class InitializationStatus {
}
