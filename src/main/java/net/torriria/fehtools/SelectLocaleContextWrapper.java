package net.torriria.fehtools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources use the configured language.
 */
public class SelectLocaleContextWrapper extends ContextWrapper {

    public SelectLocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * An empty language keeps the device configuration as it is.
     */
    public static ContextWrapper wrap(Context context, String language) {
        if (language != null && !language.isEmpty()) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(new Locale(language));
            context = context.createConfigurationContext(config);
        }
        return new SelectLocaleContextWrapper(context);
    }
}
