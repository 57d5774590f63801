/*
 * Wraps the default SharedPreferences so that callers read and write settings by key, always as
 * strings.
 */
package com.solladex.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings as strings in the default SharedPreferences, the same store
 * that the settings screen writes.
 */
public class AppPreferences {
	
	private SharedPreferences preferences;
	
	public AppPreferences(Context context){
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Returns "" when the key is unset.
	 */
	public String getValue(String key){
		return preferences.getString(key, "");
	}
	
	public void saveValue(String key, String value){
		// commit writes synchronously, so a read right after sees the value; its boolean result is
		// ignored.
		preferences.edit().putString(key, value).commit();
	}

}
