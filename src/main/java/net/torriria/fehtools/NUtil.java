package net.torriria.fehtools;

import android.content.Context;
import android.text.Editable;

/**
 * Small number helpers.
 */
public class NUtil {

    /**
     * Reads the field as an int. A field that holds no number throws NumberFormatException, which
     * the callers show as their error text.
     */
    public static int toInt_notNull(Editable editable) {
        return Integer.parseInt(editable.toString());
    }

    /**
     * dp to pixels at the display's density, rounded.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
