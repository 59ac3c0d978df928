/*
 * Reads and writes ints by key in one private preferences file, which is opened from the given
 * context on every call.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Integer settings kept in the app's shared preferences file "prefs".
 */
public class PrefStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** Returns the stored value, or -1 when none is stored. */
    public static int getInt(String key, Context context) {
        // A stored -1 cannot be told apart from a missing key.
        return prefs(context).getInt(key, -1);
    }

    public static void putInt(String key, int value, Context context) {
        // apply saves in the background and reports no failure.
        prefs(context).edit().putInt(key, value).apply();
    }
}
