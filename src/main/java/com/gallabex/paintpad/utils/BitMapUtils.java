package com.gallabex.paintpad.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitMapUtils {

	private BitMapUtils() {}

	/**
	 * A mutable copy of src that stays valid after src is recycled.
	 */
	public static Bitmap duplicateBitmap(Bitmap src) {
		return src.copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * A mutable width x height bitmap with src drawn at its top left; blank when src is null.
	 */
	public static Bitmap duplicateBitmap(Bitmap src, int width, int height) {
		Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (src != null) {
			new Canvas(dest).drawBitmap(src, 0, 0, null);
		}
		return dest;
	}

	/**
	 * Writes bmp as a PNG to path. Returns whether it was written.
	 */
	public static boolean saveToSdCard(String path, Bitmap bmp) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the data is already written or the write has failed
				}
			}
		}
	}
}
