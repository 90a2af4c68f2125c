/*
 * Holds one block of rich-text note content, either text or a photo path with its bitmap, and
 * passes it between components as a Parcelable.
 */
package com.gallabex.xrichtext;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class EditData implements Parcelable {
	
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PHOTO = 1;
	public static final int TYPE_PIC = 2;
	
	public int dataType = TYPE_TEXT;
	public String imagePath = "";
	public String inputStr = "";
	public Bitmap bitmap = null;
	
	public EditData(){}
	
	public EditData(int nDataType, String strInputStr, String strImagePath, Bitmap bmp){
		dataType = nDataType;
		inputStr = strInputStr;
		imagePath = strImagePath;
		bitmap = bmp;
	}
	
	/**
	 * Only photo blocks recycle their bitmap, and never one already recycled.
	 */
	public void releaseBmp () {
		if ((dataType == TYPE_PHOTO) && (bitmap != null) && !bitmap.isRecycled()){
			 bitmap.recycle();
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The bitmap is not written, so a copy read back through CREATOR has a null bitmap; the
		// read order below must match this write order.
		dest.writeInt(dataType);
		dest.writeString(inputStr);
		dest.writeString(imagePath);
	}
		
	public static final Creator<EditData> CREATOR = new Creator<EditData>() {
		@Override
		public EditData createFromParcel(Parcel source) {
			return new EditData(source);
		}
		
		@Override
		public EditData[] newArray(int size) {
			return new EditData[size];
		}
	};
	
	EditData(Parcel in){
		dataType = in.readInt();
		inputStr = in.readString();
		imagePath = in.readString();
	}
}
