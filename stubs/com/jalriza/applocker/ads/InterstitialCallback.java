/*
 * Stand-in for the ad network's interstitial callback: no ad network is reached here.
 */
package com.jalriza.applocker.ads;

public class InterstitialCallback {
}
