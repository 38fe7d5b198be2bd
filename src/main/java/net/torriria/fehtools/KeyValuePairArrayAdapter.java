package net.torriria.fehtools;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter over KeyValuePair entries. Each row shows the entry's value.
 */
public class KeyValuePairArrayAdapter extends ArrayAdapter<KeyValuePair> {

    public KeyValuePairArrayAdapter(Context context, int resource, List<KeyValuePair> objects) {
        super(context, resource, objects);
    }
}
