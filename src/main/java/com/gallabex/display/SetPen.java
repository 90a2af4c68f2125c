/*
 * Lets the user choose pen settings (color, line size, line type, shape and, for text shapes, the
 * text, its size, bold, italic, underline and a stroke-only option) and hands them back to the
 * screen that started it. onCreate loads the caller's extras, or defaults, into static fields,
 * checks the matching buttons and attaches listeners. The radio-group callback, check-box
 * listener, seek bar and color picker then update those statics and restyle the preview EditText
 * as the user changes things. The finish and OK buttons read the choices back from the buttons and
 * return them as extras with RESULT_OK. A mic button starts voice input, whose text reaches the
 * EditText through onActivityResult.
 */
package com.gallabex.display;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.gallabex.R;
import com.gallabex.paintpad.utils.PaintConstants;
import com.gallabex.paintpad.view.ColorPickerDialog;

import java.util.ArrayList;

/**
 * Serves as the shared listener for all seven radio groups, and as a color-change listener, so a
 * single onCheckedChanged handles color, size, line type and shape picks.
 */
public class SetPen extends Activity implements RadioGroup.OnCheckedChangeListener, ColorPickerDialog.OnColorChangedListener {

	/**
	 * These statics keep their values after the activity finishes and are shared by every
	 * instance. mPenColorIdx is a position in mRadioBtnColor and mColor, and the last position is
	 * the palette slot.
	 */
	public static int mPenColorIdx;
	public static int mPenSizeIdx;
	public static int mLineType;
	public static int mShapeIdx;	
	public static int mPaletteColor;
	public static int mTextSizeIdx;
	public static int mTStyle;
	public static int mTType;
	public SeekBar mSeekBar;
	
	/**
	 * Maps a shape button's position to the shape number sent out as "SHAPE". mShapeIdx is a
	 * position in this array: shape 11 sits at position 5, shape 12 at position 12.
	 */
	private int[] mShapeSet = {0, 1, 2, 3, 4, 11, 10, 5, 6, 7, 8, 9, 12, 13};
	/**
	 * Parallel to mColor: the button at position i selects mColor[i], except the last, whose shown
	 * and returned color is mPaletteColor.
	 */
	private int[] mRadioBtnColor = {
			R.id.radioBtnColor01,
			R.id.radioBtnColor02,
			R.id.radioBtnColor03,
			R.id.radioBtnColor04,
			R.id.radioBtnColor05,
			R.id.radioBtnColor06,
			R.id.radioBtnColor07,
			R.id.radioBtnColor08,
			R.id.radioBtnColor09,
			R.id.radioBtnColor10,
			R.id.radioBtnColor11,
			R.id.radioBtnColor12,
			R.id.radioBtnColor13,
			R.id.radioBtnColor14,
			R.id.radioBtnColor15,
			R.id.radioBtnColor16,
			R.id.radioBtnColor17,
			R.id.radioBtnColor18,			
			R.id.palette_color
	} ;
	
	private int[] mRadioBtnSize = {
			R.id.RadioButtonLineSize01,
			R.id.RadioButtonLineSize02,
			R.id.RadioButtonLineSize03,
			R.id.RadioButtonLineSize04,
			R.id.RadioButtonLineSize05,
			R.id.RadioButtonLineSize06,
			R.id.RadioButtonLineSize07			
	} ;
	
	private int[] mRadioBtnType = {
			R.id.RadioButtonPen01,
			R.id.RadioButtonPen02,
			R.id.RadioButtonPen03,
			R.id.RadioButtonPen04,
			R.id.RadioButtonPen05,
			R.id.RadioButtonPen06,
			R.id.RadioButtonPen07			
	} ;
	
	/**
	 * Ordered to match mShapeSet, so one position gives both the button and the shape number it
	 * stands for; the ids are not in numeric order, for example Shap12 sits at position 5.
	 */
	private int[] mRadioBtnShape = {
			R.id.RadioButtonShap01,
			R.id.RadioButtonShap02,
			R.id.RadioButtonShap03,
			R.id.RadioButtonShap04,
			R.id.RadioButtonShap05,
			R.id.RadioButtonShap12,
			R.id.RadioButtonShap14,
			R.id.RadioButtonShap06,
			R.id.RadioButtonShap07,
			R.id.RadioButtonShap08,
			R.id.RadioButtonShap09,
			R.id.RadioButtonShap10,
			R.id.RadioButtonShap13,
			R.id.RadioButtonShap15,
	} ;
	
	/**
	 * Checked state of these four boxes feeds setTType for the first three and mTStyle and
	 * getTStyle for the fourth.
	 */
	private int[] mCheckBtnTType = {
			R.id.RadioButtonType01,
			R.id.RadioButtonType02,
			R.id.RadioButtonType03,
			R.id.RadioButtonType04			
	} ;
	
	/**
	 * Indexed by mTextSizeIdx, which is the seek bar's progress; progress outside 0 to 6 would run
	 * past these seven entries.
	 */
	private int[] mTSize = {PaintConstants.TEXT_SIZE.SIZE_0, PaintConstants.TEXT_SIZE.SIZE_1, PaintConstants.TEXT_SIZE.SIZE_2, PaintConstants.TEXT_SIZE.SIZE_3, PaintConstants.TEXT_SIZE.SIZE_4, PaintConstants.TEXT_SIZE.SIZE_5, PaintConstants.TEXT_SIZE.SIZE_6};
	
	private int[] mColor = {
			PaintConstants.COLOR1,
			PaintConstants.COLOR2,
			PaintConstants.COLOR3,
			PaintConstants.COLOR4,
			PaintConstants.COLOR5,
			PaintConstants.COLOR6,
			PaintConstants.COLOR7,
			PaintConstants.COLOR8,
			PaintConstants.COLOR9,
			PaintConstants.COLOR10,
			PaintConstants.COLOR11,
			PaintConstants.COLOR12,
			PaintConstants.COLOR13,
			PaintConstants.COLOR14,
			PaintConstants.COLOR15,
			PaintConstants.COLOR16,
			PaintConstants.COLOR17,
			PaintConstants.COLOR18,					
			PaintConstants.COLOR19
	} ;
	
	private RadioGroup colorRadioGroup1 = null;
	private RadioGroup colorRadioGroup2 = null;
	private RadioGroup colorRadioGroup3 = null;
	private RadioGroup penSizeRadioGroup = null;
	private RadioGroup penTypeRadioGroup = null;
	private RadioGroup shapeRadioGroup1 = null;
	private RadioGroup shapeRadioGroup2 = null;	

	private RadioButton[] radioBtnColor = new RadioButton[mRadioBtnColor.length];
	private RadioButton[] radioBtnPenSize = new RadioButton[mRadioBtnSize.length];
	private RadioButton[] radioBtnLineType = new RadioButton[mRadioBtnType.length];
	private RadioButton[] radioBtnshape = new RadioButton[mRadioBtnShape.length];
	private RadioButton[] radioBtnTType = new RadioButton[3];
	private CheckBox[] checkBtnTType = new CheckBox[4];

	private ImageView palette_checked;
	private RadioButton palette_color;
	private String mText;
	private EditText editText;
	
	/**
	 * Set while onCheckedChanged runs, so the setChecked calls it makes, which fire the group
	 * listener again, return at once instead of recursing.
	 */
	private boolean isChange = false;
	
	private RelativeLayout textSelectLayout1;
		
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Common.setLandOrPort(this);
		
		setContentView(R.layout.set_pen);
		
		// These lookups need setContentView to have run first; each array holds the views in the
		// same order as its id array.
		for( int i = 0; i < mRadioBtnColor.length; i++ ){
			radioBtnColor[i] = (RadioButton) this.findViewById(mRadioBtnColor[i]);	
		}
		
		for( int i = 0; i < mRadioBtnSize.length; i++ ){
			radioBtnPenSize[i] = (RadioButton) this.findViewById(mRadioBtnSize[i]);	
		}
		
		for( int i = 0; i < mRadioBtnType.length; i++ ){
			radioBtnLineType[i] = (RadioButton) this.findViewById(mRadioBtnType[i]);	
		}
		
		for( int i = 0; i < mRadioBtnShape.length; i++ ){
			radioBtnshape[i] = (RadioButton) this.findViewById(mRadioBtnShape[i]);	
		}
		
		palette_checked = (ImageView) this.findViewById(R.id.palette_color_checked);
		palette_color = radioBtnColor[mRadioBtnColor.length - 1];
			
		// Values from the caller are positions (COLOR, PEN_SIZE, LINE_TYPE, TSIZE), except SHAPE,
		// which is a shape number turned back into a position below.
		Bundle bundle = getIntent().getExtras();
		
		if( bundle != null){
			mPenColorIdx = bundle.getInt("COLOR");			
			mPenSizeIdx = bundle.getInt("PEN_SIZE");			
			mLineType = bundle.getInt("LINE_TYPE");			
			int shape = bundle.getInt("SHAPE");
			
			// There is no break, but mShapeSet holds no duplicates, so at most one position
			// matches: SHAPE 11 gives mShapeIdx 5. With no match, mShapeIdx keeps whatever static
			// value it already had.
			for( int i = 0; i < mShapeSet.length; i++ ){
				if( shape == mShapeSet[i] ){
					mShapeIdx = i;
				}
			}
			
			mPaletteColor = bundle.getInt("PALETTE");
			mTextSizeIdx = bundle.getInt("TSIZE");
			mText = bundle.getString("TEXT");
			mTType = bundle.getInt("TTYPE");
			mTStyle = bundle.getInt("TSTYLE");
		} else{
			mPenColorIdx = 0;
			mPenSizeIdx = 0;
			mLineType = 0;					
			mShapeIdx = 0;
			// The default palette color equals the last mColor entry, so the palette slot starts
			// out showing that color.
			mPaletteColor = PaintConstants.COLOR19;
			mTextSizeIdx = 3;
			mText = "";
			mTType = 0;
			mTStyle = 2;
		}
		
		// Listeners are attached before clearTextView runs, so its setChecked calls also reach
		// setTType. The fourth box only keeps mTStyle in step; getTStyle reads the box.
		for( int i = 0; i < checkBtnTType.length; i++ ){
			checkBtnTType[i] = (CheckBox) this.findViewById(mCheckBtnTType[i]);
			checkBtnTType[i].setOnCheckedChangeListener(checkListener);
		}
		
		SeekBar textSizeBar = (SeekBar) findViewById(R.id.text_size);
		// Set before the listener is attached, so this first change does not touch mTextSizeIdx or
		// the EditText.
		textSizeBar.setProgress(3);
		textSizeBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		
		textSelectLayout1 = (RelativeLayout) findViewById(R.id.textSelectLayout1);
		
		editText = (EditText) findViewById(R.id.input_text);
		
		editText.setText(mText);
		
		ImageButton btnMic = (ImageButton) this.findViewById(R.id.text_mic);
		btnMic.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(Common.isFastClick()){
					return;
				}
				
				// Request code 21 is the one onActivityResult matches to put the recognised text
				// into editText.
				Common.voiceInput(SetPen.this, 21);
			}					
		});
		
		// These run before the group listeners are attached, so onCheckedChanged does not fire for
		// them. An index from the extras outside its array's range throws here.
		radioBtnColor[mPenColorIdx].setChecked(true);
		radioBtnPenSize[mPenSizeIdx].setChecked(true);
		radioBtnLineType[mLineType].setChecked(true);
		radioBtnshape[mShapeIdx].setChecked(true);
		radioBtnColor[mRadioBtnColor.length - 1].setBackgroundColor(mPaletteColor);
				
		// The overlay image marks the palette slot as selected, since that button shows a color
		// rather than a check mark.
		if( mPenColorIdx == mRadioBtnColor.length - 1){
			palette_checked.setVisibility(View.VISIBLE);
		} else {
			palette_checked.setVisibility(View.INVISIBLE);
		}
		
		Button btnHelp = (Button) this.findViewById(R.id.button_help);
		btnHelp.setOnClickListener(mOnClickListener);
		
		colorRadioGroup1 = (RadioGroup) findViewById(R.id.radioGroupColor1);
		colorRadioGroup1.setOnCheckedChangeListener(this);
		
		colorRadioGroup2 = (RadioGroup) findViewById(R.id.radioGroupColor2);
		colorRadioGroup2.setOnCheckedChangeListener(this);
		
		colorRadioGroup3 = (RadioGroup) findViewById(R.id.radioGroupColor3);
		colorRadioGroup3.setOnCheckedChangeListener(this);
		
		
		penSizeRadioGroup = (RadioGroup) findViewById(R.id.radioGroupLineSize);
		penSizeRadioGroup.setOnCheckedChangeListener(this);
		
		penTypeRadioGroup = (RadioGroup) findViewById(R.id.radioGroupLineType);
		penTypeRadioGroup.setOnCheckedChangeListener(this);	
		
		shapeRadioGroup1 = (RadioGroup) findViewById(R.id.radioGroupshape1);
		shapeRadioGroup1.setOnCheckedChangeListener(this);
		
		shapeRadioGroup2 = (RadioGroup) findViewById(R.id.radioGroupshape2);
		shapeRadioGroup2.setOnCheckedChangeListener(this);

		Button btnFinish = (Button) this.findViewById(R.id.button_finish);
		btnFinish.setOnClickListener(mOnClickListener);
		
		Button btnReturn = (Button) this.findViewById(R.id.button_OK);
		btnReturn.setOnClickListener(mOnClickListener);
		
		final ColorPickerDialog colorPickerDialog;
		// Built once, with the palette color as it was at creation; a confirmed pick comes back
		// through mListener.
		colorPickerDialog = new ColorPickerDialog( this, mListener, mPaletteColor );
		ImageView palette = (ImageView) this.findViewById(R.id.palette_icon);
		palette.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(Common.isFastClick()){
					return;
				}
				
				colorPickerDialog.show();
			}					
		});
		
		// Runs after the listener is attached, so a value other than the current progress goes
		// through onProgressChanged and sizes the EditText from mTSize.
		textSizeBar.setProgress(mTextSizeIdx);
		
		// Shows or hides the text options for the starting shape and brings the check boxes and
		// typeface into line with mTType and mTStyle.
		clearTextView(mShapeIdx);	
		
		// The palette slot has no fixed color, so its text color comes from mPaletteColor; any
		// other slot uses mColor at the same position.
		if( mPenColorIdx == mColor.length - 1 ){
			editText.setTextColor(mPaletteColor);
		} else {
			editText.setTextColor(mColor[mPenColorIdx]);
		}
	}
	
	/**
	 * Picks the paint style for the chosen shape number: outline shapes get STROKE, shapes 6 to 9
	 * get FILL_AND_STROKE, and text shapes follow the fourth box. A shape number that matches no
	 * case falls back to STROKE.
	 */
	public int getTStyle(){
		int style = PaintConstants.PAINT_STYLE.STROKE;
		switch( mShapeSet[mShapeIdx] ){
		  case 0:
		  case 1:
	      case 2:
	      case 3:
	      case 4:
	      case 5:
	      case 10:
	      case 13:
	        style = PaintConstants.PAINT_STYLE.STROKE;
		    break;
		  case 6:
		  case 7:
		  case 8:
		  case 9:
		    style = PaintConstants.PAINT_STYLE.FILL_AND_STROKE;
		    break;
		  case PaintConstants.SHAPE.TEXT:
		  case PaintConstants.SHAPE.TEXTONPATH:
			if(checkBtnTType[3].isChecked()){
			  style = PaintConstants.PAINT_STYLE.STROKE;
			} else {
			  style = PaintConstants.PAINT_STYLE.FILL_AND_STROKE;
			}
		}
		return style;
	}
	
	// bit 1: bold, bit 2: italic, bit 4: underline
	public int getTType(){
		if(checkBtnTType[2].isChecked()){
			mTType |= PaintConstants.FONT_TYPE.UNDERLINE;
		} else {
		    mTType &= ~PaintConstants.FONT_TYPE.UNDERLINE;
		}
		
		if(checkBtnTType[1].isChecked()){
			mTType |= PaintConstants.FONT_TYPE.ITALIC;
		} else {
		    mTType &= ~3;
		}
		
		if(checkBtnTType[0].isChecked()){
			mTType |= PaintConstants.FONT_TYPE.BOLD;
		} else {
		    mTType &= ~PaintConstants.FONT_TYPE.BOLD;
		}		
		return mTType;
	}
	
	/**
	 * For the two text shapes, shows the text options and loads the boxes from mTType and mTStyle.
	 * For any other shape, hides them, clears every box and resets mTStyle to 2.
	 */
	protected void clearTextView(int shapeIdx) {
        if( (mShapeSet[shapeIdx] == PaintConstants.SHAPE.TEXT) || (mShapeSet[shapeIdx] == PaintConstants.SHAPE.TEXTONPATH) ){
        	textSelectLayout1.setVisibility(View.VISIBLE);
        	checkBtnTType[0].setChecked((mTType & PaintConstants.FONT_TYPE.BOLD) == PaintConstants.FONT_TYPE.BOLD);
        	checkBtnTType[1].setChecked((mTType & PaintConstants.FONT_TYPE.ITALIC) == PaintConstants.FONT_TYPE.ITALIC);
        	
        	// setChecked only notifies the listener when the state changes, so a box already in
        	// the target state would skip setTType. These explicit calls make sure the typeface
        	// matches either way.
        	setTType(1, (mTType & PaintConstants.FONT_TYPE.BOLD) == PaintConstants.FONT_TYPE.BOLD);
			setTType(2, (mTType & PaintConstants.FONT_TYPE.ITALIC) == PaintConstants.FONT_TYPE.ITALIC);
			
        	checkBtnTType[3].setChecked(mTStyle == 0);
        	checkBtnTType[2].setChecked((mTType & PaintConstants.FONT_TYPE.UNDERLINE) == PaintConstants.FONT_TYPE.UNDERLINE);
        	setTType(3, (mTType & PaintConstants.FONT_TYPE.UNDERLINE) == PaintConstants.FONT_TYPE.UNDERLINE);
        	
        	// The gravity previews the TALIGN the click listener sends back: centered for TEXT,
        	// left-aligned for TEXTONPATH.
        	if(mShapeSet[shapeIdx] == PaintConstants.SHAPE.TEXT){
        		editText.setGravity(Gravity.CENTER);
        	}
        	
        	if(mShapeSet[shapeIdx] == PaintConstants.SHAPE.TEXTONPATH){
        		editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        	}
        } else {
        	textSelectLayout1.setVisibility(View.INVISIBLE);

			checkBtnTType[0].setChecked(false);
			checkBtnTType[1].setChecked(false);
			checkBtnTType[2].setChecked(false);
			checkBtnTType[3].setChecked(false);
			
			setTType(1, false);
			setTType(2, false);
			setTType(3, false);
			
			mTStyle = 2;
        }
	}
	
	/**
	 * Handles one style bit: id 1 is bold, 2 italic and 3 underline. Bold and italic read the
	 * other bit to choose among NORMAL, BOLD, ITALIC and BOLD_ITALIC, so checking bold while
	 * italic is set gives BOLD_ITALIC.
	 */
	public void setTType(int id, boolean isChecked){
		switch( id ){
		   case 1:
			if((mTType & PaintConstants.FONT_TYPE.ITALIC) == PaintConstants.FONT_TYPE.ITALIC){
				if(isChecked){
					mTType |= PaintConstants.FONT_TYPE.BOLD;
					editText.setTypeface(null, Typeface.BOLD_ITALIC);
				} else {
					mTType &= 0xe;
					editText.setTypeface(null, Typeface.ITALIC);
				}
			} else {
				if(isChecked){
					mTType |= PaintConstants.FONT_TYPE.BOLD;
					editText.setTypeface(null, Typeface.BOLD);
				} else {
					mTType &= 0xe;
					editText.setTypeface(null, Typeface.NORMAL);
				}
			}
			break;
		  case 2:
			if((mTType & PaintConstants.FONT_TYPE.BOLD) == PaintConstants.FONT_TYPE.BOLD){
				if(isChecked){
					mTType |= PaintConstants.FONT_TYPE.ITALIC;
					editText.setTypeface(null, Typeface.BOLD_ITALIC);
				} else {
					mTType &= 0xd;
					editText.setTypeface(null, Typeface.BOLD);
				}
			} else {
				if(isChecked){
					mTType |= PaintConstants.FONT_TYPE.ITALIC;
					editText.setTypeface(null, Typeface.ITALIC);
				} else {
					mTType &= 0xd;
					editText.setTypeface(null, Typeface.NORMAL);
				}
			}
			break;
		  case 3:
			  // Underline is a Paint flag, not a Typeface style, so it is added or removed on the
			  // EditText's own paint, and the other flags are kept.
			  int flags = editText.getPaint().getFlags();
			  if(isChecked){
					mTType |= PaintConstants.FONT_TYPE.UNDERLINE;
					editText.getPaint().setFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
				} else {
					mTType &= 0xb;
					editText.getPaint().setFlags(flags&(~Paint.UNDERLINE_TEXT_FLAG));
				}
			   // Setting the same text again makes the view lay out and draw its text anew, so the
			   // changed paint flag shows.
			   editText.setText(editText.getText());
			   break;
		}
	}
	
	/**
	 * Routes each check box by its view id: the first three go to setTType with ids 1 to 3.
	 */
	public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch(buttonView.getId()){
			case R.id.RadioButtonType01:
				setTType(1, isChecked);
				break;
			case R.id.RadioButtonType02:
				setTType(2, isChecked);
				break;
			case R.id.RadioButtonType03:
				setTType(3, isChecked);
				break;
			// The fourth box is kept in mTStyle, which clearTextView reads for the next text shape.
			case R.id.RadioButtonType04:
				// Checked maps to 0, which getTStyle reads as stroke-only text; unchecked maps to
				// 2, the same value clearTextView resets to.
				mTStyle = isChecked ? 0 : 2;
				break;
			}		
		}
	};
	
	public SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			switch( seekBar.getId() ){
			   case R.id.text_size:
				// The progress is used directly as an index into mTSize.
				mTextSizeIdx = progress;
				editText.setTextSize(mTSize[mTextSizeIdx]);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}		
	};
	
	public View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// A click that Common.isFastClick reports as too quick after the last is ignored, so a
			// double tap does not open Help twice or finish twice.
			if(Common.isFastClick()){
				return;
			}
			
			switch( v.getId() ){
			  case R.id.button_help:
				Intent intentHelp = new Intent(SetPen.this, Help.class);
				// The list holds alternating tag and resource entries: tag 0 with the help string,
				// then tag 1 with the help drawable.
				ArrayList<Integer> list = new ArrayList<Integer>();
				list.add(0);
				list.add(R.string.set_pen_help);
				list.add(1);
				list.add(R.drawable.help_setpen_1);
				intentHelp.putIntegerArrayListExtra("HELP_DATA", list);
				startActivityForResult(intentHelp, Constant.HELP);
				break;
			  default:
				  // Reuses the launching intent, so any extras it carried that are not overwritten
				  // here also go back to the caller.
				  Intent intent = getIntent();
				  // COLOR is a slot position, not a color value; when it is the palette slot, the
				  // caller needs PALETTE for the actual color.
				  intent.putExtra("COLOR", getColor());
				  intent.putExtra("PEN_SIZE", getPenSize());
				  intent.putExtra("LINE_TYPE", getLineType());
				  intent.putExtra("TSIZE", mTextSizeIdx);
				  int mShapeNo = mShapeSet[mShapeIdx];
				  intent.putExtra("SHAPE", mShapeNo);
				  // TEXT and TALIGN carry real values only for the two text shapes; for other
				  // shapes TEXT is sent as an empty string and TALIGN is left as received.
				  if((mShapeNo == PaintConstants.SHAPE.TEXT) || (mShapeNo == PaintConstants.SHAPE.TEXTONPATH)){
					  intent.putExtra("TEXT", editText.getText().toString());
					  if(mShapeNo == PaintConstants.SHAPE.TEXT){
						  intent.putExtra("TALIGN", PaintConstants.ALIGN.CENTER);
					  } else {
						  intent.putExtra("TALIGN", PaintConstants.ALIGN.LEFT);
					  }
				  } else {
					  intent.putExtra("TEXT", "");
				  }
				  intent.putExtra("PALETTE", mPaletteColor);
				  // Both getters are read at send time, so TTYPE and TSTYLE reflect the boxes as
				  // they are when the button is pressed.
				  intent.putExtra("TTYPE", getTType());
				  intent.putExtra("TSTYLE", getTStyle());
				  setResult(RESULT_OK, intent);
				  finish();
				  break;
			}		
		}		
	};
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if( isChange == true )
			return;
		
		isChange = true;
		
		switch( group.getId() ){
		  case R.id.radioGroupColor1:
		  case R.id.radioGroupColor2:
		  case R.id.radioGroupColor3:
			// The color buttons span three RadioGroups, and a group only unchecks its own buttons,
			// so the old pick is cleared by hand before the new one is found.
			radioBtnColor[mPenColorIdx].setChecked(false);
			for( int i = 0; i < mRadioBtnColor.length; i++ ){
				if( checkedId == mRadioBtnColor[i] ){
					mPenColorIdx = i;
					radioBtnColor[mPenColorIdx].setChecked(true);
					// Picking the palette slot shows the overlay mark and uses mPaletteColor for
					// the preview text; any other slot hides the mark.
					if( i == mRadioBtnColor.length - 1){  
						palette_checked.setVisibility(View.VISIBLE);
						editText.setTextColor(mPaletteColor);
					}else { 
						palette_checked.setVisibility(View.INVISIBLE); 
						editText.setTextColor(mColor[mPenColorIdx]);
					}				
					break;
				}
			} 
			break;
		 // Line size and line type each sit in one group, which unchecks the old button by itself,
		 // so only the position is stored.
		 case R.id.radioGroupLineSize:
			for( int i = 0; i < mRadioBtnSize.length; i++ ){
				if( checkedId == mRadioBtnSize[i] ){
					mPenSizeIdx = i;
					break;
				}
			}
			break;
		 case R.id.radioGroupLineType:
			for( int i = 0; i < mRadioBtnType.length; i++ ){
				if( checkedId == mRadioBtnType[i] ){
					mLineType = i;
					break;
				}
			}
			break;
		 case R.id.radioGroupshape1:
		 case R.id.radioGroupshape2:
			 // Shapes span two groups, so the old button is cleared by hand here too.
			 // clearTextView then shows or hides the text options for the new shape.
			 radioBtnshape[mShapeIdx].setChecked(false);
			 for( int i = 0; i < mRadioBtnShape.length; i++ ){
				 if( checkedId == mRadioBtnShape[i] ){
					 mShapeIdx = i;
					 radioBtnshape[mShapeIdx].setChecked(true);
					 clearTextView(mShapeIdx);
					 break;
				 }
			 }
			 break;	
		}	
		isChange = false;		
	}
	
	/**
	 * Returns the position of the first checked color button and stores it, or -1 if none is
	 * checked; the two getters below follow the same pattern.
	 */
	public int getColor(){
		for( int i = 0; i < radioBtnColor.length; i++ ){
			if( radioBtnColor[i].isChecked() ){
				mPenColorIdx = i;
				return mPenColorIdx;
			}
		}
		return -1;		
	}
	
	public int getPenSize(){
		for( int i = 0; i < radioBtnPenSize.length; i++ ){
			if( radioBtnPenSize[i].isChecked() ){
				mPenSizeIdx = i;
				return mPenSizeIdx;
			}
		}
		return -1;	
	}
	
	public int getLineType(){
		for( int i = 0; i < radioBtnLineType.length; i++ ){
			if( radioBtnLineType[i].isChecked() ){
				mLineType = i;
				return mLineType;
			}
		}
		return -1;	
	}

	@Override
	public void colorChanged(int color, boolean isOk) {
		if(isOk){
			mPaletteColor = color;
			palette_color.setBackgroundColor(color);
			editText.setTextColor(mPaletteColor);
		}
	}
	
	/**
	 * The listener the color picker reports to: on confirmation it stores and shows the new color,
	 * then selects the palette slot.
	 */
	ColorPickerDialog.OnColorChangedListener mListener = new ColorPickerDialog.OnColorChangedListener(){
		@Override
		public void colorChanged( int color, boolean isOk ){
			if(isOk){
				mPaletteColor = color;
				radioBtnColor[mRadioBtnColor.length - 1].setBackgroundColor(mPaletteColor);
				// Calls onCheckedChanged directly as if the palette button had been checked in the
				// third color group. That uncheck-and-select path sets mPenColorIdx, shows the
				// palette mark and recolors the text.
				onCheckedChanged(colorRadioGroup3, R.id.palette_color);
			}
		}
	};	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == Constant.HELP) {
			Common.stopSpeech(getApplicationContext());
		} else {
			Bundle extras = (intent != null) ? intent.getExtras() : null;  
			if (extras != null) {
				String ret = "";
				
				// When Common.iFlytec reports a value other than 2, the text is read with key 0;
				// otherwise the request code itself is passed.
				if(Common.iFlytec(this)!=2){
					ret = Common.getText(intent, 0);
				} else {
					ret = Common.getText(intent, requestCode);
				}
				
				switch (requestCode) {
					// Only request 21, the mic button's request, puts the recognised text into the
					// edit field through Common.editText.
					case 21:
						Common.editText(editText, ret);
						break;
				}
			}
		}	
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
