/*
 * Stand-in for the AdMob client's MobileAds (not served here). There is no ad network: initialize
 * and setAppVolume keep nothing, and the rewarded video instance never loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    public static void setAppVolume(float volume) {
    }
}
