/*
 * Provides a vertical note editor whose children are RelativeLayout blocks, each a text block
 * (edit_text with a mic button) or an image block (edit_imageView with a close button).
 * lastFocusEdit, updated by the focus listener and by the methods that add or merge text, marks
 * where insertImage splits text and places a picture. buildEditData turns the blocks into EditData
 * in screen order; showContentData rebuilds them from a cursor. Several edits switch the
 * LayoutTransition off around an add or remove so the change appears at once.
 */
package com.gallabex.xrichtext;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.InputHandDraw;

import java.util.ArrayList;
import java.util.List;

public class RichTextEdit extends LinearLayout {
	private static final int EDIT_PADDING = 10;
	private static final int EDIT_FIRST_PADDING_TOP = 10;
	/**
	 * Pixel size from the last onSizeChanged; zero until the first layout. Image blocks are scaled
	 * from mWidth.
	 */
	public int mHeight;
	public int mWidth;
	private LayoutInflater inflater;
	private OnKeyListener keyListener;
	private OnClickListener btnListener;
	private OnClickListener imgListener;
	private OnFocusChangeListener focusListener;
	/**
	 * Text block that receives inserted images; updated on focus gain and whenever a text block is
	 * added or merged.
	 */
	public EditText lastFocusEdit;
	private LayoutTransition mTransitioner;
	private int viewTagIndex = 1;
	private int editNormalPadding = 0;
	/**
	 * Child index of the image block most recently removed, read by mergeEditText to find its
	 * neighbours.
	 */
	private int disappearingImageIndex = 0;
	private int rtTextLineSpace = 8;
	private LinearLayout allLayout;
	private Context context;

	/**
	 * Must be set before a close button is tapped, since the dialog and its strings come from it.
	 */
	public Activity activity = null;
	/**
	 * The close button last tapped, kept so the dialog's positive button knows which image block
	 * to remove.
	 */
	protected View mView = null;
	
	public RichTextEdit(Context context) {
		this(context, null);
	}

	public RichTextEdit(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RichTextEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		
		TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.RichTextEditor);
		rtTextLineSpace = ta.getDimensionPixelSize(R.styleable.RichTextEditor_rt_editor_text_line_space, 8);
		ta.recycle();
		
		init();
	}
	
	private void init(){ 
		inflater = LayoutInflater.from(context);
		allLayout = this;
		allLayout.setOrientation(LinearLayout.VERTICAL);
		allLayout.setBackgroundColor(Color.WHITE);
		allLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
 		setupLayoutTransitions();
		keyListener = new OnKeyListener(){ 

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Backspace is acted on only at key-down; returning false lets the EditText
					// still handle the key itself.
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						EditText edit = (EditText) v;
						onBackspacePress(edit);
					}
					return false;
				}
		};

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (Common.isFastClick()) {// 防止快速重复点击
					return;
				}
				switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					if (mView != null) {
						// The close button's parent is the image block itself, which is what gets
						// removed.
						RelativeLayout parentView = (RelativeLayout) mView.getParent();
						onImageCloseClick(parentView);
					}
					break;
				default:
					break;  
				}
			}
		};

		// One instance serves both the close button and the image: the close button asks for
		// confirmation, a tap on the image only hides the keyboard.
		btnListener = imgListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.image_close) {
					mView = v;
					Common.showDialog(activity, activity.getString(R.string.delete_confirm),
							activity.getString(R.string.delete_confirm_bmp),
							activity.getString(R.string.delete_name),
							activity.getString(R.string.cancel_name), listener,
							null);
				} else {
					hideKeyBoard(v);
				}
			}
		};

		focusListener = new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					lastFocusEdit = (EditText) v;
				}
			}
		};
	}
	
	/**
	 * Adds the initial empty text block, filling the parent, with padding converted by
	 * Common.dip2px, and marks it as the insertion point.
	 */
	public void createFirstEdit(){
		LinearLayout.LayoutParams firstEditParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout layout = createEditText(getResources().getString(R.string.memory_note), Common.dip2px(EDIT_FIRST_PADDING_TOP));
		EditText firstEdit = (EditText)layout.findViewById(R.id.edit_text);
		firstEdit.setText("");
		allLayout.addView(layout, firstEditParam);
		lastFocusEdit = firstEdit;
	}
	
	public interface LayoutClickListener {
		public void layoutClick();
	}
	
	private LayoutClickListener mLayoutClickListener;
	
	public void setLayoutClickListener(LayoutClickListener layoutClickListener) {
		mLayoutClickListener = layoutClickListener;
	}
	protected Object mTag;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every ACTION_UP anywhere in the editor, including over child blocks, notifies the layout
		// click listener; the super result is returned, so children still receive touches.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			if (mLayoutClickListener != null) {
				mLayoutClickListener.layoutClick();
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
	/**
	 * With the cursor at the start of a text block, appends its text to the previous text block
	 * and removes it. Example: "ab" then "cd" with the cursor before c gives one block "abcd" with
	 * the cursor at 2. Nothing happens when the previous child is an image or there is none.
	 */
	private void onBackspacePress(EditText editTxt){
		
		int startSelection = editTxt.getSelectionStart();
 		if (startSelection == 0) { 

 			RelativeLayout curView = (RelativeLayout)editTxt.getParent();
 			int editIndex = allLayout.indexOfChild(curView);
 			View preView = allLayout.getChildAt(editIndex - 1);
 			if(null != preView){
				EditText preEdit = (EditText) preView.findViewById(R.id.edit_text);
 				if (preEdit != null && preEdit instanceof EditText) {
					String str1 = editTxt.getText().toString(); 
					String str2 = preEdit.getText().toString();
					// The transition is off during the removal so the block vanishes without the
					// 300 ms animation.
					allLayout.setLayoutTransition(null);
					allLayout.removeView(curView);
					allLayout.setLayoutTransition(mTransitioner);
					preEdit.setText(str2 + str1);
					preEdit.requestFocus();
					preEdit.setSelection(str2.length(), str2.length());
					lastFocusEdit = preEdit;
 				}
 			}
		}
	}

	/**
	 * Ignored while a layout animation is still running. After removal, the child that moved into
	 * the freed index gets focus, cursor at its start, if it is a text block.
	 */
	private void onImageCloseClick(View view) { 
		if (!mTransitioner.isRunning()) {
			disappearingImageIndex = allLayout.indexOfChild(view); 
			allLayout.removeView(view);
			View v = allLayout.getChildAt(disappearingImageIndex);
			// Each block is a layout around its view; a text block's holds edit_text.
			if (v != null)
				v = v.findViewById(R.id.edit_text);
			if(v != null && v instanceof EditText){
				lastFocusEdit = (EditText) v;
				lastFocusEdit.requestFocus();
				lastFocusEdit.setSelection(0, 0);
			} 		
		}

	}
	/**
	 * The mic button gets whatever voiceListener holds at this moment, so that field has to be set
	 * before blocks are created.
	 */
	private RelativeLayout createEditText(String hint, int paddingTop){
		RelativeLayout layout =  (RelativeLayout)inflater.inflate(R.layout.rich_edittext, null);
		DeletableEditText editText = (DeletableEditText)layout.findViewById(R.id.edit_text);
		editText.setOnKeyListener(keyListener);
		editText.setTag(viewTagIndex++);
		editText.setPadding(editNormalPadding, paddingTop, editNormalPadding, paddingTop);
		editText.setHint(hint);
		editText.setLineSpacing(rtTextLineSpace, 1f);
		editText.setOnFocusChangeListener(focusListener);
					
		View micView = layout.findViewById(R.id.image_mic);
		micView.setOnClickListener(voiceListener);
		
		return layout;
	}
	private RelativeLayout createImageLayout(){
		RelativeLayout layout =  (RelativeLayout)inflater.inflate(R.layout.edit_imageview, null);
		// The close button shares the layout's tag, so both identify the same block.
		layout.setTag(viewTagIndex++); 
		
		View closeView = layout.findViewById(R.id.image_close);
		closeView.setTag(layout.getTag());
		closeView.setOnClickListener(btnListener);
		
		DataImageView imageView = (DataImageView) layout.findViewById(R.id.edit_imageView);
		imageView.setOnClickListener(imgListener);
					
		return layout;
	}
	public void loadInsertImage(String imagePath) {
		Bitmap bmp = Common.loadBitmapFromFile(imagePath, mWidth, mHeight);
		insertImage(bmp, imagePath);
	}

	/**
	 * 在光标位置插入图片
	 * 
	 * @param bitmap
	 * @param imagePath
	 */
	public void insertImage(Bitmap bitmap, String imagePath) {
		// An empty path inserts nothing; any exception, such as from a null lastFocusEdit, is
		// printed and swallowed.
		if (!TextUtils.isEmpty(imagePath)) {
			try {
				String lastEditStr = lastFocusEdit.getText().toString();
				int cursorIndex = lastFocusEdit.getSelectionStart();
				// Both halves are trimmed, so whitespace around the cursor is dropped and
				// whitespace-only text before the cursor counts as the cursor being at the start.
				String editStr1 = lastEditStr.substring(0, cursorIndex).trim();
				String editStr2 = lastEditStr.substring(cursorIndex).trim(); 			

				RelativeLayout layout = (RelativeLayout) lastFocusEdit.getParent();
				int lastEditIndex = allLayout.indexOfChild(layout);				

				// Resulting order here: new empty text block, image, original block, with focus on
				// the empty block.
				if (lastEditStr.length() == 0 || editStr1.length() == 0) {
					// 如果EditText为空，或者光标已经顶在了editText的最前面，则直接插入图片，并且EditText下移即可
					addImageViewAtIndex(lastEditIndex, bitmap, imagePath);
					addEditTextAtIndex(lastEditIndex, "");
				} else {
					// 否则，截断该EditText的内容，并且在后面插入图片及EditText
					if (editStr2.length() != 0){
						lastFocusEdit.setText(editStr1);
					}
					// Example: "hello world" with the cursor at 5 leaves "hello", puts "world" in
					// a new block at index+1, and the image added next at index+1 pushes it down,
					// so the image sits between. With the cursor at the end the original keeps its
					// text and the new block is empty.
					addEditTextAtIndex(lastEditIndex + 1, editStr2); 	
					addImageViewAtIndex(lastEditIndex + 1, bitmap, imagePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 

		}
	}
	/** 
	* 隐藏软键盘 
	* @param v 
	*/ 
	public void hideKeyBoard(View v) { 
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
	}
	/**
	 * Adds a text block at index without animation and moves focus to it with the cursor at 0.
	 */
	private void addEditTextAtIndex(final int index, String editStr) {
		RelativeLayout layout = createEditText(getResources().getString(R.string.memory_note),EDIT_PADDING); 

		EditText editText = (EditText)layout.findViewById(R.id.edit_text);  
		editText.setText(editStr);
		allLayout.setLayoutTransition(null);
		allLayout.addView(layout, index); 
 		allLayout.setLayoutTransition(mTransitioner);
		setFocus(editText);
	}
	/**
	 * 把焦点定位到edittext
	 */
	private void setFocus(EditText et){

		lastFocusEdit = et;// 把最后一个获得焦点的edittext传给lastFocusEdit变量 
		lastFocusEdit.requestFocus();
		lastFocusEdit.setSelection(0, 0); 		
	}

	/**
	 * 根据绝对路径添加view
	 * 
	 * @param imagePath
	 */
	private void addImageViewAtIndex(final int index, String imagePath) {
		// Decodes the file bounded by the current view size; the result must be non-null for the
		// height calculation below.
		Bitmap bmp = Common.loadBitmapFromFile(imagePath, mWidth, mHeight);
		RelativeLayout imageLayout = createImageLayout();
		DataImageView imageView = (DataImageView) imageLayout.findViewById(R.id.edit_imageView);
		imageView.setImageBitmap(bmp);
		imageView.setBitmap(bmp);
		imageView.setAbsolutePath(imagePath);
		// 调整imageView的高度
		int imageHeight = mWidth * bmp.getHeight() / bmp.getWidth(); 
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight);
		imageView.setLayoutParams(lp);
		allLayout.addView(imageLayout, index); 
	}

	/**
	 * 根据bitmap添加view
	 * @param index 插入位置
	 * @param bmp Bitmap
	 * @param imagePath imagePath
	 */
	private void addImageViewAtIndex(final int index, Bitmap bmp, String imagePath) {		
		// Same as the path version but uses a bitmap the caller already decoded.
		RelativeLayout imageLayout = createImageLayout();
		DataImageView imageView = (DataImageView) imageLayout.findViewById(R.id.edit_imageView);
		imageView.setImageBitmap(bmp);
		imageView.setBitmap(bmp);
		imageView.setAbsolutePath(imagePath);
		
		int imageHeight = mWidth * bmp.getHeight() / bmp.getWidth(); 
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight);
		imageView.setLayoutParams(lp);
		allLayout.addView(imageLayout, index); 
	}

	public OnClickListener micListener;
	public OnClickListener voiceListener;
	
	/**
	 * Creates the single LayoutTransition that edits switch off and back on; its animations last
	 * 300 ms.
	 */
	private void setupLayoutTransitions() {
		mTransitioner = new LayoutTransition();
		allLayout.setLayoutTransition(mTransitioner);
		mTransitioner.addTransitionListener(new LayoutTransition.TransitionListener() { 
			@Override
			public void startTransition(LayoutTransition transition,
					ViewGroup container, View view, int transitionType) {

			}

			@Override
			public void endTransition(LayoutTransition transition,
					ViewGroup container, View view, int transitionType) {
				if (!transition.isRunning()) {
				// transition is over
				}
			}
		}); 

		mTransitioner.setDuration(300);
	}
	/**
	 * 图片叉掉处理
	 */
	private void mergeEditText() {
 		// Joins the text blocks on either side of the removed image, with a newline between them
 		// when the lower one has text, and puts the cursor where the upper text ended. Both
 		// neighbours must exist, since findViewById is called on each without a null check.
 		View preView = allLayout.getChildAt(disappearingImageIndex - 1);
		View nextView = allLayout.getChildAt(disappearingImageIndex);
		EditText preEdit = (EditText) preView.findViewById(R.id.edit_text);
		EditText nextEdit = (EditText) nextView.findViewById(R.id.edit_text);
		if ( preEdit!= null 
				&& preEdit instanceof EditText
				&& nextEdit!=null
				&& nextEdit instanceof EditText) {
			String str1 = preEdit.getText().toString();
			String str2 = nextEdit.getText().toString();
			String mergeText = "";
			if (str2.length() > 0) {
				mergeText = str1 + "\n" + str2;
			} else {
				mergeText = str1;
			}
			allLayout.setLayoutTransition(null);
			allLayout.removeView(nextView);
			preEdit.setText(mergeText);
			preEdit.requestFocus();
			preEdit.setSelection(str1.length(), str1.length());
	 		allLayout.setLayoutTransition(mTransitioner);
		}
	}
	
	/**
	 * Emits one EditData per text or image block, in screen order; other children are skipped.
	 * With makePic the mic and close buttons become invisible but keep their space, and
	 * displayMicDel shows them again.
	 */
	public List<EditData> buildEditData(boolean makePic){
		List<EditData> dataList = new ArrayList<EditData>();
		int num = allLayout.getChildCount();
		for (int index = 0; index < num; index++) {
			View itemView = allLayout.getChildAt(index);
			if (itemView instanceof RelativeLayout) {
				EditData itemData = new EditData();
				View vTxt = itemView.findViewById(R.id.edit_text);
				View vImg = itemView.findViewById(R.id.edit_imageView);
				if (vTxt != null && vTxt instanceof EditText) {
					EditText txt = (EditText) vTxt;
					if (makePic) {
						ImageButton vMic = (ImageButton) itemView.findViewById(R.id.image_mic);
						vMic.setVisibility(INVISIBLE);
					}
					itemData.inputStr = txt.getText().toString();
					itemData.dataType = EditData.TYPE_TEXT;
					dataList.add(itemData);
				} else if (vImg != null && vImg instanceof DataImageView) {
					DataImageView img = (DataImageView) vImg.findViewById(R.id.edit_imageView);
					if (makePic) {
						ImageView vDel = (ImageView) itemView.findViewById(R.id.image_close);
						vDel.setVisibility(INVISIBLE);
					}
					itemData.imagePath = img.getAbsolutePath();
					itemData.bitmap = img.getBitmap(); 
					itemData.dataType = EditData.TYPE_PHOTO;
					dataList.add(itemData);
				}
			}
		}
		
		return dataList;
	}
	public int getLastIndex(){
		return allLayout.getChildCount();
	}
	
	/**
	 * Clears the editor and adds one block per row: column 5 gives the type, column 9 the text and
	 * column 10 the image path; rows of other types are skipped. A null cursor leaves the editor
	 * unchanged, an empty one leaves it with no blocks.
	 */
	public void showContentData(Cursor mCursor){
		int index = 0;
		if(mCursor == null) return;
		String strTmp = "";
		mCursor.moveToFirst();
		allLayout.removeAllViews();
		while(!mCursor.isAfterLast()){
			if(mCursor.getInt(5) == EditData.TYPE_TEXT){//textnote 
				strTmp = mCursor.getString(9);
				// Each added text block takes focus, so the last one added ends up focused.
				addEditTextAtIndex(index++, strTmp);
			}else if(mCursor.getInt(5) == EditData.TYPE_PHOTO){//photonote
				strTmp = mCursor.getString(10);
				addImageViewAtIndex(index++,strTmp);
			}
			mCursor.moveToNext();
		}
		for(int i=0;i<allLayout.getChildCount();i++){
			View view  = allLayout.getChildAt(i);
			if (view instanceof EditText) {
				view.requestFocus();
				lastFocusEdit = (EditText) view;
				lastFocusEdit.setSelection(0, 0);
				break;
			}
		}
	}

	public void displayMicDel() {
		int num = allLayout.getChildCount();
		for (int index = 0; index < num; index++) {
			View itemView = allLayout.getChildAt(index);
			if (itemView instanceof RelativeLayout) {
				View vTxt = itemView.findViewById(R.id.edit_text);
				View vImg = itemView.findViewById(R.id.edit_imageView);
				if (vTxt != null && vTxt instanceof EditText) {
					ImageButton vMic = (ImageButton) itemView.findViewById(R.id.image_mic);
					vMic.setVisibility(VISIBLE);
				} else if (vImg != null && vImg instanceof DataImageView) {
					ImageView vDel = (ImageView) itemView.findViewById(R.id.image_close);
					vDel.setVisibility(VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Stored for image scaling and decoding bounds.
		mHeight = h;
		mWidth = w;
		super.onSizeChanged(mWidth, mHeight, oldw, oldh);
		setViewLayoutParams(w,h);
	}

	public void setViewLayoutParams() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		int w = lp.width; 
		int h = lp.height; 
		setViewLayoutParams(w,h);
	}

	public void setViewLayoutParams(int w, int h) {
		if (activity != null && activity instanceof InputHandDraw) {
			ViewGroup.LayoutParams viewlp = ((InputHandDraw) activity).mPaintView.getLayoutParams();
			if (viewlp.height >= h) {
				int width = viewlp.width; 
			}
		}
	}

}
