/*
 * Returns the language code saved in the app's default shared preferences. It falls back to the
 * device locale's language code when nothing is saved or when reading the preferences throws.
 */
package net.torriria.fehtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class ConfigManager {

    private final String VALUE_LANGUAGE_EMPTY = "";

    private final String KEY_LANGUAGE = "KEY_LANGUAGE";

    private Context context;

    public ConfigManager(Context context){
        this.context = context;
    }

    public String getLanguage(){
        try{
            Context applicationContext = context.getApplicationContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            String szLang = sharedPref.getString(KEY_LANGUAGE, VALUE_LANGUAGE_EMPTY);
            // A missing key returns this same marker, so an absent setting and a saved value equal
            // to it both fall back to the locale.
            if (szLang.equals(VALUE_LANGUAGE_EMPTY)) {
                szLang = Locale.getDefault().getLanguage();
            }
            return szLang;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        String szLang = Locale.getDefault().getLanguage();
        return szLang;
    }
}
