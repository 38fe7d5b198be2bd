/*
 * Stand-in for the AdMob client's reward item (not served here). The app reads none of its
 * members.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
