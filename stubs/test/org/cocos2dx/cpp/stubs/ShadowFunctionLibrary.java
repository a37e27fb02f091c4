// Stand-in for the game's C++ side under Robolectric: a shadow of FunctionLibrary whose native
// onImageSaved keeps the path that it was handed.
package org.cocos2dx.cpp.stubs;

import org.cocos2dx.cpp.Tools.FunctionLibrary;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FunctionLibrary.class)
public class ShadowFunctionLibrary
{
	public static String sSavedPath = null;

	@Implementation
	protected static void onImageSaved(String path)
	{
		sSavedPath = path;
	}
}
