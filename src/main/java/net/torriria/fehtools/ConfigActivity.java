package net.torriria.fehtools;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Its one setting is the language that ConfigManager reads (KEY_LANGUAGE in the
 * default SharedPreferences): the device language, English or Japanese.
 */
public class ConfigActivity extends PreferenceActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        String language = new ConfigManager(newBase).getLanguage();
        super.attachBaseContext(SelectLocaleContextWrapper.wrap(newBase, language));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.config);
    }
}
