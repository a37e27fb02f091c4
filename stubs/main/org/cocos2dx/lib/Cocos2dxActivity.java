// Stand-in for the cocos2d-x engine's Cocos2dxActivity, which no registry serves: a plain Activity
// that hands itself to Cocos2dxHelper and runs GL-thread work at once, as there is no GL thread here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
	}

	public void runOnGLThread(final Runnable runnable)
	{
		runnable.run();
	}
}
