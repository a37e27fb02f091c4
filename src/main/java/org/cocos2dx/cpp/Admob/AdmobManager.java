package org.cocos2dx.cpp.Admob;

public class AdmobManager
{
	// The window size in pixels, set by AppActivity at start.
	public static int mWinWidth;

	public static int mWinHeight;
}
