package com.gallabex.xrichtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of an image block: an ImageView that also keeps the Bitmap it shows and the
 * absolute path of its file, which buildEditData hands on to EditData. It only keeps them;
 * EditData.releaseBmp recycles the bitmap.
 */
public class DataImageView extends ImageView {

	private String absolutePath;
	private Bitmap bitmap;

	public DataImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
