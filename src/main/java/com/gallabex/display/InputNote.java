/*
 * Lets the user write or edit one note (title, location, a date-time and a rich-text body of text
 * and image blocks) and stores it through MemoryDbAdapter. onCreate reads the extras: OPERATOR
 * "UPDATE" with ROW_ID loads an existing row through getNote, and any other operator starts a new
 * note on the given YEAR/MONTH/DAY. Buttons launch the date picker, voice input, camera, gallery
 * and help with request codes, and onActivityResult routes each result back into the matching
 * field or editor block. saveToDb inserts when the static longRowId is negative and updates
 * otherwise; sharing first renders frameLayout into a bitmap with createBitmap.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gallabex.R;
import com.gallabex.xrichtext.EditData;
import com.gallabex.xrichtext.RichTextEdit;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class InputNote extends Activity{
	
	public static boolean rtn;
	/**
	 * Row of the note being edited, or -1 for a note not yet stored. It is static, so it is reset
	 * in onCreate; a sharing insert sets it so the next save updates that row instead of inserting
	 * again.
	 */
	protected static long longRowId = -1L;
	
	public View.OnLongClickListener voiceListener;
	
	private RichTextEdit et_new_content;
	protected Button btnDate = null;  	
	protected EditText txtTitle = null;
	protected EditText txtOther = null;
	protected EditText txtLocat = null;	
	protected String strOperator = "";	
	/**
	 * Picture path known for the stored row. Delete and update are handed it, and getNote and a
	 * sharing save refresh it.
	 */
	private String mBmpFileName;      // 静态图片名
	/**
	 * Path the camera was told to write to, kept across recreation through onSaveInstanceState.
	 */
	private String mFileName;
	
	protected int radioOut = 0;
	protected FrameLayout frameLayout = null;
	private Button btnCamera;
	private Button btnAlbum;
	
	protected String strCreated = "";
	protected String mIn = "";
	protected String strSelection = "";
	
	private int wndWidth;
	private int wndHeight;
	
	protected List<EditData> lstContent;
	
	/**
	 * Date and time of the note. The date picker edits it and saveToDb splits it into a date
	 * string and a time string.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics() );
		return res;
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.input_note);
        // The caller sees RESULT_CANCELED unless a successful save or onStop replaces it.
        setResult(RESULT_CANCELED, null);
        
    	DisplayMetrics dm = new DisplayMetrics();
    	this.getWindowManager().getDefaultDisplay().getMetrics(dm);   		 
    	wndWidth = dm.widthPixels;//窗口的宽度 
    	wndHeight = dm.heightPixels;//窗口高度
        
        ImageButton btnWrite = (ImageButton)findViewById(R.id.button_write);
	    Button btnReturn = (Button)findViewById(R.id.button_finish);
	    Button btnDelete = (Button)findViewById(R.id.button_delete);	    
	    btnDate = (Button)findViewById(R.id.date_txt);
		mCalendar.add(Calendar.HOUR_OF_DAY, 1);	
		mCalendar.set(Calendar.MINUTE, 0);
	    longRowId = -1;
	    // The camera may outlive this instance; the path it writes to comes back with the state.
	    if (savedInstanceState != null)
	    	mFileName = savedInstanceState.getString("PHOTO");
	    
		Bundle b = this.getIntent().getExtras(); 
		// Without extras no views are bound and no listeners are set, so the fields used elsewhere
		// stay null.
		if (b != null) {	
			strOperator = b.getString("OPERATOR");
			if (strOperator.equals("UPDATE")) {
				longRowId = b.getLong("ROW_ID");		
				btnDelete.setVisibility(View.VISIBLE);				
			} else {							
				btnDelete.setVisibility(View.INVISIBLE);
				mCalendar.set(b.getInt("YEAR"), b.getInt("MONTH"), b.getInt("DAY"));
			}
			// Shows the default time for a new note. For an update, getNote later replaces
			// mCalendar and this text.
			btnDate.setText(Common._calendar2yyyy_MM_dd_WW_HH_mm(mCalendar));
			
		    this.txtTitle = (EditText)this.findViewById(R.id.title_txt);		
		    this.txtLocat = (EditText)this.findViewById(R.id.locat_txt);
		    this.et_new_content = (RichTextEdit)this.findViewById(R.id.et_content);
		    // The editor gets the activity and the window size. createBitmap later reads mWidth
		    // and mHeight back as the size of the share image.
		    this.et_new_content.activity = this;
		    this.et_new_content.mWidth = wndWidth;
		    this.et_new_content.mHeight = wndHeight;
		    
		    frameLayout=(FrameLayout)this.findViewById(R.id.frameLayout);
		    
		    this.txtTitle.setCursorVisible(true); 
		    this.txtLocat.setCursorVisible(true); 
						
			btnDate.setOnClickListener(new View.OnClickListener() {  
	          @Override  			  
	          public void onClick(View v) {  	
	        	  if (!Common.isFastClick()) {
		        	  DateTimePickDialogUtil dateTimePickDialog=new DateTimePickDialogUtil(InputNote.this, mCalendar);
		        	  dateTimePickDialog.dateTimePickDialog(btnDate);
	        	  }
	          }              
	    	});
	
			btnWrite.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {  	
	        	  if (Common.checkSDCardPermission(InputNote.this)) {
			           if (!Common.isFastClick()) {
			        	   saveToDb(false);
			           }
	        	  }
	          }
	    	});

	    	btnDelete.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
		           if (!Common.isFastClick()) {	    	   
		        	   // mBmpFileName and longRowId are read at click time, so after a sharing
		        	   // insert the delete targets the new row.
		        	   Common.deleteDialog(InputNote.this, R.string.delete_confirm,
		        			   R.string.delete_confirm_msg, R.string.delete_name, R.string.cancel_name,
		        			   R.string.delete_error,
		        			   R.string.delete_error_msg,
		        			   R.string.delete_success_msg, 
		        			   mBmpFileName, longRowId, true);
		           }
	          }
	    	});	    	
	    	
	    	// A click on a block's mic ImageView looks up the edit_text in the same RelativeLayout
	    	// and marks it lastFocusEdit. The REQUEST_V_CONTENT result is then written into that
	    	// block rather than whichever one has focus.
	    	this.et_new_content.voiceListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Common.isFastClick()) {
							return;
						}
						if (v instanceof ImageView) {
							RelativeLayout layout_voice = (RelativeLayout)v.getParent();
							et_new_content.lastFocusEdit = (EditText)layout_voice.findViewById(R.id.edit_text);
							Common.voiceInput(InputNote.this, Constant.REQUEST_V_CONTENT);
						}
					}
	        };
	        
	        // Runs after voiceListener is set, so the first text block can use it.
	        this.et_new_content.createFirstEdit();
	        
			ImageButton btnTitle = (ImageButton)this.findViewById(R.id.title_mic);
			btnTitle.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  if (!Common.isFastClick()) {		        		  
		        		  Common.voiceInput(InputNote.this, Constant.REQUEST_V_TITLE);
		        	  }
		          }
		    });
			
			ImageButton btnLocat = (ImageButton)this.findViewById(R.id.locat_mic);
			btnLocat.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  if (!Common.isFastClick()) {
		        		  // Request code 22 must match case 22 in onActivityResult, which routes
		        		  // the text into txtLocat.
		        		  Common.voiceInput(InputNote.this, 22);
		        	  }
		          }
		    });
			btnReturn.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  if (!Common.isFastClick()) {
		        		  InputNote.this.finish();		        		  
		        	  }
		          }
		    });	    	
			
			Button btnHelp = (Button)this.findViewById(R.id.button_help);
			btnHelp.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  if (!Common.isFastClick()) {
				          Intent intent = new Intent(InputNote.this, Help.class);		
				          // The eight integers go to Help as HELP_DATA in this order; Help reads
				          // their meaning.
				          ArrayList<Integer> listData = new ArrayList<Integer>();
				          listData.add(0);
				          listData.add(R.string.note_input_help);
				          listData.add(1); 
				          listData.add(-1);
				          listData.add(0);
				          listData.add(R.string.voice_input_help);
				          listData.add(1); 
				          listData.add(R.drawable.help_note_1);
				          intent.putIntegerArrayListExtra("HELP_DATA", listData);		          
				          startActivityForResult(intent, Constant.HELP);
		        	  }
		          }
		    });	    	
			btnCamera = (Button)findViewById(R.id.button_camera);
			btnCamera.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  if (!Common.isFastClick()) {
			        	  int ret = PermissionGrant.isPermissionCamera(InputNote.this);
			        	  // A nonzero result means camera permission is missing. A dialog is shown
			        	  // for permissions[3] with that code, and no photo is taken.
			        	  if( ret!= 0) {
			        		  Common.getPermissionDialog(InputNote.this, InputNote.this.getString(R.string.camera_error), 
			        				  new String[]{PermissionGrant.permissions[3]}, ret);
			        		  
			        	  }else {
				  				// 用于保存调用相机拍照后所生成的文件
				  			   	mFileName = Common.getPhotoPath();
				  			    // mFileName is set before launching, and onActivityResult reads it
				  			    // once the camera returns.
				  			    Uri photoUri = Common.getPhotoUri(InputNote.this, mFileName);
				
				  				// 跳转到调用系统相机
				  				  Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				  				  cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				  				  startActivityForResult(cameraIntent, Constant.CAMERA);
			        	  }
		        		  // The keyboard is hidden on every accepted click, whether or not the
		        		  // camera starts.
		        		  Common.hideSoftKeyboard(InputNote.this);
		        	  }
		          }
		    });
			btnAlbum = (Button)findViewById(R.id.button_albam);
			btnAlbum.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  if (!Common.isFastClick()) {
			        	  if (Common.checkSDCardPermission(InputNote.this)) {
				        	  Intent picIntent = new Intent(Intent.ACTION_PICK, 
					        		  MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					        	  startActivityForResult(picIntent, Constant.PICTURE);
			        	  }
		        	  }
		          }
		    });  	
			ImageButton btnShare = (ImageButton)findViewById(R.id.button_share);
			btnShare.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {  	
		        	  if (Common.checkSDCardPermission(InputNote.this)) {
			           if (!Common.isFastClick()) {
			        	   saveToDb(true);
			           }
		        	  }
		          }
		    	});
			
		    // The row is loaded only after every view is bound, since getNote writes into the
		    // title, location, date and editor.
		    if (strOperator.equals("UPDATE")) {
			   	getNote(longRowId);
		    }
	
		    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			// The media-scan broadcast adds the new photo file to the gallery, and the photo is
			// then inserted into the editor.
			if (requestCode == Constant.CAMERA) {
	    	   // 让刚才生成的文件显示到相册
	    	   Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    	   File f = new File(mFileName);
	
	    	   Uri contentUri = Uri.fromFile(f);
	    	   mediaScanIntent.setData(contentUri);     
	    	   mediaScanIntent.addFlags(Constant.FLAG_RECEIVER_INCLUDE_BACKGROUND);
	    	   this.sendBroadcast(mediaScanIntent);			
				
				et_new_content.loadInsertImage(mFileName);
				return;
			} else if (requestCode == Constant.PICTURE && data != null) {
		           Uri selectedImage = data.getData();  
		           String[] filePathColumns = {MediaStore.Images.Media.DATA};  
		           Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);  
		           // No cursor, no row or no such column leaves the path null, and nothing is inserted.
		           String imagePath = null;
		           if (c != null) {
		           	try {
		           		int columnIndex = c.getColumnIndex(filePathColumns[0]);  
		           		// Reads the first row only, and only when the cursor found the DATA
		           		// column.
		           		if (c.moveToFirst() && columnIndex >= 0)
		           			imagePath = c.getString(columnIndex);  
		           	} finally {
		           		c.close();
		           	}
		           }
		           et_new_content.loadInsertImage(imagePath);
		           return;
		           
			}else if (requestCode == Constant.HELP) {
				// A finished help screen stops any speech still playing; its data is not read.
				Common.stopSpeech(getApplicationContext());
				return;
			}
			// Other request codes are voice-input results. data is dereferenced here without a
			// null check.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String str;
				// When Common.iFlytec returns 2 the request code is passed to getText; any other
				// value passes 0.
				if (Common.iFlytec(InputNote.this) != 2) {
					str = Common.getText(data, 0);
				} else {
					str = Common.getText(data, requestCode);
				}
				switch (requestCode) {
				case Constant.REQUEST_V_TITLE:
					Common.editText(txtTitle, str);
					break;
				case 22:
					Common.editText(txtLocat, str);
					break;
				case Constant.REQUEST_V_CONTENT:
					// lastFocusEdit is filled only when a block's mic was tapped, so a null leaves
					// the text unused.
					if (et_new_content.lastFocusEdit instanceof EditText) {
						Common.editText(et_new_content.lastFocusEdit, str);
					}
					break;
				default:
					break;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void saveToDb(boolean doShare) {
      String strContent = "";    
      String strDate1;
      String strTime1;
      strDate1 = Common._calendar2yyyyMMdd(mCalendar);
      strTime1 = Common._2hh_mm(mCalendar);
      
      // doShare is passed through so the editor can build its blocks for sharing.
      lstContent = et_new_content.buildEditData(doShare);
      // Only the first non-empty text block becomes the summary, with two spaces added. For
      // example, blocks "", "Buy milk", "Call" give "Buy milk  ". Whitespace-only text still
      // counts as non-empty.
      for(EditData e : lstContent) {
    	  if (e.dataType == EditData.TYPE_TEXT &&
    			  e.inputStr != null) {
		      if (e.inputStr.length() > 0) {  // 取第一个非空文本框的文字
		    	  strContent = strContent + e.inputStr + "  ";
		    	  break;
		      }
    	  }
      }

      String strTitle = txtTitle.getText().toString();      
      strTitle = strTitle.trim();
      
      // A note needs a summary or a title that is not blank after trimming; otherwise an error
      // dialog is shown and nothing is stored.
      if (strContent.length() == 0 && strTitle.length() == 0) {
			Common.showDialog(InputNote.this,
					getString(R.string.input_error),
					getString(R.string.content_error));
	      return;
      }

      String strLocat = txtLocat.getText().toString();

      long result;
      
      Bitmap bitmap = null;
      if (doShare) {
     	  // The bitmap is rendered before the database call, so the stored row and the shared
     	  // image come from the same screen.
     	  bitmap = createBitmap();
      }
      try {

		if (longRowId < 0) { // 插入
			RetValue ret = MemoryDbAdapter.createMemory(
					"1", strTitle,
					strContent, lstContent, strLocat, strDate1, "", strTime1,
					"", "", "", 0, 0, bitmap, null);
			result = ret.ret;
			// Insert success is any result other than -1.
			if (result != -1) {
				et_new_content.displayMicDel();
				if (doShare) {
					Common.shareImage(InputNote.this, bitmap, ret.bmpPath);
					mBmpFileName = ret.bmpPath;
					// Keeping the new row id turns the next save on this screen into an update.
					longRowId = ret.rowId;	
					et_new_content.displayMicDel();
					return;
				} else {
					Common.showTip(InputNote.this, "1"
							+ getString(R.string.insert_success_msg));
					setResult(RESULT_OK, null);
					finish();
				}
			} else {
				Common.showDialog(InputNote.this,
						getString(R.string.insert_error),
						getString(R.string.insert_error_msg));
				return;

			}
		} else { // 修改
			RetValue ret = MemoryDbAdapter.updateMemory(longRowId,
					"1",
					strTitle, strContent, lstContent, strLocat, strDate1, "",
					strTime1, "", "", "", 0, 0, mBmpFileName, bitmap, null);
			result = ret.ret;
			// Update success is only a result of exactly 1.
			if (result == 1) {
				if (doShare) {
					Common.shareImage(InputNote.this, bitmap, ret.bmpPath);
					mBmpFileName = ret.bmpPath;
					et_new_content.displayMicDel();	
					return;
				}else {
					Common.showTip(InputNote.this, "1"
							+ getString(R.string.update_success_msg));
					setResult(RESULT_OK, null);
					finish();
				}
			} else {
				Common.showDialog(InputNote.this,
						getString(R.string.update_error),
						getString(R.string.update_error_msg));
				return;
			}
		}
		
		// Reached only after a non-share success, following finish(), so the form is cleared after
		// the screen has been asked to close.
		txtTitle.setText("");
		txtLocat.setText("");
		btnDate.setText("");
		txtTitle.setFocusable(true);
      } catch (Exception e){
    	  e.printStackTrace();
    	  Common.showDialog(InputNote.this, getString(R.string.system_error), getString(R.string.db_error_msg));
      }
	}

    protected void getNote(long rowId) {
	    
	    Cursor mCursor = MemoryDbAdapter.selectMemory(rowId);
	    // The cursor is read without moveToFirst, so selectMemory has to return it already on the
	    // row. Its fields are copied out and it is closed before the content cursor is opened.
	    if (mCursor != null && !mCursor.isAfterLast()) {
	    	String dbDate1 = mCursor.getString(mCursor.getColumnIndex("data1"));
	    	String dbTime1 = mCursor.getString(mCursor.getColumnIndex("time1"));
	    	
	    	String dbLocat = mCursor.getString(mCursor.getColumnIndex("local")); 
	    	String dbTitle = mCursor.getString(mCursor.getColumnIndex("title"));
	    	mCursor.close();
	    	
	        // The stored date and time replace the default next-hour time set in onCreate.
	        mCalendar = Common._2Calendar(dbDate1, dbTime1);
	    	txtTitle.setText(dbTitle);
	    	txtLocat.setText(dbLocat);
	    	btnDate.setText(Common._calendar2yyyy_MM_dd_WW_HH_mm(mCalendar));
	    	
	    	Cursor content = MemoryDbAdapter.selectMemoryContent(rowId);
	    	// The picture path comes from the content rows, and the same cursor then fills the
	    	// editor blocks.
	    	mBmpFileName = Common.loadPaintPic(content);
	    	et_new_content.showContentData(content);
	    	content.close();

	    } else {
	         Common.showDialog(InputNote.this,
	    		       getString(R.string.system_error),
	    		       getString(R.string.db_error_msg));		        	
	    	if (mCursor != null) {
	    		mCursor.close();	    	
	    	}
	    }
    }

          
    @Override
    protected void onResume() {
    	super.onResume();
    	// The database is opened only when storage permission is granted (0) and it is not open
    	// yet. Resuming after a permission grant therefore opens it.
    	int ret = PermissionGrant.isPermissionSDCard(this);
    	if (ret == 0) {
			if (MemoryDbAdapter.mDb == null) {
				Common.openDB();
			}
    	}
    }
    public Bitmap createBitmap() {

    	// The size is the window size given in onCreate, so a 1080x1920 window gives an ARGB_8888
    	// bitmap of 1080*1920*4 = 8,294,400 bytes.
    	int h = et_new_content.mHeight;
      	int w = et_new_content.mWidth;
 
        Bitmap bmp = Bitmap.createBitmap(w, h,
                  Bitmap.Config.ARGB_8888);  

        Canvas c = new Canvas(bmp);
   	  	// The white fill goes first, so transparent areas of frameLayout come out white in the
   	  	// shared image.
   	  	c.drawColor(getResources().getColor(R.color.white));
   	  	frameLayout.draw(c);
        return bmp;
  }
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target path in the saved state, so a recreated activity can still find
		// the photo.
		outState.putString("PHOTO", mFileName);
	}
	@Override
	public void onStop() {
	    super.onStop();
	    // Each stop sets RESULT_OK in place of the RESULT_CANCELED set in onCreate.
	    setResult(RESULT_OK, null);
	}
	@Override
	protected void onDestroy() {
		// If the note was never saved, the list is built here only so that every block's bitmap
		// gets released.
		// Started without extras, the screen has no editor and nothing to release.
		if (lstContent == null && et_new_content != null) {
			lstContent = et_new_content.buildEditData(false);
		}
		// Each block releases its bitmap, whether or not the note was saved.
		if (lstContent != null && lstContent.size() > 0) {
			for(EditData e : lstContent) {			
				e.releaseBmp();
	    	}
	    }
		super.onDestroy();
	}
}
