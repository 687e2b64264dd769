/*
 * Static wrapper over one SharedPreferences file named "prefs". init must run first with a
 * context; until then every save is dropped and every read returns a fixed fallback without
 * touching storage. Each save opens its own editor and commits synchronously on the calling
 * thread, ignoring the boolean result.
 */
package com.tallerex.mobile.data;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
	/**
	 * Static for the process lifetime, so whichever context init receives stays referenced.
	 */
	private  static Context mContext;
	private  static String PREF_NAME = "prefs";
	
	public static void init(Context ctx){
		mContext = ctx;
	}
   
	public static void clearPrefs(){
		try{
			// Mode 0 is Context.MODE_PRIVATE; failures, including a call before init, are
			// swallowed so clearing never throws.
			SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			// Removes every key in the file, including the debug-mode flag and the saved profile
			// country.
			editor.clear();
			editor.commit();
		}catch (Exception e) {
		}
	}
	
	public static void save(String key, String value) {
		if(mContext==null)return;
		SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stored type matters: reading a key with a different getter than the one it was saved for
		// throws ClassCastException.
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void save(String key, int value) {
		if(mContext==null)return;
		SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void save(String key, boolean value) {
		if(mContext==null)return;
		SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static String getString(String key) {
		// Missing keys read as an empty string rather than null.
		if(mContext==null)return "";
		SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
		return settings.getString(key, "");
	}
	
	public static String getString(String key, String def) {
		if(mContext==null)return def;
		SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
		return settings.getString(key, def);
	}
	
	public static boolean getBoolean(String key) {
		if(mContext==null)return false;
		SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
		return settings.getBoolean(key, false);
	}
	
	public static boolean getBoolean(String key, boolean def) {
		if(mContext==null)return false;
		SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
		return settings.getBoolean(key, def);
	}
	
	public static int getInt(String key) {
		if(mContext==null)return 0;
		SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
		return settings.getInt(key, 0);
	}
	
	public static int getInt(String key, int def) {
		if(mContext==null)return 0;
		SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
		return settings.getInt(key, def);
	}

    public static long getLong(String key, long def) {
        if(mContext==null)return 0;
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
        return settings.getLong(key, def);
    }

    public static long getLong(String key) {
        if(mContext==null)return 0;
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
        return settings.getLong(key, 0);
    }

    public static void save(String key, long value) {
        if(mContext==null)return;
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }
	
}
