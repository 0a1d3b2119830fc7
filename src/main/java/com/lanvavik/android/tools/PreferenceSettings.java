/*
 * Typed read and write helpers over one private SharedPreferences file. Every key is the name() of
 * a SettingsField constant, so renaming a constant makes its stored value unreachable. Each setter
 * opens an editor, writes one key and commits; each getter returns the given default when the key
 * is absent. setArrayInt and getArrayInt store an integer list as one comma-joined string under a
 * field.
 */
package com.lanvavik.android.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceSettings {
	private static final String PREFERENCE_NAME	= "preference.xml";
	/**
	 * MODE_PRIVATE limits the file to this app.
	 */
	private static final int FILE_MODE = Context.MODE_PRIVATE;
	
	public enum SettingsField {
		USER_ID, CHAT_TOKEN, USER_NAME,USER_MOBILE,USER_CAPCHA,IMAGE_URL,
		GEOLAT, GEOLNG,GEOCITY,
		FIRST_START,
		QQ_ID,QQ_TOKEN
	}

	public static int getSettingInt(Context context,
			SettingsField fieldName, int defVal) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		// Reading a key stored with another type throws ClassCastException from SharedPreferences,
		// so a field must be read with the type it was written with.
		int val = settings.getInt(fieldName.name(), defVal);
		return val;
	}

	public static void setSettingInt(Context context,
			SettingsField fieldName, int setValue) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		SharedPreferences.Editor settingEditor = settings
				.edit();
		settingEditor.putInt(fieldName.name(), setValue);
		// commit writes to disk before returning, so these setters block the calling thread.
		settingEditor.commit();
	}

	public static String getSettingString(Context context,
			SettingsField fieldName, String defVal) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		String val = settings.getString(fieldName.name(), defVal);
		return val;
	}

	public static void setSettingString(Context context,
			SettingsField fieldName, String setValue) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		SharedPreferences.Editor settingEditor = settings
				.edit();
		settingEditor.putString(fieldName.name(), setValue);
		settingEditor.commit();
	}

	public static long getSettingLong(Context context,
			SettingsField fieldName, long defVal) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		long val = settings.getLong(fieldName.name(), defVal);
		return val;
	}

	public static void setSettingLong(Context context,
			SettingsField fieldName, long setValue) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		SharedPreferences.Editor settingEditor = settings
				.edit();
		settingEditor.putLong(fieldName.name(), setValue);
		settingEditor.commit();
	}

	public static boolean getSettingBoolean(Context context,
			SettingsField fieldName, boolean defVal) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		boolean val = settings.getBoolean(fieldName.name(), defVal);
		return val;
	}

	public static void setSettingBoolean(Context context,
			SettingsField fieldName, boolean setValue) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		SharedPreferences.Editor settingEditor = settings
				.edit();
		settingEditor.putBoolean(fieldName.name(), setValue);
		settingEditor.commit();
	}
	
	public static void setArrayInt(Context context,
			SettingsField fieldName,List<Integer> array) {
		// A null or empty list writes nothing, leaving any earlier value in place; clear it with
		// remove.
		if(array == null || array.size() ==0 ){
			return;
		}
		StringBuilder sBuilder = new StringBuilder();
		for(Integer item: array){
			sBuilder.append(item);
			// Every item gets a trailing comma: [3, 7] is stored as "3,7,".
			sBuilder.append(",");
		}
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		SharedPreferences.Editor settingEditor = settings
				.edit();
		settingEditor.putString(fieldName.name(), sBuilder.toString());
		settingEditor.commit();
	}
	
	public static List<Integer> getArrayInt(Context context,SettingsField fieldName, String defaultValue){
		
		List<Integer> array =  new ArrayList<Integer>();
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		String s = settings.getString(fieldName.name(), defaultValue);
		if(s != null){
			// split drops trailing empty strings, so "3,7," yields ["3", "7"] and the list [3, 7].
			// A non-null default must itself be comma-separated integers, since each piece goes
			// through Integer.parseInt, which throws on an empty or non-numeric piece; a null
			// default with no stored value gives an empty list.
			String[] ids = s.split(",");
			int val=0;
			for (int i = 0; i < ids.length; i++) {
				val = Integer.parseInt(ids[i]);
				array.add(val);
			}
			return array;
		}
		return array;
	}
	
	
	public static void remove(Context context,SettingsField fieldName){
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_NAME, FILE_MODE);
		SharedPreferences.Editor settingEditor = settings
				.edit();
		settingEditor.remove(fieldName.name());
		settingEditor.commit();
	}
	

}
