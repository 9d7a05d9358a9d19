package com.miletor.utils;

import android.graphics.Bitmap;

public class ImageUtils {

	/**
	 * The bitmap stretched to width x height (see Utils.getResizeImage).
	 */
	public static Bitmap getResizeImage(Bitmap bitmap, int width, int height) {
		return Utils.getResizeImage(bitmap, width, height);
	}
}
