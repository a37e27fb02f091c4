/*
 * Sets up the game's activity: on creation it puts the display's pixel size into AdmobManager,
 * stores the files directory as the engine's WritablePath and hands this activity to the
 * ImagePicker singleton. Activity results and permission answers reach the base class first, then
 * ImagePicker.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.cocos2dx.cpp.Admob.AdmobManager;
import org.cocos2dx.cpp.Tools.ImagePicker;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Cocos2dxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must run first: the base onCreate hands this activity to Cocos2dxHelper, and
		// setStringForKey below reads preferences through that activity.
		super.onCreate(savedInstanceState);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		AdmobManager.mWinWidth = size.x;
		AdmobManager.mWinHeight = size.y;

		Cocos2dxHelper.setStringForKey("WritablePath", getFilesDir().getAbsolutePath());
		ImagePicker.getInstance().initImagePicker(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ImagePicker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
