/*
 * Drives AppActivity's album flow under Robolectric, with MediaStoreProvider as the media store
 * and ShadowFunctionLibrary catching the path sent to the game. Each test sets a brand, starts the
 * activity, picks a photo and checks the size of photoCache.jpg under WritablePath: window size
 * for motorola and samsung, turned and halved for google, halved only on xlarge, cropped for
 * HUAWEI.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.cpp.Admob.AdmobManager;
import org.cocos2dx.cpp.Tools.ImagePicker;
import org.cocos2dx.cpp.stubs.MediaStoreProvider;
import org.cocos2dx.cpp.stubs.ShadowFunctionLibrary;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

// A photo picked from the album is saved, cropped or not, and its path reaches the game.
// The test plays the album and crop screens: it reads the intent that was started and hands back a result.
@RunWith(RobolectricTestRunner.class)
public class SavePhotoTest
{
	private AppActivity mActivity;

	@Before
	public void setUp()
	{
		// The field is static and shared by all tests, so it is cleared first; otherwise a path
		// left by an earlier test would break the null checks.
		ShadowFunctionLibrary.sSavedPath = null;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// Binds MediaStoreProvider to the media authority, so inserts and queries on
		// EXTERNAL_CONTENT_URI reach it; its ids count up from 1 within a test.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	private void start(String brand)
	{
		// The brand must be set before the activity is built; the tests expect different saved
		// sizes for different brands.
		ShadowBuild.setBrand(brand);
		mActivity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Granted after setup so useSystemAlbum opens the album at once, with no permission step
		// to play.
		shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
	}

	private static void writeJpeg(File file, int width, int height) throws IOException
	{
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	// Opens the album as the game does and returns the given result for a 2000x1500 photo in the media store,
	// whose EXIF says that it is turned by 90 degrees.
	private void pickPhoto(int resultCode, boolean withUri) throws IOException
	{
		File photo = new File(mActivity.getCacheDir(), "picked.jpg");
		writeJpeg(photo, 2000, 1500);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, photo.getPath());
		// The first insert in a test answers with id 1; a second call in the same test gets id 2,
		// pointing at the rewritten file.
		Uri uri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		ImagePicker.getInstance().useSystemAlbum();
		ShadowActivity.IntentForResult album = shadowOf(mActivity).getNextStartedActivityForResult();
		// Delivers the result as if from the album, under the album's own request code; with
		// withUri false the intent carries no data.
		shadowOf(mActivity).receiveResult(album.intent, resultCode, withUri ? new Intent().setData(uri) : new Intent());
	}

	private File savedFile()
	{
		return new File(Cocos2dxHelper.getStringForKey("WritablePath", ""), "photoCache.jpg");
	}

	private void assertSaved(int width, int height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(savedFile().getPath(), options);
		assertEquals(width, options.outWidth);
		assertEquals(height, options.outHeight);
		assertEquals(savedFile().getPath(), ShadowFunctionLibrary.sSavedPath);
	}

	@Test
	public void compressImageFitsThePhotoToTheWindow() throws IOException
	{
		start("motorola");
		pickPhoto(Activity.RESULT_OK, true);
		assertSaved(AdmobManager.mWinWidth, AdmobManager.mWinHeight);
	}

	@Test
	public void compressImageWithSanxingFitsThePhotoToTheWindow() throws IOException
	{
		start("samsung");
		pickPhoto(Activity.RESULT_OK, true);
		assertSaved(AdmobManager.mWinWidth, AdmobManager.mWinHeight);
	}

	@Test
	public void googleSavesThePhotoTurnedByItsExif() throws IOException
	{
		start("google");
		pickPhoto(Activity.RESULT_OK, true);
		// Worked: 2000x1500 turned by 90 degrees is 1500x2000, and halved is 750x1000.
		assertSaved(750, 1000);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void padSavesThePhotoShrunkBySampleSizeOnly() throws IOException
	{
		start("motorola");
		pickPhoto(Activity.RESULT_OK, true);
		// xlarge is at least SCREENLAYOUT_SIZE_LARGE, so isPadDevice is true; 2000x1500 halved is
		// 1000x750, and the EXIF turn is not applied.
		assertSaved(1000, 750);
	}

	@Test
	public void otherBrandsCropThePhotoToTheScreenThenSaveIt() throws IOException
	{
		start("HUAWEI");
		pickPhoto(Activity.RESULT_OK, true);

		ShadowActivity.IntentForResult crop = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(ImagePicker.PHOTO_CROP, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		// The crop is asked for the display's own pixel size, both as its aspect ratio and as its
		// output size.
		assertEquals(metrics.widthPixels, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(metrics.heightPixels, crop.intent.getIntExtra("aspectY", 0));
		assertEquals(metrics.widthPixels, crop.intent.getIntExtra("outputX", 0));
		assertEquals(metrics.heightPixels, crop.intent.getIntExtra("outputY", 0));
		File cropped = new File(ImagePicker.getInstance().getCacheFilePath(), "photoCache.jpg");
		assertEquals(Uri.fromFile(cropped), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// A crop screen that writes no image saves nothing.
		shadowOf(mActivity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertNull(ShadowFunctionLibrary.sSavedPath);

		// Plays the crop screen by writing a 300x400 JPEG at the crop's output URI; the same crop
		// result then saves that image with its size unchanged.
		writeJpeg(cropped, 300, 400);
		shadowOf(mActivity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertSaved(300, 400);
	}

	@Test
	public void cancelledOrEmptyAlbumResultSavesNothing() throws IOException
	{
		start("motorola");
		// Neither a cancelled result nor an OK result without a URI may write the file or call the
		// game.
		pickPhoto(Activity.RESULT_CANCELED, true);
		pickPhoto(Activity.RESULT_OK, false);
		assertFalse(savedFile().exists());
		assertNull(ShadowFunctionLibrary.sSavedPath);
	}
}
