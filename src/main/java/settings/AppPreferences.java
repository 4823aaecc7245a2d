/*
 * Holds the default shared preferences in a static field that callers read directly.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's shared preferences, held once for all forecast pages.
 */
public final class AppPreferences {

    public static AppPreferences instance;
    public static SharedPreferences preferences;

    public AppPreferences(Context context) {
        // Uses the application context, so no activity is held. Each construction replaces the
        // static field, and instance is left unset here.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
