/*
 * Runs a small, centered dialog-style screen that deletes notes older than a chosen age for the
 * chosen note kinds. onSetInitialValue restores the last age option and checkbox states from
 * preferences, and the listeners keep mDeleteTime and mNoteType in step with the widgets. The OK
 * button saves them back, turns them into a cut-off date and a quoted list of type codes, then
 * asks for confirmation. Only the positive button of that confirmation calls
 * MemoryDbAdapter.deleteOldNotes, and either dialog button then closes the screen.
 */
package com.gallabex.display;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;

import com.gallabex.R;

import java.util.Calendar;

/**
 * response for delete note
 * 
 */
public class DeleteNote extends Activity {
    public final static String KEY_DELETE_TIME = "delete_time";
    public final static String KEY_SUMMARY="delete_note_summary";
    /**
     * Index i links three arrays: checkbox mCheckId[i], label mTypes[i] and this code. The code is
     * both the preference key for that checkbox and the value quoted into noteTypeSel.
     */
    public final static String KEY_NOTE_TYPE[]={"2","1","3"};
    public final static int DEFAULT_TYPE = 1;
    public final static int DEFAULT_VALUE = 0;
    public final static boolean DEFAULT_IS_VOICE = true;
    private Context mContext;
    private Spinner mSpn;
    private String[] mDeleteDateEntries;
    
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private int[] mCheckId = {R.id.check_remind,R.id.check_note,R.id.check_hand};
    private int mDeleteTime = 0;
    private CheckBox []mCheckBox = new CheckBox[3];
    private boolean []mNoteType = new boolean[3];
    private int []mTypes = {R.string.button_note1,R.string.button_note2,R.string.button_note3};
    /**
     * These are filled by the OK handler and read later by the confirmation listener, so they must
     * be set before that dialog is shown. Each OK press clears noteTypeSel, deleteDate and
     * noteTypeMsg first, so earlier selections do not pile up.
     */
    private String deleteYMD = "";
    private String noteTypeSel = ""; //for database select sql execute
    private String deleteDate = "";  //value for database
    private String noteTypeMsg = ""; //value for display dialog

    private WindowManager.LayoutParams attrParams = null;
    private Window mWindow = null;

    @Override
    public Resources getResources() {
        Resources resource = super.getResources();
        Configuration conf = new Configuration();
        conf.setToDefaults();
        DisplayMetrics dm = resource.getDisplayMetrics();
        resource.updateConfiguration(conf, dm);
        return resource;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mWindow = getWindow();
        mWindow.setGravity(Gravity.CENTER);
        
        attrParams = mWindow.getAttributes();
        // Fixes the window at 260 by 185 dp, converted to pixels by Common.dip2px.
        attrParams.height = Common.dip2px(185);
        attrParams.width = Common.dip2px(260);
        mWindow.setAttributes(attrParams);
        setContentView(R.layout.delete_note_dialog);
        onSetInitialValue();
        mOnCheckedChangeListener = new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Finds which of the three boxes changed by its id and mirrors its state into the
                // same index of mNoteType. Ids not in mCheckId change nothing.
                for(int i=0;i<mCheckId.length;i++){
                    if(buttonView.getId() == mCheckId[i]){
                        mNoteType[i] = buttonView.isChecked();
                    }
                }
            }};
            
        for(int i=0;i<mCheckBox.length;i++){
            mCheckBox[i]= (CheckBox)findViewById(mCheckId[i]);
            // The restored state is set before the listener is attached, so it is not echoed back
            // through onCheckedChanged.
            mCheckBox[i].setChecked(mNoteType[i]);
            mCheckBox[i].setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
        mSpn = (Spinner) findViewById(R.id.delete_time);
        ArrayAdapter<String> deleteTimeAdapter = new ArrayAdapter<String> (mContext,R.layout.simple_spinner_item,R.id.text1, mDeleteDateEntries);
        deleteTimeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mSpn.setAdapter(deleteTimeAdapter);
        mSpn.setSelection(mDeleteTime);
        mSpn.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // A selection arriving while Common.isFastClick reports true is not recorded, so
                // mDeleteTime keeps its previous value even though the spinner shows the new one.
                if(Common.isFastClick()) return;
                mDeleteTime = position;
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }});

        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener( new OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        
        ((Button) findViewById(R.id.btn_ok)).setOnClickListener( new OnClickListener() {
            public void onClick(View view) {
                if(Common.isFastClick()) return;
                int state = PermissionGrant.isPermissionSDCard(DeleteNote.this);
                // A nonzero state from the permission check stops the delete, and the notice
                // dialog closes the whole screen when dismissed.
                if(state != 0){
                    Common.showDialog(DeleteNote.this, getString(R.string.set_permission1), 
                            getString(R.string.set_permission), 
                            getString(R.string.confirm_name), 
                            null, 
                            null, 
                            new OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        finish();
                    }});
                return;
                }
                noteTypeSel = "";
                deleteDate = ""; 
                noteTypeMsg = "";                
                 // The choices are saved before the option check, so they persist even when option
                 // 0 returns below without deleting.
                 Common.setIntPreference(mContext, KEY_DELETE_TIME, mDeleteTime);
                 for(int i = 0;i<mNoteType.length;i++){
                     Common.setBooleanPreference(mContext, KEY_NOTE_TYPE[i], mNoteType[i]);
                 }
                 Calendar calendar=Calendar.getInstance();
                 switch(mDeleteTime){
                 case 0:
                     // Option 0 leaves the screen open and does nothing further.
                     return;
                 case 1:
                     calendar.add(Calendar.MONTH, -3);                     
                     break;
                 case 2:
                     calendar.add(Calendar.MONTH, -6);
                     break;
                 case 3:
                     calendar.add(Calendar.YEAR, -1);
                     break;
                 case 4:
                     calendar.add(Calendar.YEAR, -2);
                     break;
                 }
                 // The cut-off snaps to the first day of the resulting month: option 1 on the 20th
                 // of a month gives the 1st of the month three months earlier.
                 calendar.set(Calendar.DATE, 1);
                 deleteDate = Common._calendar2yyyyMMdd(calendar);
                 deleteYMD = Common._calendar2yyyy_MM_dd(calendar);
                 boolean flag=false;                
                 // Builds the SQL list from the checked boxes. With the first and third boxes
                 // checked, noteTypeSel becomes '2','3' and noteTypeMsg joins their two labels
                 // with a comma.
                 for(int i = 0; i < mNoteType.length; i++){
                    if(mNoteType[i]){
                        if(!flag){
                            noteTypeSel += "'"+KEY_NOTE_TYPE[i];
                            noteTypeSel += "'";
                            noteTypeMsg += mContext.getString(mTypes[i]);
                            flag = true;
                        }else{
                            noteTypeSel += ",'"+KEY_NOTE_TYPE[i];
                            noteTypeSel += "'";
                            noteTypeMsg += ","+mContext.getString(mTypes[i]);
                        }
                    }
                 }
                // When no box is checked, an error is shown and the screen stays open.
                if(!flag){
                    Common.showDialog(mContext, mContext.getString(R.string.delete_confirm), 
                            mContext.getString(R.string.delete_type_error));
                    return;
                }
                Common.showDialog(mContext, mContext.getString(R.string.delete_confirm), 
                        mContext.getString(R.string.delete_note_confirm, deleteYMD,noteTypeMsg), 
                        mContext.getString(R.string.delete_name), 
                        mContext.getString(R.string.cancel_name), 
                        listener, null);
            }});        
     }
    
    protected void onSetInitialValue() {
        // A saved index outside 0 to 4, the range the OK handler handles, falls back to 0.
        mDeleteDateEntries = mContext.getResources().getStringArray(R.array.delete_note_entries);   
        mDeleteTime = Common.getIntPreference(mContext, KEY_DELETE_TIME, DEFAULT_VALUE);
        if(mDeleteTime<0 || mDeleteTime>4) {
            mDeleteTime = 0;
        }
        for(int i=0;i<mNoteType.length;i++){
            mNoteType[i] = Common.getBooleanPreference(mContext, KEY_NOTE_TYPE[i], false);
        }
    }
    
    /**
     * On the positive button, this handler deletes the matching older notes and shows how many
     * went. On the negative button, it shows a no-delete tip. Any button that passes the
     * fast-click check then finishes the activity.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            if(Common.isFastClick()) return;
            switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                long count = MemoryDbAdapter.deleteOldNotes(noteTypeSel, deleteDate);
                // The count is placed before the success message, e.g. 5 followed by that text.
                Common.showTip(mContext, count + mContext.getString(R.string.delete_success_msg));
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Common.showTip(mContext, mContext.getString(R.string.no_delete_note));
                break;
            }
            finish();        
        }
    };
    
}
