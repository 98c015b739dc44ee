/*
 * Static helpers that write and read ints in the app's default shared preferences.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One int a key in the app's default preferences.
 */
public class Settings {
	public static void SaveValue(Context context, String key, int value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(key, value);
		// commit blocks until the value is written.
		editor.commit();
	}

	/**
	 * defaultValue is returned when the key is absent.
	 */
	public static int LoadValue(Context context, String key, int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
	}
}
