package com.gallabex.display;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import com.gallabex.R;
import com.gallabex.alarms.AlarmStateManager;
import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.interfaces.ShapesInterface;
import com.gallabex.paintpad.interfaces.ToolInterface;
import com.gallabex.paintpad.painttools.BlurPen;
import com.gallabex.paintpad.painttools.PenAbstract;
import com.gallabex.paintpad.painttools.PlainPen;
import com.gallabex.paintpad.shapes.ShapeAbstract;
import com.gallabex.paintpad.utils.BitMapUtils;
import com.gallabex.paintpad.utils.PaintConstants;
import com.gallabex.paintpad.view.PaintView;
import com.gallabex.provider.Remind;
import com.gallabex.xrichtext.EditData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * All members are static and share one connection in mDb, so openDB must run before any query
 * method, and closeDB affects every caller at once.
 */
public class MemoryDbAdapter
  {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_MEMID = "mem_id";
    public static final String KEY_SEQ = "seq_no";
    public static final String KEY_CREATED = "created_date";
    public static final String KEY_TYPE = "memory_type";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TEXT = "text";
    public static final String KEY_DATE1 = "data1";
    public static final String KEY_DATE2 = "data2";
    public static final String KEY_DATE = "data";
    public static final String KEY_TIME1 = "time1";
    public static final String KEY_TIME2 = "time2";
    public static final String KEY_TIME = "time";
    public static final String KEY_LOCAL = "local";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_URI = "uri";
    public static final String KEY_REMIND_TYPE = "hint_type";
    public static final String KEY_MEMO = "memo";
    public static final String KEY_ALERT = "alert";
    public static final String KEY_OTHER = "other";
    public static final String KEY_NUMBER1 = "number1";
    public static final String KEY_NUMBER2 = "number2";
    public static final String KEY_NUMBER3 = "number3";
    public static final String KEY_NUMBER4 = "number4";
    public static final String KEY_NUMBER5 = "number5";
    public static final String KEY_NUMBER6 = "number6";
    public static final String KEY_NUMBER7 = "number7";
    public static final String KEY_NUMBER8 = "number8";
    public static final String KEY_PEN_SIZE = "pen_size";
    public static final String KEY_PEN_STYLE = "pen_style";
    public static final String KEY_PEN_COLOR = "pen_color";
    public static final String KEY_PEN_EFFECT = "pen_effect";
        
    public static final String KEY_PEN_TYPE = "pen_type";
    

    public static final String KEY_CHAR1 = "char1_3";
    public static final String KEY_CHAR2 = "char2_5";
    public static final String KEY_CHAR3 = "char3_5";
    public static final String KEY_CHAR4 = "char4_10";
    public static final String KEY_CHAR5 = "char5_10";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_NAME = "name";
    public static final String KEY_RELATIVE = "relative";

    public static final String KEY_MAP = "bitMap";
    public static final String KEY_MAP1 = "bitMap1";
    public static final String KEY_MAP2 = "bitMap2";
    public static final String KEY_MAP3 = "bitMap3";
    public static final String KEY_MAP4 = "bitMap4";
    public static final String KEY_MAP5 = "bitMap5";

    public static final String KEY_TEXT1 = "text1";
    public static final String KEY_TEXT2 = "text2";
    public static final String KEY_TEXT3 = "text3";
    public static final String KEY_TEXT4 = "text4";
    public static final String KEY_TEXT5 = "text5";
    public static final String KEY_SPEAKER_ON="number1_1";
    
    /**
     * The two groups of type codes share values: "1" is both TYPE_NOTE and TYPE_DAY, "2" is both
     * TYPE_REMIND and TYPE_MONTH, and so on. A stored code does not tell the groups apart, so only
     * the context of the comparison does.
     */
    public static final String TYPE_NOTE = "1";
    public static final String TYPE_DAY = "1";
    public static final String TYPE_REMIND = "2";
    public static final String TYPE_MONTH = "2";
    public static final String TYPE_HAND = "3";
    public static final String TYPE_YEAR = "3";
    public static final String TYPE_MEMO = "4";
    public static final String TYPE_ONCE = "4";
    public static final String TYPE_LABEL = "5";
    public static final String TYPE_WEEK = "5";

    
    public static final String DB_TABLE_MEMORY = "memory";
    public static final String DB_TABLE_BLOB = "mem_blob";
    public static final String DB_TABLE_SHAPES = "mem_shapes";
    public static final String DB_TABLE_RELATIVE = "relative";	

    private static final String TAG = "MemoryDbAdapter";
    private static final int DATABASE_VERSION = 117;
    private static DatabaseHelper mDbHelper = null;
    public static SQLiteDatabase mDb = null;

    public static String mDbName;
    public static SQLiteDatabase.CursorFactory mFactory;
    private static Context mContext;
    public static int isClose = 0;
    /**
     * The first DatabaseHelper passes 101 to the superclass and then raises this to 117. The
     * overridden getWritableDatabase compares the stored version against this field, so 117 is
     * what the file is stamped with.
     */
    public static int mNewVersion = 101;
    public static boolean mIsInitializing = false;
    public static final int DB_MODE = 0;
    public static final String MEMORY_IDX = "memory_idx";
    public static final String BLOB_IDX = "blob_idx";
    public static final String REMIND_IDX = "hint_idx";
    private static final String CREATE_MEMORY = "CREATE TABLE "
	    + DB_TABLE_MEMORY
	    + "("
	    + KEY_ROWID
	    + " integer primary key autoincrement, "
	    + KEY_CREATED
	    + " date not null, "
	    + KEY_TYPE
	    + " char(1) not null, "
	    + KEY_TITLE
	    + " text, "
	    + KEY_DATE1
	    + " date, "
	    + KEY_DATE2
	    + " date, "
	    + KEY_TIME1
	    + " time, " + KEY_TIME2 + " time, " + KEY_LOCAL + " text, "
	    + KEY_CONTENT + " text, " + KEY_URI + " text, " + KEY_MEMO
	    + " text, " + KEY_OTHER + " text, " + KEY_NUMBER1 + " NUMERIC,"
	    + KEY_NUMBER2 + " NUMERIC," + KEY_NUMBER3 + " NUMERIC,"
	    + KEY_NUMBER4 + " NUMERIC," + KEY_NUMBER5 + " NUMERIC,"
	    + KEY_NUMBER6 + " NUMERIC," + KEY_REMIND_TYPE + " char(1) not null, "
	    + KEY_ALERT + " text, " + KEY_TEXT1 + " text, " + KEY_TEXT2
	    + " text, " + KEY_TEXT3 + " text," + KEY_TEXT4 + " text,"
	    + KEY_TEXT5 + " text" + ")";

    private static final String CREATE_MEMORY_IDX =
	    "CREATE INDEX "
		    + MEMORY_IDX
		    + " ON "
		    + DB_TABLE_MEMORY
		    + "("
		    + KEY_TYPE
		    + ","
		    + KEY_CREATED
		    + ")"
		    ;

    private static final String CREATE_BLOB = "CREATE TABLE "
	    + DB_TABLE_BLOB + "(" + KEY_ROWID
	    + " integer primary key autoincrement, " + KEY_MEMID
	    + " integer not null, " + KEY_SEQ + " integer not null, "
	    + KEY_MEMO + " text, " + KEY_OTHER + " text, " + KEY_NUMBER1
	    + " NUMERIC," 	    + KEY_NUMBER2 + " NUMERIC," 	    + KEY_CHAR1
	    + " char(3)," 	    + KEY_CHAR2 + " char(5)," 	    + KEY_TEXT1
	    + " text," 	    + KEY_TEXT2 + " text," + KEY_MAP1 + " blob " + ")";

    /**
     * seq_no must be unique within one memory. insertContent relies on this by numbering from 0 on
     * each write.
     */
    private static final String CREATE_BLOB_IDX =
	    "CREATE UNIQUE INDEX "
		    + BLOB_IDX
		    + " ON "
		    + DB_TABLE_BLOB
		    + "("
		    + KEY_MEMID + "," + KEY_SEQ
		    + ")"
		    ;

    private static final String CREATE_SHAPES = "CREATE TABLE "
	    + DB_TABLE_SHAPES + "(" + KEY_ROWID
	    + " integer primary key autoincrement, " + KEY_MEMID
	    + " integer not null, " + KEY_SEQ + " integer not null, "
	    + KEY_TYPE + " integer not null, " + KEY_NUMBER1
	    + " NUMERIC,"
	    + KEY_NUMBER2 + " NUMERIC,"
	    + KEY_NUMBER3 + " NUMERIC,"
	    + KEY_NUMBER4 + " NUMERIC,"
	    + KEY_NUMBER5 + " NUMERIC,"
	    + KEY_NUMBER6 + " NUMERIC,"
	    + KEY_NUMBER7 + " NUMERIC,"
	    + KEY_NUMBER8 + " NUMERIC,"
	    + KEY_PEN_SIZE + " NUMERIC,"
	    + KEY_PEN_STYLE + " NUMERIC,"
	    + KEY_PEN_COLOR + " NUMERIC,"
	    + KEY_PEN_EFFECT + " NUMERIC,"
	    + KEY_PEN_TYPE + " NUMERIC,"
	    + KEY_CHAR1 + " char(3)," 
	    + KEY_CHAR2 + " char(5)," 
	    + KEY_TEXT1	+ " text," 
	    + KEY_TEXT2 + " text" + ")";

    /**
     * Unlike the other tables, this one is created only if missing.
     */
    private static final String CREATE_RELATIVE =
	    "CREATE TABLE IF NOT EXISTS "
		    + DB_TABLE_RELATIVE
		    + "("
		    + KEY_ROWID
		    + " integer primary key autoincrement, "
		    + KEY_PHONE
		    + " text not null, "
		    + KEY_NAME
		    + " text not null, "
		    + KEY_RELATIVE
		    + " text, "
		    + KEY_OTHER
		    + " text, "
		    + KEY_NUMBER1
		    + " NUMERIC,"
		    + KEY_NUMBER2
		    + " NUMERIC,"
		    + KEY_CHAR1
		    + " char(3)," + KEY_CHAR2 + " char(5)," + KEY_TEXT1
		    + " text," + KEY_TEXT2 + " text" + ")";

    public MemoryDbAdapter()
      {
      }

    /**
     * get the db file in the db directory
     * 
     * @param dbname
     * @return the db file, or null if there is no db directory
     */
    public static File getDbFile (String dbname)
      {
	// Returns null when Common.getDbDir gives null or an empty string.
	File dbFile = null;
	String defaultDir = Common.getDbDir();
	if (defaultDir != null && !"".equals(defaultDir))
	  {
	    String dpf = defaultDir + "/" + dbname + ".db";
	    Log.d("DatabasePath", dpf);
	    dbFile = new File(dpf);
	  }
	return dbFile;
      }

    public static void openDB (Context context) throws SQLException
      {
	if (mDbHelper == null || mDb == null)
	  {
	    // The name is fixed. For a directory D, getDbFile gives D/MemoNote.db.
	    mDbName = "MemoNote";
	    // The context is stored before the helper exists because the error toast in
	    // getWritableDatabase uses it.
	    mContext = context;
	    if (mDbHelper == null)
		mDbHelper = new DatabaseHelper(context);
	    mDb = mDbHelper.getWritableDatabase();
	  }
      }

    public static void closeDB ()
      {
	// Requires an earlier openDB. Clearing mDb makes the next openDB reopen the file.
	mDbHelper.close();
	mDb = null;
      }

    private static class DatabaseHelper extends SQLiteOpenHelper
      {
	DatabaseHelper(Context context)
	  {
	    super(context, mDbName, null, MemoryDbAdapter.mNewVersion);
	    MemoryDbAdapter.mFactory = null;
	    MemoryDbAdapter.mNewVersion=DATABASE_VERSION;
	  }

	@Override
	public void onCreate(SQLiteDatabase db)
	  {
	    try
	     {
		Log.d(TAG, CREATE_MEMORY);
		db.execSQL(CREATE_MEMORY);
		Log.d(TAG, CREATE_MEMORY_IDX);
		db.execSQL(CREATE_MEMORY_IDX);
		Log.d(TAG, CREATE_BLOB);
		db.execSQL(CREATE_BLOB);
		Log.d(TAG, CREATE_BLOB_IDX);
		db.execSQL(CREATE_BLOB_IDX);
		Log.d(TAG, CREATE_SHAPES);
		db.execSQL(CREATE_SHAPES);
		db.execSQL(CREATE_RELATIVE);
	    }
	    catch (SQLException e)
	      {
		e.printStackTrace();
		// getWritableDatabase then rolls back, leaving the version for the next open to retry.
		throw e;
	      }
	  }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	  {
	    try
	      {
		// Any version change, including a downgrade, drops every table and recreates them empty.
		// Rows and shapes are not carried over, and image files on disk are left behind.
		db.execSQL("DROP INDEX IF EXISTS " + MEMORY_IDX);
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_MEMORY);
		db.execSQL("DROP INDEX IF EXISTS " + BLOB_IDX);
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_BLOB);
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_SHAPES);
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_RELATIVE);

		onCreate(db);
	      }
	    catch (SQLException e)
	      {
		e.printStackTrace();
		throw e;
	      }
	  }

	@Override
	public synchronized SQLiteDatabase getWritableDatabase()
	  {
	    if (mDb != null && mDb.isOpen() && !mDb.isReadOnly())
		{
		  return mDb; // The database is already open for business
		}

	    // onCreate or onUpgrade calling back into this method would otherwise reopen the file
	    // while it is half built.
	    if (mIsInitializing)
		{
		  throw new IllegalStateException("getWritableDatabase called recursively");
		}

	    boolean success = false;
	    SQLiteDatabase db = null;

	    try
	      {
		mIsInitializing = true;
		// Without a name the database lives only in memory and is lost on close.
		if (mDbName == null)
		  {
		    db = SQLiteDatabase.create(null);
		  }
		else
		  {
		    db = SQLiteDatabase.openOrCreateDatabase(
			getDatabasePath(mDbName).getPath(), null);
		  }

		// A fresh file reports version 0 and gets onCreate. Any other value differing from
		// mNewVersion, such as 101, goes through onUpgrade.
		int version = db.getVersion();
		if (version != mNewVersion)
		  {
		    // Creation or upgrade and setVersion commit together. An exception, an SQLException
		    // that onCreate or onUpgrade passes on too, leaves the version unchanged so the next
		    // open retries.
		    db.beginTransaction();
		    try
		      {
			if (version == 0)
			  {
			    onCreate(db);
			  }
			else
			  {
			    onUpgrade(db, version, mNewVersion);
			  }
			db.setVersion(mNewVersion);
			db.setTransactionSuccessful();
		      }
		    finally
		      {
			db.endTransaction();
		      }
		  }
		onOpen(db);
		success = true;
	      }
	    catch (Exception e)
	      {
		success = false;
		Common.showTipLong(mContext, mContext.getString(R.string.db_error_msg));
		// finally closes db, so no connection is handed out and the next openDB tries again.
		return null;
	      }
	    finally
	      {
		mIsInitializing = false;
		if (success)
		  {
		    // A replacement connection is only installed after success, and any older one is
		    // closed first so just one stays in mDb.
		    if (mDb != null)
		      {
			try
			  {
			    mDb.close();
			  }
			catch (Exception e)
			  {
			  }

		      }
		    mDb = db;
		  }
		else
		  {
		    if (db != null)
		      db.close();
		    db = null;
		  }
	      }
	    return db;
	  }

	@Override
	public synchronized void close()
	  {
	    if (mIsInitializing)
		throw new IllegalStateException("closed during initialization");

	    if (mDb != null && mDb.isOpen())
	      {
		mDb.close();
		mDb = null;
	      }
	  }

	public File getDatabasePath(String dbname)
	  {
	    File dbFile = getDbFile(dbname);
	    boolean isFileCreateSuccess = false;
	    // A missing file is created empty so it can be opened. null is returned when creation
	    // fails.
	    if (!dbFile.exists())
	      {
		try
		  {
		    isFileCreateSuccess = dbFile.createNewFile();
		  }
		catch (IOException e)
		  {
		     e.printStackTrace();
		  }
	      } else {isFileCreateSuccess=true;}
	    if (!isFileCreateSuccess)
	      dbFile = null;
	    return dbFile;
	  }

      }

    /**
     * add a reminder.
     * 
     * @param context
     * @param remind
     * @return the id of the new entry.
     */
    public static long createRemind (Context context, Remind remind)
      {
	ContentValues values = Remind.createContentValues(remind);
	long rowId = mDb.insert(DB_TABLE_MEMORY, null, values);
	// insert returns -1 on failure. The id is assigned and the alarm armed only for a stored row.
	if (rowId > 0)
	  {
	    remind.id = rowId;
	    // enable the alarm if needed.
	    if (remind.enabled)
		setupAlarmInstance(context, remind);
	  }

	return rowId;
      }

    /**
     * Build the values of a memory row from the given fields.
     * 
     * @return the values to insert or update
     */
    public static ContentValues setMemoryValue (String type, String title,
	    String txtContent, String local, String dt1, String dt2, String t1,
	    String t2, String memo, String alert, int hour1, int hour2)
      {
	String strCreateDate = Common._getCreated(dt1, t1);

	ContentValues initialValues = new ContentValues();
	initialValues.put(KEY_CREATED, strCreateDate);
	initialValues.put(KEY_TYPE, type);
	initialValues.put(KEY_TITLE, title);
	initialValues.put(KEY_CONTENT, txtContent);
	initialValues.put(KEY_LOCAL, local);
	initialValues.put(KEY_DATE1, dt1);
	initialValues.put(KEY_DATE2, dt2);
	initialValues.put(KEY_TIME1, t1);
	initialValues.put(KEY_TIME2, t2);
	initialValues.put(KEY_MEMO, memo);
	// The alert argument is written to the other column, not to alert.
	initialValues.put(KEY_OTHER, alert);

	initialValues.put(KEY_NUMBER1, hour1);
	initialValues.put(KEY_NUMBER2, hour2);
	// Every memory saved here gets hint_type Remind.SILENCE, which satisfies that column's not-null
	// constraint.
	initialValues.put(KEY_REMIND_TYPE, Remind.SILENCE);

	return initialValues;
      }

    /**
     * Create a new memory with its content items and shapes. A given bitmap
     * is saved to a file and added to the content as an image item.
     * 
     * @return the new rowId and the saved bitmap path
     */
    public static RetValue createMemory (String type, String title,
	    String txtContent, List<EditData> content, String local, String dt1,
	    String dt2, String t1, String t2, String memo, String alert,
	    int hour1, int hour2, Bitmap bmp, ArrayList<ToolInterface> paints)
      {

	ContentValues initialValues = setMemoryValue(type, title, txtContent,
	    local, dt1, dt2, t1, t2, memo, alert, hour1, hour2);

	long i = mDb.insert(DB_TABLE_MEMORY, null, initialValues);
	String bmpPath = null;
	if (bmp != null)
	  {
	    bmpPath = SaveBitmap2SDCard(bmp);
	    if (bmpPath != null)
	      {
		// Data type 2 marks an image item. deleteOldNotes joins on number1=2 to find the files to
		// delete.
		EditData e = new EditData(EditData.TYPE_PIC, "", bmpPath, null);
		if (content == null)
		    content = new ArrayList<EditData>();
		content.add(e);

	      }
	  }
	if (content != null && content.size() > 0)
	  {
	    insertContent(i, content);
	  }
	if (paints != null && paints.size() > 0)
	    insertShapes(i, paints);
	return new RetValue(0, bmpPath, i);
      }

    /**
     * 
     * @param bmp
     * @param bmpPath
     *            can be null,use path
     * @return the bmp path that can be save to db; bmpPath itself if bmp is null
     */
    public static String SaveBitmap2SDCard (Bitmap bmp, String bmpPath)
      {
	String r;
	// A null bmp keeps the existing path, letting callers re-add an unchanged image. An empty path
	// gets a new time-named file.
	if (bmp == null)
	    return bmpPath;

	if (bmpPath == null || bmpPath.isEmpty())
	  r=SaveBitmap2SDCard(bmp);
	else
	    r=SaveBitmap2SDCard(bmpPath, bmp);

	return r;
      }

    public static String SaveBitmap2SDCard (Bitmap bmp)
      {
	if (bmp == null)
	    return null;

	String DBDir = Common.getDbDir();
	if (DBDir == null)
	    return null;

	/* Save the bitmap as a png named by the current time */
	String bmpfile = DBDir + File.separator
		+ Common._calendar2yyyyMMdd_HHmmss_SSS() + ".png";
	if (BitMapUtils.saveToSdCard(bmpfile, bmp))
	  {
	    Common.sendUpdateBroadCast(bmpfile);
	    return bmpfile;
	  }
	else
	    return null;
      }

    public static String SaveBitmap2SDCard (String bmpfile, Bitmap bmp)
      {
	if (bmp == null || bmpfile == null || bmpfile.isEmpty())
	    return null;

	/* Replace the existing file */
	Common.deleteFile(bmpfile);
	if (BitMapUtils.saveToSdCard(bmpfile, bmp))
	  {
	    Common.sendUpdateBroadCast(bmpfile);
	    return bmpfile;
	  }
	else
	    return null;
      }

    public static void insertContent (Long i, List<EditData> content)
      {
	    if (content != null && content.size() > 0)
	      {
		ContentValues initialValues = new ContentValues();
		for (int im = 0; im < content.size(); im++)
		  {
         		    	EditData editData=content.get(im);
         		    	// One ContentValues is reused and cleared for each item, so no field leaks
         		    	// from one row into the next.
         		    	initialValues.clear();
         		    	initialValues.put(KEY_MEMID, i);
		        	// The list index becomes seq_no. This keeps (mem_id, seq_no) unique and lets
		        	// selectMemoryContent restore the order.
		        	initialValues.put(KEY_SEQ, im);
		        	initialValues.put(KEY_NUMBER1, editData.dataType);
		        	initialValues.put(KEY_TEXT1, editData.inputStr);
		                initialValues.put(KEY_TEXT2, editData.imagePath);                
		        	mDb.insert(DB_TABLE_BLOB, null, initialValues);
		  }		
	      }

      }
    
    public static void insertShapes(Long rowId, ArrayList<ToolInterface> paints) {
	if(paints!=null && paints.size()>0)
	  {
            int seq=0;
            for(int i=0;i<paints.size();i++)
              {
        	  ToolInterface paint=paints.get(i);
        	  
        	  // Tools that are not Shapable are not stored. The cast below requires every Shapable
        	  // tool to also be a PenAbstract.
        	  if(paint instanceof Shapable)
        	    {
		      ShapeAbstract s = (ShapeAbstract) ((PenAbstract) paint).getShape();
        		// Erased shapes are dropped, so they do not come back when the memory is reloaded.
        		if(s.isErased())
        		    continue;
        		ArrayList<ContentValues> aList=(s.toDb(0));
        		for(int j=0;j<aList.size();j++)
        		  {
        		    ContentValues initialValues = aList.get(j);
        		    initialValues.put(KEY_MEMID, rowId);
        		    // seq keeps counting across shapes, so ORDER BY seq_no replays rows shape by
        		    // shape, and a shape's extra rows directly follow its first row.
        		    initialValues.put(KEY_SEQ, seq++);
        		    // the pen is stored with the first row of the shape
        		    if(j==0)
        		      {
        			PenAbstract p=(PenAbstract) paint;
    				initialValues.put(KEY_PEN_SIZE, p.getPenSize());
            			initialValues.put(KEY_PEN_COLOR, p.getPenColor());
        			initialValues.put(KEY_PEN_EFFECT, p.getEffectIdx());
            			initialValues.put(KEY_PEN_STYLE, p.getPenStyle());
    				// These pen type codes are passed back to PaintView.newPen when shapes are
    				// read, so the two must stay in step.
    				if(p instanceof PlainPen)
    				    initialValues.put(KEY_PEN_TYPE, PaintConstants.PEN_TYPE.PLAIN_PEN);
    				else if(p instanceof BlurPen)
    				    initialValues.put(KEY_PEN_TYPE, PaintConstants.PEN_TYPE.BLUR);
    				else
    				    initialValues.put(KEY_PEN_TYPE, PaintConstants.PEN_TYPE.EMBOSS);
        		      }
    		        mDb.insert(DB_TABLE_SHAPES, null, initialValues);
    		      
        		  }
        	    }
              }
	  }

    }
    public static long updateAlarm(Remind remind) {

	ContentValues values = Remind.createContentValues(remind);

	return mDb.update(DB_TABLE_MEMORY, values, "_id=" + remind.id, null);
    }

    /**
     * update a reminder.
     * 
     * @param context
     * @param remind
     * @return the number of affected rows.
     */
    public static long updateRemind (Context context, Remind remind)
      {
	// This holds the number of updated rows, not an id.
	long rowId = updateAlarm(remind);

	// start by first canceling the existing alarm.
	AlarmStateManager.unregisterInstance(context, remind, true);

	// then enable the alarm if needed.
	if (remind.enabled)
	    setupAlarmInstance(context, remind);

	return rowId;
      }

    /**
     * Update the memory with the given rowId and replace its content items
     * and shapes. A given bitmap is saved to oldBmpPath, or to a new file if
     * there is none.
     * 
     * @return the number of updated rows and the bitmap path
     */
    public static RetValue updateMemory (long rowId, String type,
	    String title, String txtContent, List<EditData> content,
	    String local, String dt1, String dt2, String t1, String t2,
	    String memo, String alert, int hour1, int hour2, String oldBmpPath,
	    Bitmap bmp, ArrayList<ToolInterface> paints)
      {
	ContentValues args = setMemoryValue(type, title, txtContent, local,
	    dt1, dt2, t1, t2, memo, alert, hour1, hour2);

	int i = mDb.update(DB_TABLE_MEMORY, args, KEY_ROWID + "=" + rowId, null);
	
	// With a null bmp this returns oldBmpPath unchanged. The old image is then added back as an
	// item, which matters because all content rows are deleted below. If both are null, no image
	// item is added.
	String s=SaveBitmap2SDCard(bmp, oldBmpPath);
	if(s!=null)
	  {
	    EditData ed=new EditData(EditData.TYPE_PIC, "", s, null); 
	    if (content == null)
		content = new ArrayList<EditData>();
	    content.add(ed);
	                
	  }
	// Content and shapes are replaced wholesale rather than merged. Deleting first frees every
	// (mem_id, seq_no) pair, so the unique blob index accepts the renumbered rows starting from 0.
	mDb.delete(DB_TABLE_BLOB, KEY_MEMID + "=" + rowId, null);
	if (content != null && content.size() > 0)
	  {
		insertContent(rowId, content);
	  }
	mDb.delete(DB_TABLE_SHAPES, KEY_MEMID + "=" + rowId, null);
	if (paints != null && paints.size() > 0)
	    insertShapes(rowId, paints);

	return new RetValue(i,s,rowId);
      }

    /**
     * Return a Cursor positioned at the memory with the given rowId
     * 
     * @return Cursor over the memory
     */
    public static Cursor selectMemory (long rowId)
      {
	String[] args={Long.toString(rowId)};
	Cursor mCursor = mDb.rawQuery("SELECT * FROM "+DB_TABLE_MEMORY+" WHERE "+KEY_ROWID+"=?",args);

	// With no matching row the cursor is after the last row. getRemindById checks that before
	// reading.
	if (mCursor != null)
	    mCursor.moveToFirst();
	return mCursor;

      }

    public static Cursor selectMemoryContent (long rowId)
      {
	String[] args={Long.toString(rowId)};
	// The cursor is returned unpositioned, and the caller closes it.
	return mDb.rawQuery("SELECT * FROM "+DB_TABLE_BLOB+" WHERE "+KEY_MEMID+"=? ORDER BY "+KEY_SEQ,args);

      }
    public static ArrayList<ToolInterface> selectMemoryShapes (long rowId)
      {
	String[] selectionArgs={Long.toString(rowId)};
	ArrayList<ToolInterface>paints=new ArrayList<ToolInterface>();
	int mCurrentShapeType;
	ShapesInterface mCurrentShape=null;
	Cursor c = mDb.rawQuery("SELECT * FROM " + DB_TABLE_SHAPES+" WHERE "+KEY_MEMID+"=?" +" ORDER BY "+KEY_SEQ,selectionArgs);
	if(c!=null)
	  {
	    c.moveToFirst();
	    while(!c.isAfterLast())
	      {
		// Positional indexes follow the column order of CREATE_SHAPES: 3 is memory_type and 12 to
		// 16 are pen_size, pen_style, pen_color, pen_effect and pen_type. Adding a column before
		// these shifts them.
		mCurrentShapeType=c.getInt(3);
		// a shape type of -1 marks a follow-up row of the current shape
		if(mCurrentShapeType!=PaintConstants.SHAPE.CONTINUE)
		  {
		    int penSize=c.getInt(12);
		    int penStyle=c.getInt(13);
		    int penColor=c.getInt(14);
		    int penEffectIdx=c.getInt(15);
		    int penType=c.getInt(16);
		    ToolInterface mCurrentPainter=PaintView.newPen(penType,penSize,penColor,penStyle,penEffectIdx);
		    mCurrentShape=PaintView.newShape(mCurrentShapeType,mCurrentPainter);
		    // Only the pens are returned. Each head row adds exactly one entry.
		    paints.add(mCurrentPainter);//add a painter
		    ((ShapeAbstract)mCurrentShape).fromDb(c);
		  }
		else
		  {
		    // A follow-up row that arrives before any head row has no shape to join and is
		    // skipped.
		    if(mCurrentShape!=null)
		      {
			((ShapeAbstract)mCurrentShape).fromDb(c);
		      }
		  }
		c.moveToNext();
	      }
	    c.close();
	 }
	return paints;    
      }
    /**
     * select reminders.
     * 
     * @return a list of reminders.
     */
    public static List<Remind> selectReminds (String where,
	    String[] selectionArgs, String groupBy, String having, String orderBy)
      {
	List<Remind> reminds = new ArrayList<Remind>();

	Cursor mCursor = mDb.query(DB_TABLE_MEMORY, null, where, selectionArgs,
	    groupBy, having, orderBy);
	if (mCursor != null)
	  {
	    mCursor.moveToFirst();
	    while (!mCursor.isAfterLast())
	      {
		Remind remind = new Remind(mCursor);
		reminds.add(remind);
		mCursor.moveToNext();
	      }

	    mCursor.close();
	  }
	return reminds;
      }

    /**
     * delete the memory with the given rowId, its content, shapes and bitmap file
     * 
     * @param rowId
     *            id of memory to delete
     * @return the number of deleted memory rows
     */
    public static int deleteMemory (long rowId,String bmpPath)
      {
	// The file is removed before the rows, and only the count of deleted memory rows is returned.
	if(bmpPath!=null && !bmpPath.isEmpty())
	  {
		Common.deleteFile(bmpPath);
	  }
	
	mDb.delete(DB_TABLE_BLOB, KEY_MEMID + "=" + rowId, null);
	mDb.delete(DB_TABLE_SHAPES, KEY_MEMID + "=" + rowId, null);
	return (int) deleteRemind(rowId);
      }

    /**
     * delete the reminder with the given rowId
     * 
     * @param rowId
     *            id of reminder to delete
     * @return the number of deleted rows
     */
    public static long deleteRemind (long rowId)
      {
	// A deleted reminder's alarm must not stay scheduled; the cancel needs only its id.
	Remind remind = new Remind();
	remind.id = rowId;
	AlarmStateManager.unregisterInstance(Common.mCtx, remind, true);
	String whereClause = KEY_ROWID + "=" + rowId;
	return mDb.delete(DB_TABLE_MEMORY, whereClause, null);
      }

    /**
     * delete the memories of the given types dated before the given day
     * 
     * @param type
     *            comma separated list of memory types
     * @param toDay
     * @return the number of deleted rows
     */
    public static long deleteOldNotes (String type, String toDay)
      {
	long r = 0;

	// The LEFT JOIN keeps memories that have no image item (text2 is then null). A memory with
	// several image items yields one row per image, so each file is deleted. Later rows for the
	// same id delete no further memory rows and add 0 to the count.
	String strSQL = "SELECT m." + KEY_ROWID + ",m." + KEY_TYPE
		+ ",b." + KEY_TEXT2 + " FROM " + DB_TABLE_MEMORY
		+ " AS m LEFT JOIN " + DB_TABLE_BLOB
		+ " AS b ON m." + KEY_ROWID + "=b." + KEY_MEMID
		+ " AND b." + KEY_NUMBER1 + "=2 WHERE m." + KEY_DATE1 + "<'" +
		toDay + "' AND " + "m." + KEY_TYPE + " IN (" + type + ")";

	Cursor c = mDb.rawQuery(strSQL, null, null);

	if (c != null)
	  {
	    c.moveToFirst();
	    while (!c.isAfterLast())
	      {
		// Reminders have no content or shapes, so only their memory row is deleted.
		if ((MemoryDbAdapter.TYPE_REMIND).equals(c.getString(1)))
		    r += deleteRemind(c.getLong(0));
		else
		  {
		    r += deleteMemory(c.getLong(0),c.getString(2));
		  }
		c.moveToNext();
	      }
	    c.close();
	  }
	return r;
      }

    /**
     * Return a Cursor over the memories in the date period, of the given type
     * and matching the search text; empty arguments are not used as filters.
     * 
     * @return Cursor ordered by date and time
     */
    public static Cursor getMemoryWherePeriod (String strFromDate,
	    String strToDate, String strType, String strSearch)
      {
	String where = "";
	String strSQL = "SELECT * FROM " + DB_TABLE_MEMORY;
	List<String> selectionArgs = new ArrayList<String>();
	// All four arguments must be non-null. An empty string turns that filter off, and BETWEEN
	// includes both end dates.
	if (strFromDate.length() > 0 && strToDate.length() > 0)
	  {
	    where = " WHERE (" + KEY_DATE1 + " BETWEEN ? AND ?)";
	    selectionArgs.add(strFromDate);
	    selectionArgs.add(strToDate);
	  }
	if (strType.length() > 0)
	  {
	    if (where.length() > 0)
		where += " AND " + KEY_TYPE + " = ?";
	    else
		where = " WHERE " + KEY_TYPE + " = ?";
	    selectionArgs.add(strType);
	  }
	if (strSearch.length() > 0)
	  {
	    if (where.length() > 0)
		where += " AND (" + KEY_TITLE + " LIKE ? OR " + KEY_CONTENT + " LIKE ?)";
	    else
		where = " WHERE (" + KEY_TITLE + " LIKE ? OR " + KEY_CONTENT + " LIKE ?)";
	    // The text is wrapped as %text%, e.g. "ab" becomes "%ab%". A % or _ typed by the user also
	    // acts as a wildcard.
	    selectionArgs.add("%" + strSearch + "%");
	    selectionArgs.add("%" + strSearch + "%");
	  }

	strSQL += where +" ORDER BY "+KEY_DATE1 +","+KEY_TIME1;

	return mDb.rawQuery(strSQL, selectionArgs.toArray(new String[0]));
      }

    /**
     * return next hints after calendar.
     * 
     * @param calendar
     * @return a list of hints.
     */
    public static List<Remind> getRemindAfterCalendar (Calendar calendar)
      {
	String dateString = Common._calendar2yyyyMMdd(calendar);
	String timeString = Common._2hh_mm(calendar);

	// AND binds tighter than OR: rows dated later, or the same day with time2 at or after the
	// current time. For example, at 09:30 a time2 of "09:30" is kept and "09:29" is not.
	String where = KEY_DATE2 + ">'" + dateString + "' OR " + KEY_DATE2 + "='"
	    + dateString + "' AND " + KEY_TIME2 + ">='" + timeString + "'";
	String orderBy = KEY_DATE2 + "," + KEY_TIME2;
	return selectReminds(where, null, null, null, orderBy);
      }

    /**
     * select reminder
     * 
     * @param rowId
     *            id of reminder
     * @return the reminder, or null if not found.
     */
    public static Remind getRemindById (long rowId)
      {
	Remind r = null;
	Cursor cursor = selectMemory(rowId);
	if (cursor == null)
	  {
	    r = null;
	  }
	else
	  {
	    if (!cursor.isAfterLast())
		r = new Remind(cursor);
	    cursor.close();
	  }
	return r;
      }

    /**
     * get reminds at the date and time of the calendar
     * 
     * @param calendar
     * @return
     */
    public static List<Remind> getReminds (Calendar calendar)
      {
	String dateString = Common._calendar2yyyyMMdd(calendar);
	String timeString = Common._2hh_mm(calendar);

	// This is an exact string match on data1 and time1, so both must be stored in the same formats
	// produced here.
	String where = KEY_DATE1 + "='" + dateString + "' AND " + KEY_TIME1 + "='" + timeString + "'";
	String orderBy = KEY_DATE1 + "," + KEY_TIME1;
	return selectReminds(where, null, null, null, orderBy);
      }

    public static ArrayList<ArrayList<String>> cursor2List (Cursor s)
      {
	ArrayList<ArrayList<String>> al = new ArrayList<ArrayList<String>>();
	// Every value is read as a string. An empty cursor gives an empty list, and the cursor is left
	// open for the caller.
	if (s.moveToFirst())
	  {
	    do
	      {
		ArrayList<String> r = new ArrayList<String>();
		for (int j = 0; j < s.getColumnCount(); j++)
		  {
		    r.add(s.getString(j));
		  }
		al.add(r);
	      }
	    while (s.moveToNext());
	  }

	return al;
      }

    /**
     * register the alarm if the reminder has a firing time after now
     * 
     * @param context
     * @param remind
     */
    private static void setupAlarmInstance (Context context, Remind remind)
      {
	if (remind.changeAlarmTimeAfter(Calendar.getInstance()))
	  {
	    AlarmStateManager.registerInstance(context, remind, true);
	  }
      }

    /**
     * Return the path of the memory bit map
     * 
     * @param rowId
     * @param floor
     *            ,lowest content data type to look at
     * @return the first non-empty image path, or null
     */
    public static String getMemoryBmpFile (Long rowId, int floor)
      {
	String strPath=null;
	Cursor c = MemoryDbAdapter.selectMemoryContent(rowId);
	if (c != null)
	  {
	    c.moveToFirst();
	    while (!c.isAfterLast())
	      {
		// In mem_blob, column 5 is number1 (the item data type) and column 10 is text2 (the image
		// path), following the order in CREATE_BLOB.
		if (c.getInt(5) >= floor)
		  {
		    strPath = c.getString(10);
		    // Scanning stops at the first non-empty path. If none is found, the value from the
		    // last matching row is returned, which may be an empty string rather than null.
		    if(strPath!=null && !strPath.isEmpty())
			break;
		  }
		c.moveToNext();
	      }
	    c.close();
	  }

	return strPath;
      }
    
    /**
     * Return the memory bit map
     * 
     * @param rowId
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static Bitmap getMemoryBmp (Long rowId, int reqWidth, int reqHeight)
      {
	Bitmap bmp=null;
	// Floor 1 only skips items whose data type is below 1.
	String strPath=getMemoryBmpFile(rowId,EditData.TYPE_PHOTO);
	if(strPath!=null && !strPath.isEmpty())
	    bmp=Common.loadBitmapFromFile(strPath, reqWidth, reqHeight);
	       
	return bmp;
      }


    // for table relative below

    /**
     * select relative.
     * 
     * @return a cursor over all relatives.
     */
    public static Cursor getRelative ()
      {
	String[] columns =
	  { KEY_ROWID, KEY_NAME, KEY_PHONE, KEY_RELATIVE,
	      KEY_OTHER, KEY_NUMBER1 };
	return mDb.query(DB_TABLE_RELATIVE, columns, null, null, null, null, null);
      }

    /**
     * delete the relative with the given rowId
     * 
     * @param longRowId
     *            id of relative to delete
     * @return the number of deleted rows
     */
    public static int deleteRelative (long longRowId)
      {
	String[] whereArg = { Long.toString(longRowId) };
	return mDb.delete(DB_TABLE_RELATIVE, KEY_ROWID + "=?", whereArg);
      }

    /**
     * update a relative
     * 
     * @param longRowId
     * @return the number of affected rows.
     */
    public static long updateRelative (long longRowId, String strName,
	    String strPhone, String strRelative, String strOther, boolean yes)
      {
	ContentValues initialValues = new ContentValues();
	initialValues.put(KEY_NAME, strName);
	initialValues.put(KEY_PHONE, strPhone);
	initialValues.put(KEY_RELATIVE, strRelative);
	initialValues.put(KEY_OTHER, strOther);
	initialValues.put(KEY_NUMBER1, yes ? 1: 0);
	// text1 holds the phone key used by selectRelativePermission. Both create and update must
	// write it, or the relative cannot be found by phone.
	initialValues.put(KEY_TEXT1, Common.getKey(strPhone));

	return mDb.update(DB_TABLE_RELATIVE, initialValues, KEY_ROWID + "=" + longRowId, null);

      }

    /**
     * create a relative.
     * 
     * @return the rowId of the new relative.
     */
    public static long createRelative (String strName, String strPhone,
	    String strRelative, String strOther, boolean yes)
      {
	ContentValues initialValues = new ContentValues();
	initialValues.put(KEY_NAME, strName);
	initialValues.put(KEY_PHONE, strPhone);
	initialValues.put(KEY_TEXT1, Common.getKey(strPhone));
	initialValues.put(KEY_RELATIVE, strRelative);
	initialValues.put(KEY_OTHER, strOther);
	initialValues.put(KEY_NUMBER1, yes ? 1: 0);

	return mDb.insert(DB_TABLE_RELATIVE, null, initialValues);
      }

    /**
     * select the relative with the given rowId.
     * 
     * @return a cursor over the relative.
     */
    public static Cursor selectRelative (long longRowId)
      {
	String[] columns =
	  { KEY_ROWID, KEY_NAME, KEY_PHONE, KEY_RELATIVE,
	      KEY_OTHER, KEY_NUMBER1, KEY_TEXT1 };
	return mDb.query(DB_TABLE_RELATIVE, columns, KEY_ROWID + "=" + longRowId, null, null, null, null);
      }

    /**
     * select relative permission with the key of the phone.
     * 
     * @return true if the relative is permitted.
     */
    public static boolean selectRelativePermission (String strPhone)
      {
	boolean r = false;
	String strKey = Common.getKey(strPhone);

	String[] columns =
	  { KEY_ROWID, KEY_NAME, KEY_PHONE, KEY_RELATIVE,
	      KEY_OTHER, KEY_NUMBER1 };
	String whereString = KEY_TEXT1 + "=?";
	String[] whereArgs = { strKey };

	Cursor c = mDb.query(DB_TABLE_RELATIVE, columns, whereString, whereArgs, null, null, null);
	if (c != null)
	  {
	    // Only the first row with the key is consulted. No match means not permitted.
	    if (c.moveToFirst())
	      {
		// Only a stored 1 grants permission. createRelative and updateRelative write 1 or 0.
		int num = c.getInt(c.getColumnIndex(KEY_NUMBER1));
		if ((num == 1))
		    r = true;
		else
		    r = false;
	      }

	    c.close();
	  }
	return r;
      }

  }
