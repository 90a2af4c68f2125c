/*
 * Shows a help page built from the HELP_DATA Integer list in the launching intent, which must be
 * present. onCreate walks the list as marker and id pairs. It sends string ids in turn to up to
 * five text views through setString, and drawable ids to up to five image views through setImage.
 * The return button sets RESULT_OK, stops speech and finishes.
 */
package com.gallabex.display;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallabex.R;

import java.util.ArrayList;

public class Help extends Activity {

	private static final int NONE = 0;

	private int strId0 = 0;
	private int strId1 = 0;
	private int strId2 = 0;
	private int strId3 = 0;
	private int strId4 = 0;
	private int imgId0 = 0;
	private int imgId1 = 0;
	private int imgId2 = 0;
	private int imgId3 = 0;
	private int imgId4 = 0;

	private int mode = NONE;
	private int mWidth;
	
    @Override
    public Resources getResources() {
        Resources resource = super.getResources();
        Configuration conf = new Configuration();
        conf.setToDefaults();
        DisplayMetrics dm = resource.getDisplayMetrics();
        resource.updateConfiguration(conf, dm);
        return resource;
    }

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Common.setLandOrPort(this);
		
		setContentView(R.layout.help);

		TextView txt0 = (TextView) findViewById(R.id.txt_help);
		TextView txt1 = (TextView) findViewById(R.id.txt_help1);
		TextView txt2 = (TextView) findViewById(R.id.txt_help2);
		TextView txt3 = (TextView) findViewById(R.id.txt_help3);
		TextView txt4 = (TextView) findViewById(R.id.txt_help4);

		ImageView img0 = (ImageView) findViewById(R.id.img0);
		ImageView img1 = (ImageView) findViewById(R.id.img1);
		ImageView img2 = (ImageView) findViewById(R.id.img2);
		ImageView img3 = (ImageView) findViewById(R.id.img3);
		ImageView img4 = (ImageView) findViewById(R.id.img4);

		// Images are laid out 300 dp wide, in pixels, and setImage derives their heights from this
		// width.
		mWidth = Common.dip2px(300);
		
		Intent intent = this.getIntent();
		ArrayList<Integer> text = intent
				.getIntegerArrayListExtra(Constant.HELP_DATA);
		int strSeq = 0;
		int imgSeq = 0;
		// For AddMenu's list of 0, text id, 1, image id: i=0 is a text marker, so i jumps to 1 and
		// the text goes to txt0. Then i=2 is an image marker, so the drawable at i=3 goes to img0.
		// Other marker values are skipped one entry at a time.
		for (int i = 0; i < text.size(); i++) {
			if (text.get(i) == 0) {
				if (strSeq == 0) {
					strId1 = text.get(++i);
					setString(txt0, strId1);
				} else if (strSeq == 1) {
					strId2 = text.get(++i);
					setString(txt1, strId2);
				} else if (strSeq == 2) {
					strId3 = text.get(++i);
					setString(txt2, strId3);
				} else if (strSeq == 3) {
					strId4 = text.get(++i);
					setString(txt3, strId4);
				} else if (strSeq == 4) {
					strId4 = text.get(++i);
					setString(txt4, strId4);
				}
				strSeq++;
			} else if (text.get(i) == 1) {
				if (imgSeq == 0) {
					// Only the first image slot accepts -1, as a placeholder that leaves img0
					// untouched while still using up that slot.
					if (text.get(++i) != -1) {
					    imgId0 = text.get(i);
					    setImage(img0, imgId0);
					}
				} else if (imgSeq == 1) {
					imgId1 = text.get(++i);
					setImage(img1, imgId1);
				} else if (imgSeq == 2) {
					imgId2 = text.get(++i);
					setImage(img2, imgId2);
				} else if (imgSeq == 3) {
					imgId3 = text.get(++i);
					setImage(img3, imgId3);
				} else if (imgSeq == 4) {
					imgId4 = text.get(++i);
					setImage(img4, imgId4);
				}
				imgSeq++;
			}
		}

		Button btn;

		// Return button setting
		btn = (Button) findViewById(R.id.button_return);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, null);
				Common.stopSpeech(getApplicationContext());
				finish();
			}
		});

		return;
	}

	protected void setImage(ImageView imageview, int id) {
		// Negative ids are ignored. The height keeps the image's aspect ratio against the width
		// less 8 dp. With mWidth at 600 px, 8 dp at 16 px and a 400 by 200 image, (600-16)*200/400
		// gives 292 px. Multiplying before dividing keeps integer precision.
		if (id >= 0) {
			Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), id);
			int height = (mWidth - Common.dip2px(8)) * bmp.getHeight() / bmp.getWidth();
			LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(mWidth, height);
			imageview.setLayoutParams(lP);
			imageview.setImageBitmap(bmp);
			imageview.setVisibility(View.VISIBLE);
		}
	}

	protected void setString(TextView textView, int id) {
		// Negative ids are skipped. Other ids are parsed as HTML, so markup in the string resource
		// shows as formatting.
		if (id >= 0) {
			textView.setText(Html.fromHtml(getString(id)));
			textView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
