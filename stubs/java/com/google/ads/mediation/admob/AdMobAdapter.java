/*
 * Stand-in for the AdMob adapter class (not served here): only the key under which an ad request
 * carries its network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
