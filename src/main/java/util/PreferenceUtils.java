/*
 * Reads an int setting with a fallback value.
 */
package util;

import android.content.SharedPreferences;

public class PreferenceUtils {

	public static int getInt(SharedPreferences prefs, String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}
}
