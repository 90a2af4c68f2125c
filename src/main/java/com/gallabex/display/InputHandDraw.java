/*
 * Runs a note screen that pairs a rich text editor (typed or spoken text and inserted photos) with
 * a drawing canvas, and saves both as a TYPE_HAND memory through MemoryDbAdapter. The views are
 * wired in onCreate only when the launching intent carries extras. The OPERATOR extra chooses
 * between editing the row in ROW_ID, which getNote loads, and starting a new note dated from YEAR,
 * MONTH and DAY. displayOrDraw switches between scrolling and typing and drawing on the canvas by
 * flipping the mEnable flags and swapping the two toolbars. Camera, album, pen settings, help and
 * speech results all come back through onActivityResult, and saveToDb inserts the note or updates
 * it depending on the static longRowId.
 */
package com.gallabex.display;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.gallabex.R;
import com.gallabex.paintpad.interfaces.PaintViewCallBack;
import com.gallabex.paintpad.interfaces.ToolInterface;
import com.gallabex.paintpad.utils.PaintConstants;
import com.gallabex.paintpad.view.PaintView;
import com.gallabex.xrichtext.EditData;
import com.gallabex.xrichtext.RichTextEdit;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//[InputHandDraw]---手写和音写输入类
public class InputHandDraw extends Activity implements RadioGroup.OnCheckedChangeListener{ 	
	/**
	 * Blocks built from the editor. This is null until the first save, and onDestroy builds it if
	 * still null so it can free the block bitmaps.
	 */
	protected List<EditData> lstContent;
	protected Button btnDate = null;
	protected EditText txtTitle = null;
	protected EditText txtOther=null;
	/**
	 * "UPDATE" means an existing row is being edited; any other value starts a new note.
	 */
	protected String strOperator = "";
	public static boolean rtn = false;
	protected FrameLayout frameLayout = null;
	protected String strCreated="";
	protected String  mIn ="";
	protected String strSelection = "";
    /**
     * Path the camera is asked to write to. It is kept across recreation under the "PHOTO" key so
     * the result can still find the photo.
     */
    protected String mFileName;
    /**
     * Stored image path of this note, taken from getNote or from the last create or update. It is
     * handed to the delete dialog and to updateMemory.
     */
    protected String mBmpPath;
	/**
	 * Negative means the note has no row yet, and saveToDb inserts on a negative value and updates
	 * otherwise. Because it is static it is shared by every instance, so onCreate resets it.
	 */
	protected static long longRowId = -1;
	protected int radioOut=0;
	/**
	 * Date and time of the note. saveToDb reads it, the date dialog receives it, and getNote
	 * replaces it with the stored values.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private int wndWidth, wndHeight;
	private InputHandDraw act;
	
	/**
	 * Any mode other than DISPLAY is treated by displayOrDraw as drawing.
	 */
	public  final static int DISPLAY = 1;
	public  final static int DRAW = 2;
	/**
	 * Snapshot of the frame made only when sharing; it is null for a plain save and is passed to
	 * create or update either way.
	 */
	public  static Bitmap bitmap = null;

	private Button btnUndo;
	private Button btnRedo;
	private Button btnColor;
	/**
	 * line5_1 is the toolbar shown in display mode and line5_2 the toolbar shown in drawing mode.
	 */
	private LinearLayout line5_1,line5_2;
	private Button btnCamera;
	private Button btnAlbum;
	private Button btnUp;
	private Button btnDown;
	private Button btnPaint;
	private Button btnPen;
	
	private RadioGroup mRadioGroup;
	/**
	 * The pen button reapplies this type; nothing in this class changes it from PLAIN_PEN.
	 */
	private int mPenType = PaintConstants.PEN_TYPE.PLAIN_PEN;
	private RichTextEdit et_new_content;
    private InnerScrollView innerScrollView;
    ImageButton ibtnEndPaint;
    
	@Override
	public Resources getResources() {  
        Resources res = super.getResources();    
        Configuration config=new Configuration();    
        config.setToDefaults();    
        res.updateConfiguration(config,res.getDisplayMetrics() );    
        return res;    
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
        setContentView(R.layout.input_hand_draw);
        // The result stays canceled unless a save succeeds or onStop runs, and both of those set
        // RESULT_OK.
        this.setResult(RESULT_CANCELED, null);	
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		wndWidth = dm.widthPixels;
		wndHeight = dm.heightPixels;
		
		ImageButton btnWrite = (ImageButton) findViewById(R.id.button_write);
		Button btnReturn = (Button) findViewById(R.id.button_finish);	
		Button btnDelete = (Button) findViewById(R.id.button_delete);
		btnDate = (Button)this.findViewById(R.id.date_txt);
		line5_1 = (LinearLayout)this.findViewById(R.id.line5_1);
		line5_2 = (LinearLayout)this.findViewById(R.id.line5_2);
		
		innerScrollView = (InnerScrollView)this.findViewById(R.id.line4);
		// Scrolling stays off until displayOrDraw(DISPLAY) turns it on.
		innerScrollView.mEnable = false;
		
		// 构造日期控件并校准时间
		mCalendar.add(Calendar.HOUR_OF_DAY, 1);
		// Together with the hour added above, this gives the next full hour as the default. At
		// 14:35 the add gives 15:35 and this line gives 15:00; at 23:35 the add also moves the
		// date forward one day.
		mCalendar.set(Calendar.MINUTE, 0);			
		// Clears a row id left by an earlier instance, so a new note is not saved as an update of
		// an old one.
		InputHandDraw.longRowId = -1;
		// The camera may outlive this instance; the path it writes to comes back with the state.
		if (savedInstanceState != null)
			mFileName = savedInstanceState.getString("PHOTO");
		// 获取传递数据
		Bundle b = getIntent().getExtras();				
		// Without extras nothing below runs, and fields such as mPaintView and et_new_content stay
		// null.
		if (b != null) {
			strOperator = b.getString("OPERATOR");
			if(strOperator.equals("UPDATE")){
				InputHandDraw.longRowId = b.getLong("ROW_ID");
				btnDelete.setVisibility(View.VISIBLE);
			} else {
				btnDelete.setVisibility(View.INVISIBLE);
				// Only the date is replaced, so the rounded hour and minute are kept. MONTH goes
				// straight to Calendar, so the extra must be zero-based.
				mCalendar.set(
						b.getInt("YEAR"), 
						b.getInt("MONTH"),
						b.getInt("DAY")
				);	
			}
			// For an update this text is provisional; getNote later rewrites it from the stored
			// date.
			btnDate.setText(Common._calendar2yyyy_MM_dd_WW_HH_mm(mCalendar));
			txtTitle = (EditText)this.findViewById(R.id.title_txt);
			
			//加载画布 
			mPaintView = new PaintView(this); 
			// The canvas is 8dp narrower than the screen and at least one screen tall, so it fills
			// the frame inside the scroll view.
			mPaintView.setLayoutParams(new ViewGroup.LayoutParams(wndWidth-Common.dip2px(8), ViewGroup.LayoutParams.FILL_PARENT));
			mPaintView.setMinimumHeight(wndHeight);
			mPaintView.setMinimumWidth(wndWidth-Common.dip2px(8));	
			mPaintView.mEnable = false;
			frameLayout = (FrameLayout)this.findViewById(R.id.frameLayout);
			frameLayout.addView(mPaintView);
			
			et_new_content = (RichTextEdit) findViewById(R.id.et_content);
			et_new_content.activity = this;
			et_new_content.setMinimumHeight(wndHeight);
			// These sizes are also what createBitmap uses for the shared snapshot.
			et_new_content.mWidth = wndWidth;
			et_new_content.mHeight = wndHeight;
			initCallBack();
			displayOrDraw(DISPLAY);
			
			txtTitle.setCursorVisible(true);			
			
			btnDate.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Drops taps that come too soon after the previous one, so a double tap cannot
					// start two saves or two activities; every handler below uses the same guard.
					if(Common.isFastClick()){
						return;
					}
					// saveToDb reads mCalendar, so a picked date counts only if the dialog writes
					// it back into this object.
					DateTimePickDialogUtil dateTimePickDialog = 
						new DateTimePickDialogUtil(InputHandDraw.this,mCalendar);
					dateTimePickDialog.dateTimePickDialog(btnDate);
				}
			});
			
			btnWrite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(Common.isFastClick()){
						return;
					}
					// Saving writes image files, so storage permission is checked first; without
					// it nothing is saved.
					if(Common.checkSDCardPermission(InputHandDraw.this)){
						saveToDb(false);
					}
				}
			});			
			
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(Common.isFastClick()){
						return;
					}
					Common.deleteDialog(InputHandDraw.this, 
							R.string.delete_confirm, R.string.delete_confirm_msg,
							R.string.delete_name, R.string.cancel_name, 
							R.string.delete_error, R.string.delete_error_msg, R.string.delete_success_msg, mBmpPath, longRowId, true);	
				}
			});
			
			btnReturn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(Common.isFastClick()){
						return;
					}
					finish();									
				}
			});
			
			// Each text block has its own mic button. The button's parent layout is used to find
			// that block's EditText, which is remembered in lastFocusEdit so the REQUEST_V_CONTENT
			// result in onActivityResult goes into that block.
			et_new_content.voiceListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Common.isFastClick()){
						return;
					}
					// v 相当于每个view组建
					if (v instanceof ImageButton) {
						RelativeLayout layout = ((RelativeLayout) v.getParent());
						et_new_content.lastFocusEdit= (EditText) layout.findViewById(R.id.edit_text);
						Common.voiceInput(InputHandDraw.this, Constant.REQUEST_V_CONTENT);
					}
				}
			};
			et_new_content.createFirstEdit();
			
			ImageButton btnTitle = (ImageButton) this.findViewById(R.id.title_mic);
			btnTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Common.isFastClick()){
						return;
					}
					Common.voiceInput(InputHandDraw.this, Constant.REQUEST_V_TITLE);
				}
			});			
			
			Button btnHelp = (Button) this.findViewById(R.id.button_help);
			btnHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Common.isFastClick()){
						return;
					}
					
					Intent intent = new Intent(InputHandDraw.this, Help.class);
					// The list is built as groups of four: 0, a string id, 1, a drawable id, with
					// -1 where an item has no text or no picture.
					ArrayList<Integer> list = new ArrayList<Integer>();
					list.add(0);
					list.add(R.string.hand_input_help);
					list.add(1);
					list.add(-1);
					
					list.add(0);
					list.add(R.string.voice_input_help);
					list.add(1);
					list.add(R.drawable.help_hand_1);
					
					list.add(0);
					list.add(-1);
					list.add(1);
					list.add(R.drawable.help_hand_2);					
					
					intent.putIntegerArrayListExtra("HELP_DATA", list);
					startActivityForResult(intent, Constant.HELP);
				}
			});
			
			//hand draw
			btnPaint = (Button) this.findViewById(R.id.button_paint);
			btnPaint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Common.isFastClick()){
						return;
					}
					// Drawing mode turns the canvas on and scrolling off; hiding the keyboard
					// keeps it from covering the canvas.
					displayOrDraw(DRAW);
					Common.hideSoftKeyboard(act);
				}
			});
			
			btnCamera = (Button) this.findViewById(R.id.button_camera);
			btnCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Common.isFastClick()){
						return;
					}
					// A non-zero state means camera permission is missing, and that state is
					// passed on to the permission dialog.
					int state = PermissionGrant.isPermissionCamera(InputHandDraw.this);
					if(state!=0){
						Common.getPermissionDialog(InputHandDraw.this, getString(R.string.camera_error), 
								new String[]{PermissionGrant.permissions[3]}, state);
					}else{
					    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
					    // The path is stored before launching so onActivityResult can insert the
					    // photo even if this instance was recreated meanwhile.
					    mFileName = Common.getPhotoPath();
					    Uri photoUri = Common.getPhotoUri(InputHandDraw.this, mFileName);
					    camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					    startActivityForResult(camera, Constant.CAMERA);  	    
					}
					Common.hideSoftKeyboard(act);
				}
			});
			
			//local paint
			btnAlbum = (Button) this.findViewById(R.id.button_albam);
			btnAlbum.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Common.isFastClick()){
						return;
					}
					if(Common.checkSDCardPermission(InputHandDraw.this)){
						Intent picture = new Intent(Intent.ACTION_PICK,
						 android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
						startActivityForResult(picture, Constant.PICTURE);   
						Common.hideSoftKeyboard(act);
					}
				}
			}); 
			
			btnColor = (Button) this.findViewById(R.id.button_color);
			btnColor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Common.isFastClick()){
						return;
					}
					// The current pen settings are sent so the settings screen opens on them. The
					// result comes back under SETPEN with the same keys, plus TALIGN.
					Intent intent = new Intent(InputHandDraw.this, SetPen.class);			
					intent.putExtra("COLOR", mPaintView.mPenColorIdx);
					intent.putExtra("PEN_SIZE",mPaintView.mPenSizeIdx);
					intent.putExtra("LINE_TYPE", mPaintView.mPathEffect);
					intent.putExtra("SHAPE", mPaintView.mCurrentShapeType);
					intent.putExtra("PALETTE", mPaintView.mPaletteColor);
					intent.putExtra("TTYPE", mPaintView.mTextType);
					intent.putExtra("TSTYLE", mPaintView.mStyle);
					intent.putExtra("TSIZE", mPaintView.mTextSizeIdx);
					intent.putExtra("TEXT", mPaintView.mText);
					startActivityForResult(intent, Constant.SETPEN); 
					Common.hideSoftKeyboard(act);
				}
			});
			
            mRadioGroup = (RadioGroup) this.findViewById(R.id.radioGroupPen);
            mRadioGroup.setOnCheckedChangeListener(this);
        
            btnUndo = (Button) this.findViewById(R.id.imageButtonUndo);
            btnUndo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(Common.isFastClick()){
						return;
					}
                	// Undo can empty the history or fill the redo side, so both buttons are
                	// refreshed afterwards.
                	mPaintView.undo();
					updateUndoRedo();
                }
            });
        
            btnRedo = (Button) this.findViewById(R.id.imageButtonRedo);
            btnRedo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(Common.isFastClick()){
						return;
					}
                	mPaintView.redo();
                	updateUndoRedo();
                }
            });
            
            btnPen = (Button) this.findViewById(R.id.button_pen);
            btnPen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(Common.isFastClick()){
						return;
					}
                	mPaintView.setCurrentPainterType(mPenType);
                }
            });
            
            ibtnEndPaint = (ImageButton) this.findViewById(R.id.button_return);
            ibtnEndPaint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(Common.isFastClick()){
						return;
					}
                	// Returns from drawing to display mode, which re-enables scrolling.
                	displayOrDraw(DISPLAY);
                }
            });
            
            btnUp = (Button) this.findViewById(R.id.button_up);
            btnUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(Common.isFastClick()){
						return;
					}
                	// Each tap scrolls by 40dp; the down button below is the same with the sign
                	// reversed.
                	innerScrollView.scrollTo(0, innerScrollView.getScrollY()-Common.dip2px(40));
                }
            });
            
            btnDown = (Button) this.findViewById(R.id.button_down);
            btnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(Common.isFastClick()){
						return;
					}
                	innerScrollView.scrollTo(0, innerScrollView.getScrollY()+Common.dip2px(40));
                }
            });
            
			ImageButton btnShare = (ImageButton) this.findViewById(R.id.button_share);
			btnShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(Common.checkSDCardPermission(InputHandDraw.this)){
						if(Common.isFastClick()){
							return;
						}
						// Saves and then shares the snapshot, and the screen stays open.
						saveToDb(true);
					}
				}
			});			
			
			initCallBack();
			// Keeps the soft keyboard from opening when the screen appears.
			InputHandDraw.this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            
            // Both buttons are hidden until there is drawing history to undo or redo.
            disableUndoButton();
            disableRedoButton();
            // getNote must run first because it installs the stored shape list in the undo stack,
            // which is then drawn from index 0.
            if(strOperator.equals("UPDATE")){
        		getNote(longRowId);
        		mPaintView.mUndoStack.drawShapes(0);
        	}
		}
	}
	
	public void saveToDb(boolean shareImage) {
		String strDate1 = Common._calendar2yyyyMMdd(mCalendar);
		String strTime1 = Common._2hh_mm(mCalendar);
		String strContent ="";
		
		// Only the first text block with any characters goes into strContent, followed by two
		// spaces. For blocks "", "Buy milk", "Call" the result is "Buy milk  ".
		lstContent = et_new_content.buildEditData(true);
		for(EditData e:lstContent){
			if(e.dataType == EditData.TYPE_TEXT){
				if(e.inputStr!=null && e.inputStr.length() > 0){					
					strContent += e.inputStr+"  ";
					break;
				}
			}
		}
		String strTitle = txtTitle.getText().toString().trim();
		// A note needs a title or some text, so a note with only an image or a drawing and no
		// title is rejected.
		if (strTitle.length() == 0 && strContent.length() == 0) {
			Common.showDialog(this, getString(R.string.input_error), getString(R.string.title_error));
		} else {
			String strLocat = "";
			bitmap = null;
			if(shareImage){
				bitmap = createBitmap(); 
			}
			// The undo stack's own list object is handed to the database layer, not a copy.
			ArrayList<ToolInterface> paintList = mPaintView.mUndoStack.mUndoStack;
			try {
				if (InputHandDraw.longRowId < 0 ) {
					RetValue r = MemoryDbAdapter.createMemory(MemoryDbAdapter.TYPE_HAND, strTitle, 
							strContent, lstContent, strLocat, strDate1, "", strTime1, "", "", "", 0, 0,
							bitmap, paintList);
					// When sharing, the screen stays open, so the new row id and image path are
					// kept. A later save then updates this row instead of inserting a second one.
					if (r.rowId != -1) {
						if(shareImage){
							Common.shareImage(InputHandDraw.this, bitmap, r.bmpPath);
							mBmpPath = r.bmpPath;
							longRowId = r.rowId;
							et_new_content.displayMicDel();
							return;
						}
						Common.showTip(this,"1"+getString(R.string.insert_success_msg));
						this.setResult(RESULT_OK, null);
						finish();
					} else {
						Common.showDialog(this,getString(R.string.insert_error), getString(R.string.insert_error_msg));
						return;
					}
				} else {
					RetValue r = MemoryDbAdapter.updateMemory(InputHandDraw.longRowId, MemoryDbAdapter.TYPE_HAND, 
							strTitle,strContent,lstContent, strLocat,strDate1, "", strTime1, "", "", "", 0, 0, mBmpPath, bitmap, paintList);
					// The update succeeded only when ret is 1; any other value shows the update
					// error.
					if (r.ret == 1) {
						if(shareImage){
							Common.shareImage(InputHandDraw.this, bitmap, r.bmpPath);
							mBmpPath = r.bmpPath;
							et_new_content.displayMicDel();
							return;
						}						
						Common.showTip(this,"1"+getString(R.string.update_success_msg));
						this.setResult(RESULT_OK, null);
						finish();
					} else {
						Common.showDialog(this,getString(R.string.update_error), getString(R.string.update_error_msg));
						return;
					}
				}				
				// Reached after a non-share save that succeeded, because finish() does not end this
				// method.
				txtTitle.setText("");
				btnDate.setText("");
				txtTitle.setFocusable(true);
			} catch (Exception e) {
				e.printStackTrace();
				Common.showDialog(this, getString(R.string.system_error), getString(R.string.db_error_msg));
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results skip all handling and go straight to super.
		if(resultCode == RESULT_OK){
			if(requestCode == Constant.CAMERA){
				//通知图库更新  
	            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mFileName)));  
	            // The broadcast asks the media scanner to index the new photo so the gallery shows
	            // it; the photo is then inserted into the editor from the same path.
	            intent.addFlags(Constant.FLAG_RECEIVER_INCLUDE_BACKGROUND);
	            sendBroadcast(intent); 
				et_new_content.loadInsertImage(mFileName);
	            return;
			}else if(requestCode == Constant.PICTURE && data != null){
                //得到图片的全路径   
                Uri selectedImage = data.getData();   
                String[] filePathColumns={MediaStore.Images.Media.DATA};   
                // Looks up the file path of the picked image in the MediaStore DATA column.
                Cursor c = this.getContentResolver().query(selectedImage, filePathColumns, null, null, null);   
                // No cursor, no row or no such column leaves the path null, and nothing is inserted.
                String imagePath = null;
                if (c != null) {
                    try {
                        int columnIndex = c.getColumnIndex(filePathColumns[0]);   
                        if (c.moveToFirst() && columnIndex >= 0)
                            imagePath = c.getString(columnIndex);   
                    } finally {
                        c.close();   
                    }
                }
                et_new_content.loadInsertImage(imagePath);
				return;
			}else if(requestCode == Constant.SETPEN && data != null) {
				// Each setting falls back to the canvas's current value when the extra is absent.
				mPaintView.setPenColorIdx(
						data.getIntExtra("COLOR",mPaintView.mPenColorIdx),
						data.getIntExtra("PALETTE",mPaintView.mPaletteColor));
				mPaintView.setPenSizeIdx(
						data.getIntExtra("PEN_SIZE",mPaintView.mPenSizeIdx));
				mPaintView.mPathEffect=
						data.getIntExtra("LINE_TYPE",mPaintView.mPathEffect);
				mPaintView.mStyle =
						data.getIntExtra("TSTYLE", mPaintView.mStyle);
				int shape = data.getIntExtra("SHAPE", 0);
				String text = data.getStringExtra("TEXT");
				// Text settings apply only for a text or text-on-path shape with non-empty text;
				// otherwise the canvas keeps its earlier text and text settings.
				if((shape == PaintConstants.SHAPE.TEXT||
				   shape == PaintConstants.SHAPE.TEXTONPATH)&&
				   text!=null && !text.isEmpty()){
					mPaintView.setText(text);
					mPaintView.setTextSizeIdx(
							data.getIntExtra("TSIZE", mPaintView.mTextSizeIdx));
					mPaintView.mTextType =
							data.getIntExtra("TTYPE", mPaintView.mTextType);
					mPaintView.mTextAlign =
							data.getIntExtra("TALIGN", mPaintView.mTextAlign);
				}
				// The shape is set last, after any text it needs is already in place.
				mPaintView.setCurrentShapeType(shape);
            	return;
			}else if(requestCode == Constant.HELP){
				// Runs only on a RESULT_OK return from help; it stops the speech that help may
				// have started.
				Common.stopSpeech(getApplicationContext());
            	return;
			}
			// Every other request code is treated as a speech result.
			Bundle extras = data.getExtras();
			if (extras != null) {
				String ret;
				// Common.getText receives 0 unless Common.iFlytec returns 2, in which case it
				// receives the request code.
				if(Common.iFlytec(this)!=2){
					ret = Common.getText(data, 0);
				}else{
					ret = Common.getText(data, requestCode);
				}
				switch (requestCode) {				
				case Constant.REQUEST_V_TITLE:
					Common.editText(txtTitle, ret);
					break;
				case Constant.REQUEST_V_CONTENT:
					{
						// lastFocusEdit is the block whose mic button was tapped; without one the
						// spoken text is dropped.
						if(et_new_content.lastFocusEdit instanceof EditText){
							Common.editText(et_new_content.lastFocusEdit, ret);
						}
					}						
					break;
				}//end switch			
			}	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public View.OnLongClickListener voiceListener;   

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(Common.isFastClick()){
			// The tap is ignored, so the buttons go back to the tool in use.
			group.check(mPaintView.getCurrentPainter() == PaintConstants.PEN_TYPE.ERASER ? R.id.button_eraser : R.id.button_pen);
			return;
		}
        if (checkedId == R.id.button_pen) {
            // The color button shows only for the pen. It is hidden for the eraser.
            mPaintView.setCurrentPainterType(PaintConstants.PEN_TYPE.PLAIN_PEN);
            btnColor.setVisibility(View.VISIBLE);
		} else if (checkedId == R.id.button_eraser) {
			mPaintView.setCurrentPainterType(PaintConstants.PEN_TYPE.ERASER);
            btnColor.setVisibility(View.INVISIBLE);
		}
    }
	
	public void displayOrDraw(int mode){
		// Exactly one of scrolling and drawing is enabled at a time, so a touch either scrolls the
		// page or draws.
		if(mode==DISPLAY){
			line5_1.setVisibility(View.VISIBLE);
			line5_2.setVisibility(View.INVISIBLE);

			mPaintView.mEnable = false;
			innerScrollView.mEnable = true;
		}else{
			line5_2.setVisibility(View.VISIBLE);
			line5_1.setVisibility(View.INVISIBLE);
			innerScrollView.mEnable = false;
			mPaintView.mEnable = true;		
		}
	}
	
	protected void getNote(long rowId){
		String dbDate1,dbTime1,dbTitle;
		Cursor mCursor = MemoryDbAdapter.selectMemory(rowId);
		if(mCursor != null){
			// An empty result shows a database error and leaves the screen as a blank new note,
			// though longRowId still holds the requested row.
			if(mCursor.isAfterLast()){
				Common.showDialog(this,getString(R.string.system_error), getString(R.string.db_error_msg));
				mCursor.close();
			}else{
				dbDate1 = mCursor.getString(mCursor.getColumnIndex("data1"));
				dbTime1 = mCursor.getString(mCursor.getColumnIndex("time1"));
				dbTitle = mCursor.getString(mCursor.getColumnIndex("title"));
				mCursor.close();															
				mCalendar = Common._2Calendar(dbDate1,dbTime1);
				txtTitle.setText(dbTitle);
				btnDate.setText(Common._calendar2yyyy_MM_dd_WW_HH_mm(mCalendar));
				Cursor content = MemoryDbAdapter.selectMemoryContent(rowId);
				// The image path and the editor content are both read from this cursor, which is
				// closed only after both.
				mBmpPath = Common.loadPaintPic(content);				
				et_new_content.showContentData(content);
				content.close();
				// Restore state...
				ArrayList<ToolInterface> shapes = MemoryDbAdapter.selectMemoryShapes(rowId);
				// The stored shapes replace the undo history, so the undo button shows at once
				// when shapes exist.
				mPaintView.mUndoStack.mUndoStack = shapes;
				updateUndoRedo();
			}		
		}
		
		
	}
	
    public PaintView mPaintView;
    
    /**
     * Buttons are hidden, not disabled, when there is nothing to undo or redo.
     */
    private void updateUndoRedo() {
    	if (mPaintView.canUndo()) {
			enableUndoButton();
		} else {
			disableUndoButton();
		}
		if (mPaintView.canRedo()) {
			enableRedoButton();
		} else {
			disableRedoButton();
		}
    }
    
    private void disableUndoButton() {
        btnUndo.setVisibility(View.INVISIBLE);
    }

    private void enableUndoButton() {
        btnUndo.setVisibility(View.VISIBLE);
    }
    
    private void disableRedoButton() {
        btnRedo.setVisibility(View.INVISIBLE);
    }

    private void enableRedoButton() {
        btnRedo.setVisibility(View.VISIBLE);
    }
    
    private void initCallBack(){
    	mPaintView.setCallBack(new PaintViewCallBack() {
			
			@Override
			public void onTouchDown() {
			}

			@Override
			public void onTouchMove(float y) {
				// The y value is the touch position on the canvas and drives automatic scrolling
				// while drawing.
				scrollViewMove(y);
			}

			@Override
			public void onHasDraw() {
				// Called after a stroke is drawn so the undo and redo buttons match the new
				// history.
				updateUndoRedo();
			}
		});
    }
    
    private void scrollViewMove(float y){
    	//ScrollView 上移动的高度
    	int mScrollY = innerScrollView.getScrollY();
    	// A touch below the visible bottom scrolls down 2dp but never past the canvas end. With a
    	// 4px step, scrollY 100, view height 500 and canvas height 1200, a touch at 650 scrolls to
    	// 104; with canvas height 602 it scrolls to 102.
    	if(y>innerScrollView.getHeight()+mScrollY){
    		//底部
    		int mToBottom = mPaintView.getHeight()-(innerScrollView.getHeight()+mScrollY);
    		if(mToBottom>0){
    			mToBottom = mScrollY+Math.min(Common.dip2px(2), mToBottom);
    			innerScrollView.scrollTo(0, mToBottom);
    		}
    	}else if(y<mScrollY){
    		// A touch above the visible top scrolls up 2dp but never below 0. With a 4px step and
    		// scrollY 3, the new position is 3-min(4,3)=0.
    		int mToTop = mScrollY-Math.min(Common.dip2px(2), mScrollY);
    		innerScrollView.scrollTo(0, mToTop);
    	}
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// The database is reopened on resume only when storage permission is granted and no
    	// database handle is open.
    	if(PermissionGrant.isPermissionSDCard(this)==0
    			&&MemoryDbAdapter.mDb==null){
    		Common.openDB();
    	}
    }
    
    
    //创建bitmap原始图片(with text)
  	public Bitmap createBitmap(){
  		// The snapshot is screen-sized, from the sizes set in onCreate, so anything past one
  		// screen of the frame is cut off.
  		int h = et_new_content.mHeight;
  		int w = et_new_content.mWidth;
  		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
  		Canvas c = new Canvas(bmp);
  		// An ARGB_8888 bitmap starts transparent, so it is filled white before the frame and its
  		// canvas are drawn onto it.
  		c.drawColor(getResources().getColor(R.color.white));
  		frameLayout.draw(c);
  		return bmp;
  	}
  	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera's target path across recreation; onCreate reads it back.
		outState.putString("PHOTO", mFileName);
	}
	
  	@Override
  	public void onStop(){
  		super.onStop();
  		// Every stop reports RESULT_OK, even if the note was never saved, which overrides the
  		// canceled default set in onCreate.
  		setResult(RESULT_OK, null);	
  	}
  	
	@Override
	protected void onDestroy() {
		// If the note was never saved, the blocks are built here only so their bitmaps can be
		// released.
		// Started without extras, the screen has no editor and nothing to release.
		if(lstContent == null && et_new_content != null){
			lstContent = et_new_content.buildEditData(false);
		}
		// Each block frees its own bitmap before the activity is destroyed.
		if(lstContent != null && lstContent.size()> 0 ){
			for(EditData e:lstContent){
				e.releaseBmp();
			}
		}
		super.onDestroy();
	}
}
