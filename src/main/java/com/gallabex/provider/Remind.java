/*
 * Holds one memory and its alarm settings, built from a database cursor in fixed column order,
 * from a Parcel, or through setValue, and written back out as ContentValues or a Parcel. The
 * memory time lives both as date1/time1 strings and as memoryDate. The pre-alarm time
 * (date2/time2/remindDate) is always derived from it by calculateAlarmTime according to
 * remindType, so every path that changes the memory time calls it afterwards. The rescheduling
 * methods move the memory time forward by the repeat rule and save through
 * MemoryDbAdapter.updateAlarm. The static URI helpers put the id in an alarmid query parameter,
 * with an optional incall flag, and getId/getIncall read them back.
 */
package com.gallabex.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.gallabex.display.Common;
import com.gallabex.display.MemoryDbAdapter;

import java.util.Calendar;
import java.util.List;

/**
 * Value object for a memory.
 */
public class Remind implements Parcelable, ClockContract.InstanceColumns {
	/**
	 * Hides the contract's AUTHORITY with the same value, so CONTENT_URI below resolves to this
	 * one.
	 */
	public final static String AUTHORITY = "com.gallabex";
	public final static String REMIND = "REMIND";
    
	public static final int PRE_ALARM_TIMEOUT_SETTING = 3;

	private static final int MISSED_TIME_TO_LIVE_HOUR_OFFSET = 12;
    /**
     * Marks a memory that has no row yet: createContentValues then leaves out _id, and
     * updateRemind returns false.
     */
    public static long INVALID_ID = -1;
    public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/?alarmid=");
    public static final Uri NO_RINGTONE_URI = Uri.EMPTY;
    public static final String NO_RINGTONE = NO_RINGTONE_URI.toString();
    
    /**
     * remindType values: SILENCE has no pre-alarm and RINGTONE rings at the memory time. Any
     * larger value, such as VOICE, is an index into Common.remindMinutes for the pre-alarm offset.
     */
    public static final int SILENCE = 0;
	public static final int RINGTONE = 1;
	public static final int VOICE=2;
	public static final int NOTIFICATION_HOUR_OFFSET = -2;
    public long id;
    public String created;
    
    public String memoryType;
    public String title;
    public Calendar memoryDate;
    public Calendar remindDate;
    /**
     * date1/time1 give the memory time. date2/time2 give the pre-alarm time and are rewritten
     * whenever calculateAlarmTime or setPreAlarmTime runs.
     */
    public String date1;
    public String date2;
    public String time1;
    public String time2;
    
    public String local;
    public String content;
    public Uri uri;
    public String memo;
    public String other;
    public int repeat;
    public DaysOfWeek daysOfWeek;
    public boolean vibrate; 
    /** True if the alarm is currently enabled */
    public boolean enabled;
    /** Indicates current status of the alarm. */
    public int state;	
	
    public int voice;
    
    public int remindType;
    
    public Uri alert;
    
    /**
     * text1/text2 hold the snooze date and time. When either is empty, getSnoozeTime uses the
     * memory time instead.
     */
    public String text1;
    public String text2;
    public String text3;
    

	/**
	 * memoryDate stays null here until setValue or setMemoryTime assigns it. getMemoryTime, and
	 * calculateAlarmTime for any type but SILENCE, need it set.
	 */
	public Remind() { 
		id = INVALID_ID;
		
        created = "";
        memoryType = "0";
        title = "";
        memoryDate = null;
        remindDate = null;
        date1 = "";
        date2 = "";
        time1 = "";
        time2 = "";
        local="";
        content = "";
        uri=Uri.EMPTY;
        memo = "";
        other = "";
        repeat = 0;
        daysOfWeek = new DaysOfWeek(0);
        vibrate = false;
        enabled = false;
        voice = 0;
        state=ClockContract.InstanceColumns.ONTIME_STATE;
        remindType=0;
		alert=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		text1 = "";
		text2 = "";
		text3 = "";
		
	}
	
	/**
	 * Reads columns by position 0 to 23, so the query's projection must follow this order: _id,
	 * created_date, memory_type, title, data1, data2, time1, time2, then the rest as in
	 * createContentValues.
	 */
	public Remind(Cursor c) {
		id = c.getLong(0);
        created = c.getString(1);
        memoryType=c.getString(2);
        title = c.getString(3);
        date1 =  c.getString(4);
        time1=c.getString(6);
        date2 = c.getString(5);
        // Falls back to the memory date when no pre-alarm date is stored. calculateAlarmTime below
        // recomputes date2/time2 anyway.
        date2=TextUtils.isEmpty(date2)?date1:date2;
        time2 = c.getString(7);
        time2=TextUtils.isEmpty(time2)?time1:time2;
        memoryDate=Common._2Calendar(date1, time1);
        remindDate=Common._2Calendar(date2, time2);
        local = c.getString(8);
        content = c.getString(9);
         
        String uriString=c.getString(10);
        // Column 10 must hold a string, and an empty one maps to Uri.EMPTY.
        uri=uriString.isEmpty()?Uri.EMPTY:Uri.parse(uriString);
        memo = c.getString(11);
        other = c.getString(12);
        repeat = c.getInt(13);
        daysOfWeek = new DaysOfWeek(c.getInt(14));
        vibrate = c.getInt(15)==1 ? true : false;
        enabled = c.getInt(16)==1 ? true : false;
        voice = c.getInt(17);
        state=c.getInt(18);
        remindType=c.getInt(19);

        uriString=c.getString(20);
        alert=uriString.isEmpty()? Uri.EMPTY:Uri.parse(uriString);
        
        // empty snooze date/time falls back to the memory date/time
        String text=c.getString(21);
        text1 =text.isEmpty()? date1:text;
        text=c.getString(22);
        text2 =text.isEmpty()? time1:text;
        text3 = c.getString(23);
        
        // Rederives date2, time2 and remindDate from remindType, replacing the values just read.
        calculateAlarmTime(this);
	}	
	
	public Remind setValue(long id, String memoryType,String title, String date1, String date2, 
			String time1, String time2, String local, String content, int repeat,
			DaysOfWeek daysOfWeek, boolean vibrate, boolean enabled, int voice,
			int remindType, Uri alert){
		this.id=id;
		created=Common._getCreated(date1, time1);
		this.memoryType=memoryType;
		this.title=title;
		memoryDate=Common._2Calendar(date1, time1);
		this.date1=date1;
		this.date2="";
		this.time1 = time1;
		this.time2="";
		this.remindType=remindType;
        // Needs memoryDate, date1, time1 and remindType, all set above. Moving it before those
        // assignments would derive from stale or null values.
        calculateAlarmTime(this);
		this.local=local;
		this.content=content;
		this.repeat=repeat;
		this.daysOfWeek=daysOfWeek;
		this.vibrate=vibrate;
		this.enabled=enabled;
		this.voice=voice;
		// Types above RINGTONE start with a pre-alarm pending, and the others go off on time.
		state=remindType>RINGTONE?HASPRE_STATE:ONTIME_STATE;
		this.alert=alert;
		// Resets the snooze time to the memory time.
		text1=date1;
		text2=time1;
		return this;
	}
	
    /**
     * Get a content values object corresponding to all the fields of this
     * memory.
     *
     * @return the ContentValues map for this memory
     */
    public static ContentValues createContentValues(Remind memory) {
        ContentValues values = new ContentValues();
        // A new memory gets no _id, so the database assigns one.
        if (memory.id != INVALID_ID) {
            values.put("_id", memory.id);
        }
        values.put("created_date", memory.created);
        values.put("memory_type", memory.memoryType);
        values.put("title", memory.title); 
        values.put("data1", memory.date1);
        values.put("time1", memory.time1);     
        
        // Recomputes the pre-alarm fields on the passed memory before writing them, so the stored
        // data2/time2 always match remindType. Any time set through setPreAlarmTime is replaced
        // here.
        calculateAlarmTime(memory);
        values.put("data2", memory.date2);
        values.put("time2", memory.time2);
        
        values.put("local", memory.local);
        values.put("content", memory.content);
        
        if(memory.uri==null){
        	values.putNull("uri");
        }else{
        	values.put("uri", memory.uri.toString());
        	
        }
        values.put("memo", memory.memo);
        values.put("other", memory.other);
        values.put("number1", memory.repeat);
        // The selected weekdays are stored as the DaysOfWeek bit set packed in one int.
        values.put("number2", memory.daysOfWeek.getBitSet());
        values.put("number3", memory.vibrate ? 1 : 0);
        values.put("number4", memory.enabled ? 1 : 0);
        
        values.put("number5", memory.voice);
        values.put("number6", memory.state);
        values.put("hint_type", memory.remindType);   
        if(memory.alert==null){
        	values.putNull("alert");
        }else{
        	values.put("alert", memory.alert.toString());
        }
        values.put("text1", memory.text1);
        values.put("text2", memory.text2);
        values.put("text3", memory.text3);
        values.put("text4", "");
        values.put("text5", "");
               
        
        return values;
    }
    
    /**
     * Worked example for the default branch: if Common.remindMinutes[remindType] were 15 and the
     * memory time 09:00, remindDate becomes 08:45 and time2 becomes "08:45". A remindType outside
     * the array's range throws ArrayIndexOutOfBoundsException.
     */
    public static void calculateAlarmTime(Remind memory){
        
		switch(memory.remindType){
			case SILENCE:
				memory.date2="";
				memory.time2="";
				// SILENCE clears the pre-alarm strings and sets remindDate from a fixed constant
				// date.
				memory.remindDate=Common._2Calendar("19000000", "00:00");
				break;
			case RINGTONE:
				memory.date2=memory.date1;
				memory.time2=memory.time1;
				// Clones so that later changes to remindDate leave memoryDate untouched.
				memory.remindDate=(Calendar)memory.memoryDate.clone();
				break;			
			default:
				memory.remindDate=(Calendar)memory.memoryDate.clone();
				memory.remindDate.add(Calendar.MINUTE, -Common.remindMinutes[memory.remindType]);
				memory.date2=Common._calendar2yyyyMMdd(memory.remindDate);
				memory.time2=Common._2hh_mm(memory.remindDate);                     
		}						        
        
    }
    
    /**
     * Returns true when the alarm keeps or gets a future time, and false when it was disabled. In
     * the SILENCE case the dismissed state is saved at once.
     */
    public boolean changeAlarmTimeAfter(Calendar from){
    	boolean isChanged;
    	if(remindType==SILENCE){
    		enabled=false;
    		state=ClockContract.InstanceColumns.DISMISSED_STATE;
    		MemoryDbAdapter.updateAlarm(this);
    		isChanged=false;
    	}else{
	    	//if from is still before the memory alarm time, keep the current time
        	Calendar memoryAlarmTime=getMemoryTime();
        	// With the 30 seconds of grace, a from of 09:00:20 for a 09:00 memory still counts as
        	// before. The current time is then kept rather than moved to the next repeat.
        	memoryAlarmTime.add(Calendar.SECOND, 30);//tolerance of 30 seconds
			if(from.before(memoryAlarmTime)){
				isChanged=true;
			}else{
			    isChanged=getNextAlarmTimeAfter(from);
			}    		
    	}    	
         return isChanged;
    }
    
    /**
     * Always starts from a copy of the current memory time. A repeat value outside 0 to 4 skips
     * every case, so the time is kept and the alarm is re-enabled and saved.
     */
    public boolean getNextAlarmTimeAfter(Calendar from){
        Calendar newAlarmTime = getMemoryTime();//note it's current memory time
        switch (repeat) {
            case 0: // once
                enabled = false;
                state=ClockContract.InstanceColumns.DISMISSED_STATE;
                
                MemoryDbAdapter.updateAlarm(this);
                return false;
            case 1: // every day
                    // Daily example: a memory on Monday 08:00 with from on Wednesday 09:00 steps
                    // to Tuesday 08:00, then Wednesday 08:00, then Thursday 08:00.
                    while (newAlarmTime.before(from)) {
                        newAlarmTime.add(Calendar.DAY_OF_YEAR,1); 
                    }
                break;
            case 2: // weekly
                
                int addedDays = daysOfWeek.calculateDaysToNextAlarm(from);
                if (addedDays >= 0) {
                    // Keeps the memory's time of day but takes from's year, month and day, then
                    // moves addedDays+1 days ahead. For example, from on the 10th with addedDays 2
                    // gives the 13th.
                    newAlarmTime.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
                    newAlarmTime.add(Calendar.DAY_OF_WEEK, addedDays+1);
                    
                }else{
                	enabled=false;//disable alarms with daysOfWeek set but no day selected;
                	MemoryDbAdapter.updateAlarm(this);
                	return false;
                }
                break;
            case 3: // monthly
                // Calendar.add clamps the day of month, so the 31st of January plus one month
                // lands on the last day of February. Later steps continue from that day.
                while (newAlarmTime.before(from)) {
                    newAlarmTime.add(Calendar.MONTH, 1);
                }
                break;
            case 4: // yearly
                while (newAlarmTime.before(from)) {
                    newAlarmTime.add(Calendar.YEAR, 1);
                }
                break;
        }  
        // setMemoryTime also recomputes the pre-alarm time, so the saved row is consistent.
        setMemoryTime(newAlarmTime);
        enabled=true;
        MemoryDbAdapter.updateAlarm(this);
        return true;
    }
    
    

	/**
	 * Only sets the strings. Nothing is saved until the memory is written through MemoryDbAdapter.
	 */
	public void setSnoozeTime(Calendar c) {
        

		text1=Common._calendar2yyyyMMdd(c);
		text2=Common._2hh_mm(c);
						
	}
	
	public Calendar getSnoozeTime() {
			return text1.isEmpty()||text2.isEmpty()?Common._2Calendar(date1, time1):Common._2Calendar(text1, text2);
	}


	public void setPreAlarmTime(Calendar c) {
		// Stores a copy, so changes to the caller's Calendar do not reach this memory.
		this.remindDate=(Calendar)c.clone();
		date2=Common._calendar2yyyyMMdd(remindDate);
		time2=Common._2hh_mm(remindDate);
		
	}
	
	public Calendar getMemoryTime() {
		// Returns a copy, so callers such as changeAlarmTimeAfter can add to it freely.
		return (Calendar) this.memoryDate.clone();
	}

	public Calendar getPreAlarmTime() {
		return (Calendar) this.remindDate.clone();
	}

	public void setMemoryTime(Calendar date) {		
		this.memoryDate=(Calendar)date.clone();
		date1=Common._calendar2yyyyMMdd(date);
		time1=Common._2hh_mm(date);
		calculateAlarmTime(this);
	}
	
	public static Remind getRemind(Context context, long alarmId) {

		// Opens the shared database handle lazily the first time it is needed.
		if (MemoryDbAdapter.mDb == null) {
			MemoryDbAdapter.openDB(context);
		}
		return MemoryDbAdapter.getRemindById(alarmId);
	}
	
	public static List<Remind>	getRemindsBySelection(String selection){
		
		return MemoryDbAdapter.selectReminds(selection,null, null, null, null);	
	}
	   
	
	public static boolean updateRemind(Remind alarm) {
        // Succeeds only for a saved memory whose update touched exactly one row.
        if (alarm.id != INVALID_ID) {
                if(MemoryDbAdapter.updateAlarm(alarm)==1){
                	return true;
                }
        }
        return false;		
	}   
	
	public Calendar getPreRemindTime(){
		// Uses the same arithmetic as the default branch of calculateAlarmTime but changes no
		// field. For SILENCE and RINGTONE it reads entries 0 and 1 of Common.remindMinutes.
		Calendar c=(Calendar)this.memoryDate.clone();    
		c.add(Calendar.MINUTE, -(Common.remindMinutes[this.remindType]));
		return c;
	}

    /**
     * we don't want to try missed alarm longer than this.
     */
	public Calendar getMissedTimeToLive() {
		Calendar c=(Calendar)this.memoryDate.clone();    
		// Sets the time to live to 12 hours after the memory time.
		c.add(Calendar.HOUR, Remind.MISSED_TIME_TO_LIVE_HOUR_OFFSET);
		return c;
	}
	
	public Calendar getTimeout() {
		final String defaultTimeoutMinutes = "1";//TODO:define default timeout in strings.xml
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Common.mCtx);
		String autoSilenceSetting = prefs.getString("auto_silence", defaultTimeoutMinutes);		
		// The preference must hold an integer string, or Integer.parseInt throws
		// NumberFormatException. A negative value turns auto silence off, and "1" gives the memory
		// time plus one minute.
		int autoSilenceMinutes=Integer.parseInt(autoSilenceSetting);
		
		//null when auto silence is disabled
		Calendar timeoutTime=null;
		if(autoSilenceMinutes>=0){
			timeoutTime = getMemoryTime();
			timeoutTime.add(Calendar.MINUTE, autoSilenceMinutes);
		}
		return timeoutTime;
	}	
	
	public Calendar getPreTimeout() {
			
		final String defaultTimeoutMinutes = "1";//TODO:define default timeout in strings.xml
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Common.mCtx);
		String autoSilenceSetting = prefs.getString("auto_silence", defaultTimeoutMinutes);		
		int autoSilenceMinutes=Integer.parseInt(autoSilenceSetting);
		
		//the pre-alarm times out no later than one minute before the memory time
		int maxOffsetMinutes = Common.remindMinutes[remindType]-1;
		// Example with a 15-minute pre-alarm: auto silence of 5 gives 5, 30 is capped at 14, and a
		// negative value gives 14.
		int offsetMinutes = (autoSilenceMinutes < 0) ? maxOffsetMinutes : Math.min(autoSilenceMinutes, maxOffsetMinutes);

		Calendar timeoutTime=getPreAlarmTime();
		timeoutTime.add(Calendar.MINUTE, offsetMinutes);
				
		return timeoutTime;
	}	

	
	public Calendar getSnoozeTimeout() {
		final String defaultTimeoutMinutes = "1";//TODO:define default timeout in strings.xml
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Common.mCtx);
		String autoSilenceSetting = prefs.getString("auto_silence", defaultTimeoutMinutes);		
		int autoSilenceMinutes=Integer.parseInt(autoSilenceSetting);
		
		//null when auto silence is disabled
		Calendar timeoutTime=null;
		if(autoSilenceMinutes>=0){
			// Counts from the snooze time rather than the memory time.
			timeoutTime = getSnoozeTime();
			timeoutTime.add(Calendar.MINUTE, autoSilenceMinutes);
		}
		return timeoutTime;
		
	}
	
    public String getLabelOrDefault(Context context) {
        if (TextUtils.isEmpty(title)) {
            return "context.getString(R.string.default_label)";
        }

        return title;
    }
    
    public static Uri getUri(long instanceId) {
        return Uri.parse(CONTENT_URI + Long.toString(instanceId));
    }
    
    public static Uri getUri(long instanceId, Boolean inCall) {
        // A null inCall gives the plain form. Otherwise "&incall=1" or "&incall=0" is appended
        // after the alarmid parameter.
        return inCall==null?getUri(instanceId):Uri.parse(CONTENT_URI + Long.toString(instanceId)
                +"&incall="+Integer.toString(inCall?1:0));
    }
    
    public static long getId(Uri contentUri) {
    	String alarmid = contentUri.getQueryParameter("alarmid");
    	// The URI must carry alarmid, because Long.parseLong throws NumberFormatException on a
    	// missing value.
    	return Long.parseLong(alarmid);
    }
    
    public static Boolean getIncall(Uri contentUri) {
    	String incall = contentUri.getQueryParameter("incall");
    	// A missing or empty incall parameter reads as false. Only "1" gives true.
    	if(incall==null||incall.isEmpty()){
    		return false;
    	}else{
    		int ins=Integer.parseInt(incall);
    		return ins==1?true:false;
    	}
    }
    
    public static Intent createIntent(Context context, String action, long instanceId, Boolean inCall) {
        // Builds an implicit intent by action, while the overload below targets a class. Both
        // carry the same data URI.
        return inCall==null?new Intent(action).setData(getUri(instanceId))
        		:new Intent(action).setData(getUri(instanceId, inCall));
    }

    public static Intent createIntent(Context context, Class<?> cls, long instanceId, Boolean inCall) {
        Intent intent = new Intent(context, cls);
        if (inCall == null) {
            intent.setData(getUri(instanceId));
        } else {
            intent.setData(getUri(instanceId, inCall));
        }
        return intent;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only the id, so any two unsaved memories (INVALID_ID) compare
        // equal.
        return o instanceof Remind && this.id == ((Remind) o).id;
    }

    @Override
    public int hashCode() {
        return ((Long) id).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The write order must match the read order in Remind(Parcel) field for field, or every
        // later field is misread.
        p.writeLong(id);
        p.writeString(created);
        p.writeString(memoryType);
        p.writeString(title);
        p.writeString(date1);
        p.writeString(date2);
        p.writeString(time1);
        p.writeString(time2);    
        p.writeString(local);
        p.writeString(content);
        // uri must not be null here. A null alert is written as an empty string instead.
        p.writeString(uri.toString());
        p.writeString(memo);
        p.writeString(other);
        p.writeInt(repeat);
        p.writeInt(daysOfWeek.getBitSet());
        p.writeInt(vibrate ? 1 : 0);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(voice);
        p.writeInt(state);
        p.writeInt(remindType);
        p.writeString(alert==null?"":alert.toString());
        p.writeString(text1);
        p.writeString(text2);
        p.writeString(text3);
    }

    public static final Parcelable.Creator<Remind> CREATOR
            = new Parcelable.Creator<Remind>() {
        @Override
        public Remind createFromParcel(Parcel p) {
            return new Remind(p);
        }

        @Override
        public Remind[] newArray(int size) {
            return new Remind[size];
        }
    };

    Remind(Parcel p) {

		id = p.readLong();
        created = p.readString();
        memoryType = p.readString();
        title = p.readString();
        date1 = p.readString();
        date2 = p.readString();
        time1 = p.readString();
        time2 = p.readString();
        local = p.readString();
        content = p.readString();
        String readString = p.readString();
        // An empty string maps back to Uri.EMPTY, mirroring the cursor constructor.
        uri=readString.isEmpty()?Uri.EMPTY:Uri.parse(readString);
        memo = p.readString();
        other = p.readString();
        repeat = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        vibrate = p.readInt() == 1;
        enabled = p.readInt() == 1;
        voice = p.readInt();
        state = p.readInt();
        remindType = p.readInt();
        readString=p.readString();
        alert=readString.isEmpty()?Uri.EMPTY:Uri.parse(readString);
        text1=p.readString();
        text2=p.readString();
        text3=p.readString();
        // The times are derived as Remind(Cursor) derives them.
        memoryDate=Common._2Calendar(date1, time1);
        // Rederives remindDate and overwrites the parceled date2/time2 from remindType.
        calculateAlarmTime(this);

    }

}
