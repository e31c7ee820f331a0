package com.evsavo.project.utils.bitmap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片工具类
 */
public class BitmapUtils {

	/**
	 * Scales both sides by scale, e.g. 0.5f halves them; the result is a new bitmap.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// Filtering smooths the scaled pixels; the source bitmap is left as it is.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Returns the picture turned clockwise by angle degrees.
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// The result is the turned picture's bounding box; e.g. 90 degrees makes 400x300 into
		// 300x400.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Writes the bitmap as a PNG to path, making missing folders; false when it cannot.
	 */
	public static boolean saveImage(Bitmap bitmap, String path) {
		if (bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		File dir = new File(path).getParentFile();
		// A failed mkdirs returns false before any file is opened.
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			return false;
		}
		try {
			// A path that cannot be opened throws FileNotFoundException, an IOException, and gives
			// false.
			return write(bitmap, Bitmap.CompressFormat.PNG, new FileOutputStream(path));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Puts the picture into the phone's gallery (MediaStore images) as a JPEG; false when it
	 * cannot.
	 */
	public static boolean saveImageToGallery2(Context context, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// The time in ms keeps names apart between saves.
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "BBQ_" + System.currentTimeMillis() + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try {
			// insert or openOutputStream can give null; either way the result is false.
			return uri != null && write(bitmap, Bitmap.CompressFormat.JPEG, resolver.openOutputStream(uri));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean write(Bitmap bitmap, Bitmap.CompressFormat format, OutputStream stream) throws IOException {
		// Closes the stream even when compress fails; a null resource is allowed and not closed.
		try (OutputStream out = stream) {
			// Quality 100; PNG, being lossless, ignores it.
			return out != null && bitmap.compress(format, 100, out);
		}
	}

	/**
	 * Decodes a drawable resource; null when it is not a picture.
	 */
	public static Bitmap loadBitmapRes(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Scales the bitmap to newWidth x newHeight; with no size yet (0) it is returned as it is.
	 */
	public static Bitmap zoomImage(Bitmap bitmap, int newWidth, int newHeight) {
		// PhotoView tells a copy from the original by identity, so an unchanged bitmap is returned
		// as the same object.
		if (bitmap == null || newWidth <= 0 || newHeight <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
