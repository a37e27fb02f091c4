package org.cocos2dx.cpp.Tools;

import android.content.res.Configuration;

import org.cocos2dx.lib.Cocos2dxHelper;

public class FunctionLibrary
{
	/**
	 * True when the running activity's screen is of size class large or more.
	 */
	public static boolean isPadDevice()
	{
		int size = Cocos2dxHelper.getActivity().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// The game's C++ side receives the saved image's path.
	public static native void onImageSaved(String path);
}
