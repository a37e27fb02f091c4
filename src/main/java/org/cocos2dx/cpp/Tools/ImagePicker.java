/*
 * Lets the Cocos2d-x game pick one image from the system gallery and hand it back as a JPEG file.
 * initImagePicker must run first: it sets the activity and, based on the device brand, whether a
 * picked image goes through the system crop screen or straight to re-encoding. useSystemAlbum
 * checks storage/media permissions and either opens the gallery or asks for them. The host
 * activity must forward onRequestPermissionsResult and onActivityResult here. Every path ends by
 * writing mPhotoName into the engine's writable directory and calling FunctionLibrary.onImageSaved
 * on the GL thread.
 */
package org.cocos2dx.cpp.Tools;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.cpp.Admob.AdmobManager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ImagePicker
{
	/**
	 * Request code for the gallery pick, matched in onActivityResult.
	 */
	public static final int PHOTO_ALBUM = 1;

	/**
	 * Request code for the crop screen; its output is read back from mClipUri.
	 */
	public static final int PHOTO_CROP = 2;

	/**
	 * Request code passed to requestPermissions and checked in onRequestPermissionsResult.
	 */
	public static final int PHOTO_PERMISSION = 4;

	private static String TAG="SampleDev ImagePicker";

	//所有权限
	private static String mNeedPermissionArr[] = new String[]
	{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};

	/**
	 * Created lazily by getInstance; all state below lives on this one instance.
	 */
	private static ImagePicker mInstance = null;

	/**
	 * Set only by initImagePicker; the picking, result and compress methods dereference it.
	 */
	private Cocos2dxActivity mActivity = null;

	/**
	 * One fixed name for the crop output and the saved result, so each pick overwrites the
	 * previous file.
	 */
	private String mPhotoName = "photoCache.jpg";

	/**
	 * 1 sends the gallery result to startPhotoZoom, 0 sends it straight to a compress method.
	 */
	private int mNeedClip = 0;

	/**
	 * Last saved path, read by the GL-thread lambda when it runs.
	 */
	private String mCompressPath = "";

	/**
	 * Crop output target, set in startPhotoZoom and read when the PHOTO_CROP result arrives.
	 */
	private Uri mClipUri = null;

	/**
	 * Returns how many listed permissions are not granted, so 0 means all are granted.
	 */
	private int checkPermissions()
	{
		int notAccess = 0;
		for (String s : mNeedPermissionArr)
		{
			if (ContextCompat.checkSelfPermission(this.mActivity, s) !=
					PackageManager.PERMISSION_GRANTED)
			{
				notAccess++;
			}
		}
		return notAccess;
	}

	//压缩图片
	private Bitmap createThumbnail(String srcPath, int maxNum)
	{
		Bitmap bmp = null;
		Log.d(TAG, "调用压缩方法压缩图片 = " + srcPath);

		// 解析图片大小
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true; // 设置为true,不去真正解析图片，只是获取图片头部信息，包含宽高等
		bmp = BitmapFactory.decodeFile(srcPath, newOpts);//此时返回bmp为空

		// If the file can't be decoded, both are -1, the scale stays 1 and the second decode
		// returns null.
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		// 期望的宽、高
		float hh = 720f;// 设置高度
		float ww = 720f; // 设置宽度
		// 压缩比例值
		int be = 1;
		// The smaller side drives the scale. For example, 3000x4000 gives be = (int)(3000/720) =
		// 4, so the decode is about 750x1000. If either side is 720 or less, be stays 1.
		if (w > ww && h > hh)
		{
			// 等比例压缩的话，宽高取一个合适的缩放比即可，这样就不会导致某一边太长
			if (w <= h)
			{ // 从宽
				be = (int) (w / ww);
			}
			else
			{
				be = (int) (h / hh);
			}
		}
		if (be <= 0)
		{
			be = 1;
		}
		Log.d(TAG, "\u538b\u7f29\u56fe\u7247 w=" + w + " h=" + h + " scale=" + be);
		newOpts.inJustDecodeBounds = false;
		newOpts.inSampleSize = be;//be=1表示不缩放
		bmp = BitmapFactory.decodeFile(srcPath, newOpts); // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		return bmp;
	}

	/**
	 * The permission list is static. On Android 13 and later it is swapped for READ_MEDIA_IMAGES
	 * the first time the instance is made.
	 */
	public static ImagePicker getInstance()
	{
		if (ImagePicker.mInstance == null)
		{
			ImagePicker.mInstance = new ImagePicker();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mNeedPermissionArr = new String[]
						{
								Manifest.permission.READ_MEDIA_IMAGES
						};
			}
		}
		return ImagePicker.mInstance;
	}

	//跳转系统相册
	private void goPhotoAlbum()
	{
		Log.d(TAG, "goPhotoAlbum");

		// ACTION_PICK on external images; the chosen content Uri comes back in onActivityResult's
		// data.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
		photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		mActivity.startActivityForResult(photoPickerIntent, PHOTO_ALBUM);
	}

	/**
	 * The brand checks are case-sensitive substring tests on Build.BRAND, so each one matches only
	 * the exact spelling it uses.
	 */
	public static boolean isGoogle()
	{
		String brand = Build.BRAND;
		return brand.contains("google");
	}

	public static boolean isHuaWei()
	{
		String brand = Build.BRAND;
		return brand.contains("HUAWEI");
	}

	public static boolean isLenovo()
	{
		String brand = Build.BRAND;
		return brand.contains("LENOVO");
	}

	public static boolean isMotorola()
	{
		String brand = Build.BRAND;
		return brand.contains("motorola");
	}

	public static boolean isRedMi()
	{
		String brand = Build.BRAND;
		return brand.contains("Redmi");
	}

	public static boolean isSamsung()
	{
		String brand = Build.BRAND;
		return brand.contains("samsung");
	}

	public static boolean isSharp()
	{
		String brand = Build.BRAND;
		return brand.contains("DOCOMO");
	}

	public static boolean isVivo()
	{
		String brand = Build.BRAND;
		return brand.contains("vivo");
	}

	public static boolean isXiaoMi()
	{
		String brand = Build.BRAND;
		return brand.contains("Xiaomi");
	}

	public static boolean isZhongXing()
	{
		String brand = Build.BRAND;
		return brand.contains("ZTE");
	}

	//打开系统裁剪
	private void startPhotoZoom(Uri uri)
	{
		Log.i(TAG, "startPhotoZoom uri path = " + uri.getPath());

		WindowManager wm = this.mActivity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Screen size is used as both the aspect ratio and the output size, so a 1080x2340 display
		// asks for a 1080x2340 crop.
		float screenWidth = display.getWidth();
		float screenHeight = display.getHeight();

		Log.e(TAG, "init: w = " + screenWidth + ", h = " + screenHeight);

		int aspectX = (int) screenWidth;
		int aspectY = (int) screenHeight;

		File cacheDir = getCacheFilePath();
		// The crop app writes to this file Uri, and return-data is false, so the result has to be
		// read from the file, not the intent.
		mClipUri = Uri.fromFile(new File(cacheDir, mPhotoName));
		Log.i("pickImg uriClipUri=====", mClipUri.toString());

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true); // 可裁剪
		intent.putExtra("aspectX", aspectX); //宽高比例
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", aspectX); // 裁剪区的宽高
		intent.putExtra("outputY", aspectY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mClipUri);
		intent.putExtra("return-data", false);

		mActivity.startActivityForResult(intent, PHOTO_CROP);
	}

	//图片的压缩
	public void compressImage(Uri uri) throws IOException
	{
		Log.e(TAG,"compressImage" + uri.getPath());
		String storageState = Environment.getExternalStorageState();

		File outDir = null;
		Log.e(TAG,"outDir 1" + uri.getPath());
		// With storage mounted the output dir comes from getCacheFilePath; otherwise it is the
		// app's internal files dir.
		if(storageState.equals(Environment.MEDIA_MOUNTED)){
			outDir = getCacheFilePath();
			Log.e(TAG,"outDir 2 =" + outDir);
		}else{
			if(mActivity != null){
				outDir = mActivity.getFilesDir();
				Log.e(TAG,"outDir 3 =" + outDir);
			}
		}

		if(!outDir.exists()){
			Log.e(TAG,"outDir 4");
			outDir.mkdirs();
		}

		// Turns the content Uri into a file path through the DATA column, because createThumbnail
		// and ExifInterface take a path.
		String[] proj = {MediaStore.Images.Media.DATA};
		ContentResolver resolver = mActivity.getContentResolver();
		Cursor cursor = resolver.query(uri,proj,null,null,null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(proj[0]);
		String pathString = cursor.getString(columnIndex);
		cursor.close();

		Log.e(TAG, "图片路径 " + pathString);

		Bitmap mBitmap = createThumbnail(pathString, 1);

		// EXIF rotation is applied only on non-pad devices; rotateBitmap negates the angle it is
		// given.
		if(!FunctionLibrary.isPadDevice()) {
			int degree = readPictureDegree(pathString);
			if (degree > 0)
				mBitmap = rotateBitmap(degree, mBitmap);
		}

		if (mBitmap == null)
		{
			Log.e(TAG, "createThumbnail fail bitmap = null");
			return;
		}

		Log.d(TAG, "compressImage 输出图片 = " + outDir);

		// The JPEG goes to the engine's stored WritablePath, not to outDir.
		String path = Cocos2dxHelper.getStringForKey("WritablePath", "");
		File outFile = new File(path, mPhotoName);
		FileOutputStream fileOutputStream = new FileOutputStream(outFile);
		int quality = 100;
		// Pads and Google devices keep the bitmap as decoded. Other devices rotate by camera 0's
		// orientation (a 90 becomes postRotate(90) after the double negation), then center-crop
		// and scale to AdmobManager's window size.
		if (FunctionLibrary.isPadDevice() || isGoogle())
		{
			mBitmap.compress(Bitmap.CompressFormat.JPEG,quality,fileOutputStream);
		}
		else
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			int rotation = info.orientation;
			mBitmap = ThumbnailUtils.extractThumbnail(rotateBitmap(-rotation, mBitmap), AdmobManager.mWinWidth, AdmobManager.mWinHeight);
			mBitmap.compress(Bitmap.CompressFormat.JPEG,quality,fileOutputStream);
		}
		fileOutputStream.close();

		mCompressPath = outFile.getPath();
		Log.d(TAG, "compressImage outFile = " + outFile);
		// The callback is posted to the GL thread so the engine receives the path on its own
		// thread.
		mActivity.runOnGLThread(() -> FunctionLibrary.onImageSaved(mCompressPath));
	}

	//图片的压缩
	public void compressImageWithSanxing(Uri uri) throws IOException
	{
		Log.e(TAG, "isSanxing()");
		// Loads the full-size bitmap from the Uri with no downsampling, unlike createThumbnail.
		Bitmap mBitmap = MediaStore.Images.Media.getBitmap(this.mActivity.getContentResolver(), uri);

		int degree;
		if (mBitmap == null)
		{
			Log.e(TAG, "mBitmap = null");
			return;
		}

		// Here EXIF rotation applies only on pads. It reads the Uri's path, and readPictureDegree
		// returns 0 if that can't be opened.
		if(FunctionLibrary.isPadDevice())
		{
			degree = readPictureDegree(uri.getPath());
			if (degree > 0)
				mBitmap = rotateBitmap(degree, mBitmap);
		}

		File outDir = null;
		String storageState = Environment.getExternalStorageState();
		Log.e(TAG, "compressImageWithSanxing" + uri.getPath());
		if(storageState.equals(Environment.MEDIA_MOUNTED))
		{
			outDir = getCacheFilePath();
			Log.e(TAG,"outDir 2 =" + outDir);
		}else
		{
			if(mActivity != null)
			{
				outDir = mActivity.getFilesDir();
				Log.e(TAG,"outDir 3 =" + outDir);
			}
		}

		if(!outDir.exists())
		{
			Log.e(TAG,"outDir 4");
			outDir.mkdirs();
		}

		Log.d(TAG, "compressImageWithSanxing 输出图片 = " + outDir);

		String path = Cocos2dxHelper.getStringForKey("WritablePath", "");
		File outFile = new File(path, mPhotoName);
		FileOutputStream fileOutputStream = new FileOutputStream(outFile);
		int quality = 100;
		// Same split as compressImage, except Google devices aren't tested here.
		if (FunctionLibrary.isPadDevice())
		{
			mBitmap.compress(Bitmap.CompressFormat.JPEG,quality,fileOutputStream);
		}
		else
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			int rotation = info.orientation;
			mBitmap = ThumbnailUtils.extractThumbnail(rotateBitmap(-rotation, mBitmap), AdmobManager.mWinWidth, AdmobManager.mWinHeight);
			mBitmap.compress(Bitmap.CompressFormat.JPEG,quality,fileOutputStream);
		}
		fileOutputStream.close();

		mCompressPath = outFile.getPath();
		Log.d(TAG, "compressImageWithSanxing outFile = " + outFile);
		mActivity.runOnGLThread(() -> FunctionLibrary.onImageSaved(mCompressPath));
	}

	public File getCacheFilePath()
	{
		// Listed brands use the app's external cache dir; all others use the public Pictures
		// directory.
		return isHuaWei() || isSharp() || isXiaoMi() || isSamsung() || isGoogle() ? Cocos2dxHelper.getActivity().getExternalCacheDir() : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/**
	 * Builds mPhotoName inside getCacheFilePath's directory; in this class it is used only for
	 * logging.
	 */
	public String getCacheImagePath()
	{
		File cacheFilePath = getCacheFilePath();
		return cacheFilePath.getPath() + "/" + this.mPhotoName;
	}

	public void initImagePicker(Cocos2dxActivity activity)
	{
		this.mActivity = activity;

		Log.e(TAG, "device android.os.Build.MANUFACTURER = " + Build.MANUFACTURER);
		Log.e(TAG, "device Build.BRAND = " + Build.BRAND);

		// These brands skip the crop step and go straight to compression.
		if (isMotorola() || isSharp() || isSamsung() || isLenovo() || isGoogle())
		{
			this.mNeedClip = 0;
		}
		else
		{
			this.mNeedClip = 1;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult requestCode = " + requestCode);
		Log.d(TAG, "onActivityResult resultCode = " + resultCode);

		// Results other than RESULT_OK, such as a cancelled pick or crop, are ignored and the
		// engine isn't notified.
		if (requestCode == PHOTO_ALBUM && resultCode == Activity.RESULT_OK)
		{
			Log.i(TAG, "调用相册回调");
			if (data != null)
			{
				if (data.getData() == null)
				{
					Log.e(TAG, "data.getData() is null");
					return;
				}

				if (mNeedClip == 1)
				{
					Log.i(TAG, "startPhotoZoom");
					startPhotoZoom(data.getData());
				}
				else
				{
					try
					{
						Log.i(TAG, "compressImage");
						// Samsung devices always have mNeedClip 0, so they reach this branch and
						// decode through MediaStore.
						if (isSamsung())
						{
							compressImageWithSanxing(data.getData());
						}
						else
						{
							compressImage(data.getData());
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else if (requestCode == PHOTO_CROP && resultCode == Activity.RESULT_OK)
		{
			Log.i(TAG, "裁剪完成");
			Bitmap result = null;
			try
			{
				// Relies on mClipUri set by startPhotoZoom on this same instance.
				InputStream clipStream = this.mActivity.getContentResolver().openInputStream(mClipUri);
				result = BitmapFactory.decodeStream(clipStream);
				clipStream.close();

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// A null result means the crop file was unreadable; the engine gets no callback.
			if (result == null)
			{
				Log.d(TAG, "bitmap is null");
				return;
			}

			Log.e(TAG, "send clip image success to c++ " + getCacheImagePath());
			try
			{
				onClipFinish(result);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	//保存裁剪后的图片
	public void onClipFinish(Bitmap bitmap) throws IOException
	{
		// Writes to the same file as the compress methods, so the engine always receives the same
		// path.
		String path = Cocos2dxHelper.getStringForKey("WritablePath", "");
		File outFile = new File(path, mPhotoName);
		FileOutputStream fileOutputStream = new FileOutputStream(outFile);
		bitmap.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
		fileOutputStream.close();

		mCompressPath = outFile.getPath();
		Log.d(TAG, "compressImage outFile = " + outFile);
		mActivity.runOnGLThread(() -> FunctionLibrary.onImageSaved(mCompressPath));
	}

	/**
	 * Re-counts permissions instead of reading grantResults. If any is still denied, the gallery
	 * isn't opened and nothing is reported.
	 */
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (requestCode == PHOTO_PERMISSION)
		{
			Log.d(TAG, "onRequestPermissionsResult");
			int notAccess = checkPermissions();
			if (notAccess == 0)
			{
				goPhotoAlbum();
			}
		}
	}

	//旋转角度
	public int readPictureDegree(String path)
	{
		// Stays 0 for normal, unknown or mirrored orientations and when the file can't be read.
		int degree = 0;
		try
		{
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			Log.i("tag", "读取角度-" + orientation);
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return degree;
	}

	//根据旋转角度，生成旋转矩阵
	public Bitmap rotateBitmap(int angle, Bitmap bitmap)
	{
		Bitmap returnBm = bitmap;
		Matrix matrix = new Matrix();
		// Rotates by the negated angle, so readPictureDegree's 90 becomes a 90° counter-clockwise
		// turn.
		matrix.postRotate(-angle);
		try
		{
			returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		catch (OutOfMemoryError ex)
		{
		}
		if (returnBm == null)
		{
			returnBm = bitmap;
		}
		// The input is recycled only when a new bitmap was made, so callers must use the returned
		// one and drop their old reference.
		if (bitmap != returnBm)
		{
			bitmap.recycle();
		}
		return returnBm;
	}

	//启动系统相册
	public void useSystemAlbum()
	{
		Log.d(TAG, "useSystemAlbum");

		// Entry point from the game: it opens the gallery right away when all permissions are
		// granted, or else waits for onRequestPermissionsResult.
		int	notAccess = checkPermissions();
		if (notAccess == 0)
		{
			goPhotoAlbum();
		}
		else
		{
			ActivityCompat.requestPermissions(this.mActivity, mNeedPermissionArr, PHOTO_PERMISSION);
		}

	}
}
