// Stand-in for the system's MediaStore.Images.Media.getBitmap under Robolectric, whose own shadow
// returns a fixed bitmap: this one decodes the image that the resolver opens for the URI.
package org.cocos2dx.cpp.stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia
{
	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException
	{
		try (InputStream input = cr.openInputStream(url))
		{
			return BitmapFactory.decodeStream(input);
		}
	}
}
