// Stand-in for the cocos2d-x engine's Cocos2dxHelper, which no registry serves: it holds the running
// activity and keeps the engine's UserDefault strings in that activity's SharedPreferences.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper
{
	private static final String PREFS_NAME = "Cocos2dxPrefsFile";

	private static Activity sActivity = null;

	public static void init(final Activity activity)
	{
		sActivity = activity;
	}

	public static Activity getActivity()
	{
		return sActivity;
	}

	private static SharedPreferences getPreferences()
	{
		return sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringForKey(String key, String defaultValue)
	{
		return getPreferences().getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value)
	{
		getPreferences().edit().putString(key, value).apply();
	}
}
