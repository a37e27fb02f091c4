/*
 * Starts AppActivity under Robolectric before each test and checks what its creation leaves
 * behind, and how ImagePicker.useSystemAlbum behaves with and without the image-reading
 * permission. The album is judged by the next activity started for a result, and the permission
 * step by the last request recorded on the activity's shadow.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import org.cocos2dx.cpp.Admob.AdmobManager;
import org.cocos2dx.cpp.Tools.ImagePicker;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// The app starts from its manifest, and the game opens the album through ImagePicker.
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
	private static final String[] PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES};

	private AppActivity mActivity;

	@Before
	public void setUp()
	{
		// setup() takes the activity through create, start and resume, so onCreate has filled
		// AdmobManager and WritablePath before any test runs.
		mActivity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	private void assertAlbumStarted()
	{
		ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(ImagePicker.PHOTO_ALBUM, started.requestCode);
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals("image/*", started.intent.getType());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
	}

	@Test
	public void startSetsUpWindowSizeAndWritablePath()
	{
		assertEquals("org.cocos2dx.cpp", mActivity.getPackageName());
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		assertEquals(metrics.widthPixels, AdmobManager.mWinWidth);
		assertEquals(metrics.heightPixels, AdmobManager.mWinHeight);
		assertEquals(mActivity.getFilesDir().getAbsolutePath(), Cocos2dxHelper.getStringForKey("WritablePath", ""));
	}

	@Test
	public void albumAsksForThePermissionAndOpensOnlyOnceGranted()
	{
		// No permission is granted yet, so the picker is expected to ask for READ_MEDIA_IMAGES
		// under PHOTO_PERMISSION instead of opening the album.
		ImagePicker.getInstance().useSystemAlbum();
		ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
		assertEquals(ImagePicker.PHOTO_PERMISSION, request.requestCode);
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
		// The request is the only activity started: the system's permission screen, not the album.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

		// A denied answer must start nothing.
		mActivity.onRequestPermissionsResult(ImagePicker.PHOTO_PERMISSION, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

		// The grant is recorded on the application before the granted answer arrives, so the
		// permission really is held when the album opens.
		shadowOf(mActivity.getApplication()).grantPermissions(PERMISSIONS);
		mActivity.onRequestPermissionsResult(ImagePicker.PHOTO_PERMISSION, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
		assertAlbumStarted();
	}

	@Test
	public void albumOpensAtOnceWhenThePermissionIsGranted()
	{
		shadowOf(mActivity.getApplication()).grantPermissions(PERMISSIONS);
		ImagePicker.getInstance().useSystemAlbum();
		assertAlbumStarted();
		// With the grant already held, no request is made.
		assertNull(shadowOf(mActivity).getLastRequestedPermission());
	}
}
