package net.torriria.fehtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Keeps the ad consent choice in private SharedPreferences and builds ad requests that carry it.
 * Ads are non-personalized until a choice is stored.
 */
public class PersonalizedAdManager {
    private final String DATA_GROUP_NAME = "FEH_TOOLS_AD";
    private final String KEY_PERSONALIZED = "KEY_PERSONALIZED";

    private Context context;

    public PersonalizedAdManager(Context context) {
        this.context = context;
    }

    public void updatePersonalized() {
        update(true);
    }

    public void updateNonPersonalized() {
        update(false);
    }

    private void update(boolean isPersonalized) {
        SharedPreferences data = context.getSharedPreferences(DATA_GROUP_NAME, Context.MODE_PRIVATE);
        data.edit().putBoolean(KEY_PERSONALIZED, isPersonalized).apply();
    }

    /**
     * A non-personalized request carries the extra "npa" = "1", as AdMob expects.
     */
    public AdRequest makeAdRequest() {
        SharedPreferences data = context.getSharedPreferences(DATA_GROUP_NAME, Context.MODE_PRIVATE);
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!data.getBoolean(KEY_PERSONALIZED, false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
