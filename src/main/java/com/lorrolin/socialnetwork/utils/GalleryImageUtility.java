package com.lorrolin.socialnetwork.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;

public class GalleryImageUtility {

	/**
	 * Returns the MINI_KIND thumbnail turned by imageOrientation degrees, or null if none exists.
	 * A rotated copy replaces the source, which is then recycled.
	 */
	public static Bitmap getThumbnailBitmap(Context context, long imageId, int imageOrientation) {
		ContentResolver cr = context.getContentResolver();

		// getting thumb bitmap starts over here from android device
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
				cr, imageId,MediaStore.Images.Thumbnails.MINI_KIND, null);
		if (bitmap == null)
			return null;

		// making orientation correct starts over here
		Bitmap result = rotateImage(bitmap, imageOrientation);
		// No rotation: the source is returned and must not be recycled.
		if (result == null)
			return bitmap;
		if (result == bitmap)
			return bitmap;

		bitmap.recycle();
		return result;
	}


	// returns null when no rotation is needed
	private static Bitmap rotateImage(Bitmap b, int degrees) {
		Matrix matrix = new Matrix();
		if (degrees == 90) {
			matrix.postRotate(90);
		} else if (degrees == 180) {
			matrix.postRotate(180);
		} else if (degrees == 270) {
			matrix.postRotate(270);
		}
		if (degrees == 0) {
			return null;
		} else {
			return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);  // creating fresh copy of tmp bitmap, so old one has to be recycled
		}
	}
}
