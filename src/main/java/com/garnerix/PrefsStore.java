/*
 * Thin wrapper over the app's default SharedPreferences. Each put takes a new editor and commits
 * it at once, synchronously. Each get falls back to false or an empty string when the key is
 * absent.
 */
package com.garnerix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PrefsStore {

	private SharedPreferences prefs;
	
	public PrefsStore(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	private SharedPreferences.Editor editor() {
		return prefs.edit();
	}
	public final void putString(String key, String value) {
		SharedPreferences.Editor editor = editor();
		editor.putString(key, value);
		editor.commit();
	}
	public final void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = editor();
		editor.putBoolean(key, value);
		editor.commit();
	}
	public final boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}
	public final String getString(String key) {
		return prefs.getString(key, "");
	}
}
