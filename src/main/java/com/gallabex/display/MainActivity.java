/*
 * Main screen that lists stored reminders, notes and hand drawings, scoped by year, month or day
 * and by an optional search text, beside a month calendar grid. A four-page ViewPager is kept in
 * step with a tab RadioGroup, and each page has its own ListView and row list in mListNote. Any
 * change of tab, period, date or search text leads to renderListViewMemo, which queries
 * MemoryDbAdapter, rebuilds the current page's adapter and redraws the grid. Deletion is a mode:
 * the edit button shows row check boxes, CheckBoxListener counts the checked rows, and the delete
 * dialog removes them from the database and the list. New and edited entries open the input
 * screens through startActivityForResult, and onActivityResult redraws the list when they return.
 */
package com.gallabex.display;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.gallabex.R;
import com.gallabex.alarms.AlarmStateManager;
import com.gallabex.calendar.Grid;
import com.gallabex.provider.Remind;
import com.gallabex.setting.FirstSettingsActivity;
import com.gallabex.setting.SettingsActivity;
import com.gallabex.utils.DLog;
import com.gallabex.xrichtext.EditData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener {

    public static final String TAG = "MainActivity";
    public static final String YYYYMMDD_DATE = "YYYYMMDD_DATE";
    public static final String SEQ = "text_seq";
    public static final String CHECKED = "check_box";
    /**
     * Static, so every instance shares it; onBackPressed sets it on the first press and a timer
     * thread clears it after 2000 ms.
     */
    private static boolean mBackKeyPressed = false;
    /**
     * Result of the last PermissionGrant.isPermissionSDCard call; database work (opening,
     * rendering, fixing reminders, deleting) runs only when it is 0, and it is re-read before each
     * of those steps.
     */
    public static int sdCard = 0;

    /**
     * One listener instance serves every row check box of every page; it reads the row index from
     * the box's tag.
     */
    private CheckBoxListener cbListener;
    private RadioGroup mRadioGroup;

    //日历相关
    private int intYear;
    /**
     * intYear, intMonth and intDay hold the date shown when the date picker opened, so onDateSet
     * can skip the reload when the same date is picked again.
     */
    private int intMonth;
    private int intDay;
    /**
     * The one date the screen works from: the date button label, the query range in
     * renderListViewMemo and the date passed to a new entry's input screen all come from it.
     */
    public Calendar mCalendar = Calendar.getInstance();
    public Button btnDate;
    public Button btnP, btnN;
    public Button btnAdd;
    public Button btnH;
    public Button btnSearch;
    private LinearLayout delete_layout;
    private Button btnDel;
    public ImageButton btnEdit;
    public ImageButton btnGrid;
    public ImageButton btnClear;
    private EditText txtSearch;
    /**
     * Holds the search box text; renderListViewMemo overwrites it with the trimmed box text before
     * each query.
     */
    private String mSearchText = "";
    private GridLayout calendarLayout;
    /**
     * Screen size in pixels, passed to MemoryDbAdapter.getMemoryBmp for every row bitmap.
     */
    private int wndWidth, wndHeight;

    private ViewPager viewPager = null;
    /**
     * The four page views, in tab order, that back the ViewPager.
     */
    private List<View> mViewList = new ArrayList<View>();
    private TabsAdapter mTabsAdapter = null;
    private int[] mSpeechText = {R.string.remind_input, R.string.note_input, R.string.hand_input};

    /**
     * Every page is inflated from this one layout, and mListViewId finds the ListView inside each
     * page.
     */
    private int mViewId = R.layout.viewpager_4;
    /**
     * One row list per page, indexed like the tab radio buttons; each entry is created on first
     * render and then cleared and refilled in place, so an adapter holding it sees the new rows.
     */
    public ArrayList[] mListNote = new ArrayList[4];
    public ListView[] mLVList = new ListView[4];
    private int mListViewId = R.id.view4_list;

    /**
     * Indexed by updateType, not by tab: 0 opens the reminder input, 1 the note input, 2 the hand
     * drawing input.
     */
    private Class<?>[] mTabClass = {InputRemind.class, InputNote.class, InputHandDraw.class, InputNote.class};

    /**
     * Current page, 0 to 3; page 3 queries with an empty memo type, while pages 0 to 2 pass a
     * specific type.
     */
    public int mTabPosition = 3;
    /**
     * Request code for voice input, whose result is written into the search box.
     */
    public static final int SETPEN = 21;
    public static final int HELP = 99;
    /**
     * The first four ids are the page tabs in mRadioGroup, the last three the year, month and day
     * buttons of mRadioPeriod, so radioBtnId[5] is the month button.
     */
    private int[] radioBtnId = {R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3,
            R.id.radio_year, R.id.radio_month, R.id.radio_day};
    public RadioButton[] mRadioBtn = new RadioButton[radioBtnId.length];
    public RadioGroup mRadioPeriod;
    /**
     * 1 is year, 2 is month and any other value day; set only through onCheckedChanged, prevMonth
     * and nextMonth.
     */
    public int mPeriod;
    public ListViewAdapter adapterNote;
    public static final String HELP_ID = "HELP_ID";
    /**
     * Indexed by a reminder row's cursor column 19; mRepeatStrings is indexed by column 13.
     */
    private String[] mRemindStrings;
    private String[] mRepeatStrings;

    /**
     * Checked row count per page, used for the delete dialog text and to enable the delete button.
     */
    private int[] checkedCounts = new int[4];
    /**
     * True while delete mode shows the row check boxes; onItemClick ignores taps while it is set.
     */
    private boolean isDelCheckVisible = false;

    public GestureDetector mGestureDetector;
    /**
     * The view that last received a touch through onTouch; onSingleTapUp fires that view's click
     * listener.
     */
    public View mClickView;
    /**
     * Preference key; 0 (its default) makes onCreate ask for the first settings, and
     * onActivityResult stores 1.
     */
    public static final String FIRSTSET = "first_seet";

    // 日历日期
    public Grid grid;
    /**
     * Cleared around programmatic checks of the period buttons so onCheckedChanged updates mPeriod
     * and the label but skips the list render.
     */
    public boolean mRenderList = false;

    /**
     * Chosen before an input screen opens and used as an index into mTabClass; onActivityResult
     * sets it back to -1 when an edit returns with RESULT_OK.
     */
    private int updateType = -1;
    public AlarmManager am;

    public static final String RESET_ALARM = "com.gallabex.myclock.RESET_ALARM";
    public LayoutInflater layoutInflater;
    public String inflater;
    public float x;
    public float y;
    /**
     * Static, so it outlives the instance that set it; onDestroy clears it only when it still
     * refers to that instance.
     */
    public static Activity activity = null;

    /**
     * Whenever the configuration has a font scale other than 1, the whole configuration is
     * replaced by defaults, not only the scale; afterwards fontScale is 1, so later calls skip the
     * update until the configuration changes again.
     */
    @Override
    public Resources getResources() {
        // reset font size to 100%
        // 防止系统文字大小影响APP显示效果
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.i(TAG, "MainActivity.onCreate");

        // The database is opened only with the permission granted and only when no connection
        // exists yet, so a second instance reuses the first one's MemoryDbAdapter.mDb.
        sdCard = PermissionGrant.isPermissionSDCard(this);
        if (sdCard == 0 && MemoryDbAdapter.mDb == null) {
            Common.openDB();
        }

        // Size is measured once here; rotation does not update wndWidth and wndHeight.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        wndWidth = dm.widthPixels;
        wndHeight = dm.heightPixels;

        setContentView(R.layout.main);

        // 首次使用，要求设置
        int firstSet = Common.getIntPreference(this, FIRSTSET, 0);

        // The dialog only offers the settings screen; FIRSTSET is stored on return from it, so
        // dismissing the dialog another way leaves it at 0 and the prompt appears again on the
        // next onCreate.
        if (firstSet == 0) {
            Common.showDialog(this, getString(R.string.set_others), getString(R.string.set6),
                    getString(R.string.confirm_name), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Intent intent = new Intent(MainActivity.this, FirstSettingsActivity.class);
                            startActivityForResult(intent, Constant.FIRSTSETTING);
                        }

                    }, null);
        }

        //获取日历实例
        calendarLayout = (GridLayout) findViewById(R.id.view_calendar);

        // The grid is created before anything that calls renderListViewMemo, since that method
        // calls grid.initView.
        grid = new Grid(MainActivity.this);
        GestureImp gestureImp = new GestureImp(MainActivity.this, calendarLayout);
        mGestureDetector = new GestureDetector(MainActivity.this, gestureImp);
        // Touches on the calendar go to onTouch, which feeds the gesture detector so flings change
        // month and taps still reach click listeners.
        calendarLayout.setOnTouchListener(this);

        mRemindStrings = getResources().getStringArray(R.array.remind_text);
        mRepeatStrings = getResources().getStringArray(R.array.repeat);

        //获取ViewPager实例
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Holds the first MainActivity instance still alive; a later one takes its place only after
        // it is destroyed.
        if (activity == null)
            activity = this;

        // mRadioBtn keeps the same order as radioBtnId, so mRadioBtn[0..3] are the page tabs.
        for (int i = 0; i < radioBtnId.length; i++) {
            mRadioBtn[i] = (RadioButton) findViewById(radioBtnId[i]);
        }

        // The four pages are added to mViewList by initViewPagerContainer before the adapter is
        // attached to the pager.
        mTabsAdapter = new TabsAdapter(mViewList);
        initViewPagerContainer();
        viewPager.setAdapter(mTabsAdapter);
        //为ViewPager添加监听器
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            //在页面已被选中时调用
            public void onPageSelected(int position) {
                // Swiping to a page checks its tab button, which goes through onCheckedChanged to
                // set mTabPosition and render that page.
                mRadioBtn[position].setChecked(true);
            }

            //在页面滑动并且还没停止时调用
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            //在页面滚动状态发生改变时调用
            public void onPageScrollStateChanged(int position) {
            }
        });

        btnDate = (Button) findViewById(R.id.date);
        // Month format, matching the month period chosen below.
        btnDate.setText(Common._calendar2yyyy_MM(mCalendar));
        btnDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps that Common.isFastClick reports as too quick are dropped; the same guard
                // opens most handlers in this class.
                if (Common.isFastClick())
                    return;

                intYear = mCalendar.get(Calendar.YEAR);
                intMonth = mCalendar.get(Calendar.MONTH);
                intDay = mCalendar.get(Calendar.DAY_OF_MONTH);

                try {
                    //选择日期
                    DatePickerDialog datePickerDialog = new DatePickerDialog(MainActivity.this,
                            DatePickerDialog.THEME_HOLO_LIGHT,
                            new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // The calendar and label change even when the same date is
                                    // picked; only the list and grid reload is skipped.
                                    mCalendar.set(year, monthOfYear, dayOfMonth);
                                    setDate();

                                    if (intYear == year && intMonth == monthOfYear && intDay == dayOfMonth)
                                        return;

                                    // The grid is told the picked day before it is rebuilt by
                                    // grid.initView.
                                    grid.currentDay = dayOfMonth;
                                    // 重新画LVNote
                                    renderListViewMemo();
                                    grid.initView();
                                }
                            }, intYear, intMonth, intDay);

                    // Adjusts the picker before it is shown; any exception while building or
                    // showing the dialog ends in the date_error2 tip instead.
                    Common.setNumberPicker(datePickerDialog.getDatePicker());

                    datePickerDialog.setTitle(R.string.select_date);
                    datePickerDialog.show();
                    Common.setDialog(MainActivity.this, datePickerDialog.getWindow(), "");
                } catch (Exception e) {
                    Common.showTip(MainActivity.this, MainActivity.this.getString(R.string.date_error2));
                    e.printStackTrace();
                }
            }
        });

        btnP = (Button) findViewById(R.id.prev);
        btnP.setOnClickListener(this);
        btnN = (Button) findViewById(R.id.next);
        btnN.setOnClickListener(this);

        delete_layout = (LinearLayout) findViewById(R.id.delete_layout);
        // INVISIBLE rather than GONE, so the layout keeps its space while hidden.
        delete_layout.setVisibility(View.INVISIBLE);
        btnDel = (Button) findViewById(R.id.button_del);

        mRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
        mRadioGroup.setOnCheckedChangeListener(this);

        mRadioPeriod = (RadioGroup) findViewById(R.id.radio_period);
        mRadioPeriod.setOnCheckedChangeListener(this);
        // 设置当前月
        mRenderList = false;
        // At this point txtSearch has not been found yet, and renderListViewMemo reads it, so
        // mRenderList must be false while the month button is checked here.
        mRadioPeriod.check(radioBtnId[5]);
        mPeriod = 2;
        mRenderList = true;

        btnAdd = (Button) findViewById(R.id.button_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Common.isFastClick())
                    return;

                // AddMenu returns a choice as a string extra named result, handled under
                // Constant.ADDMENU in onActivityResult.
                Intent intent = new Intent(MainActivity.this, AddMenu.class);
                startActivityForResult(intent, Constant.ADDMENU);
            }
        });

        Button btnReturn = (Button) findViewById(R.id.button_finish);
        //返回
        btnReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageButton btnMic = (ImageButton) findViewById(R.id.button_mic);
        btnMic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Common.isFastClick())
                    return;
                // Uses SETPEN as the request code, so the recognised text arrives in
                // onActivityResult and goes into the search box.
                Common.voiceInput(MainActivity.this, SETPEN);
            }
        });

        btnH = (Button) findViewById(R.id.button_help);
        btnH.setOnClickListener(new View.OnClickListener() { //帮助信息按钮事件处理函数
            public void onClick(View v) {
                if (Common.isFastClick())
                    return;

                Intent intent = new Intent(MainActivity.this, Help.class);
                // Entries are added in pairs: a 0 is followed by a string resource or -1, a 1 by a
                // drawable; the whole list is passed as the HELP_DATA extra.
                ArrayList<Integer> list = new ArrayList<Integer>();

                list.add(0);
                list.add(R.string.main_help);
                list.add(1);
                list.add(R.drawable.help_main1);

                list.add(0);
                list.add(-1);
                list.add(1);
                list.add(R.drawable.help_main2);

                list.add(0);
                list.add(R.string.private_police);

                intent.putIntegerArrayListExtra("HELP_DATA", list);
                startActivityForResult(intent, HELP);
            }
        });

        btnClear = (ImageButton) findViewById(R.id.button_delete);
        btnClear.setVisibility(View.GONE);
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Common.isFastClick())
                    return;

                // Clearing the box also runs the TextWatcher, which renders too; the explicit
                // render then runs with mSearchText already empty.
                txtSearch.setText("");
                mSearchText = "";
                renderListViewMemo();

                Common.hideSoftKeyboard(MainActivity.this);
                btnClear.setVisibility(View.GONE);
            }
        });

        txtSearch = (EditText) findViewById(R.id.text_search);
        txtSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // mSearchText was set in onTextChanged just before, so it holds the new text here;
                // an empty box hides the clear button and the keyboard.
                if (mSearchText.length() == 0) {
                    btnClear.setVisibility(View.GONE);
                    Common.hideSoftKeyboard(MainActivity.this);
                } else
                    btnClear.setVisibility(View.VISIBLE);

                renderListViewMemo();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the raw text; renderListViewMemo later trims it before the query.
                mSearchText = s.toString();
            }
        });

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (Common.isFastClick())
                    return false;

                // Only the search action of the keyboard triggers a render here; other editor
                // actions fall through.
                if (view == txtSearch && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Common.hideSoftKeyboard(MainActivity.this);
                    mSearchText = txtSearch.getText().toString();
                    renderListViewMemo();
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });

        ImageButton btnSet = (ImageButton) findViewById(R.id.button_set);
        btnSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Common.isFastClick())
                    return;

                Common.hideSoftKeyboard(MainActivity.this);
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivityForResult(intent, Constant.SETTING);
            }
        });

        btnGrid = (ImageButton) findViewById(R.id.button_grid);
        btnGrid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Common.isFastClick())
                    return;

                // Same toggle as an upward fling on the calendar.
                gridOnOff();
            }
        });

        RadioButton btnDay = (RadioButton) findViewById(R.id.radio_day);
        btnDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Common.isFastClick())
                    return;

                // Choosing the day period always shows the calendar, whereas the grid button
                // toggles it.
                calendarLayout.setVisibility(View.VISIBLE);
                btnGrid.setImageResource(R.drawable.calendar32_u);
            }
        });

        // The calendar starts hidden, with the matching closed-grid icon.
        calendarLayout.setVisibility(View.GONE);
        btnGrid.setImageResource(R.drawable.calendar32_d);

        // 确定ListView是显示内容
        mTabPosition = 3;
        // Page 3 is rendered first; the other pages stay empty until their tab is selected.
        renderListViewMemo();

        viewPager.setCurrentItem(mTabPosition);
        grid.initView();

        cbListener = new CheckBoxListener();

        // Permission is read again because it may have changed since the check at the top of
        // onCreate.
        sdCard = PermissionGrant.isPermissionSDCard(this);
        if (sdCard == 0) {
            // 根据记忆库更新提示
            AlarmStateManager.fixReminds(this);
        }

        // 软键盘始终隐藏
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Serves both radio groups; the group decides whether the period or the page changed.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (Common.isFastClick())
            return;

        if (group == mRadioPeriod) {
            Common.hideSoftKeyboard(this);

            // Any id other than the year and month buttons counts as the day period, so mPeriod
            // becomes 3.
            if (checkedId == R.id.radio_year) {
                mPeriod = 1;
            } else if (checkedId == R.id.radio_month) {
                mPeriod = 2;
            } else {
                mPeriod = 3;
            }
            // The label is updated even when mRenderList is false, so programmatic period changes
            // still show the right format.
            setDate();
            // 选择变化才更新ListView
            if (mRenderList)
                renderListViewMemo();
            return;
        }

        if (group == mRadioGroup) {

            if (checkedId == R.id.radio_button0) {
                mTabPosition = 0;
            } else if (checkedId == R.id.radio_button1) {
                mTabPosition = 1;
            } else if (checkedId == R.id.radio_button2) {
                mTabPosition = 2;
            } else if (checkedId == R.id.radio_button3) {
                mTabPosition = 3;
            }

            // Moving the pager to the page that is already shown leaves it where it is, so a tab
            // check caused by a swipe does not change page again.
            viewPager.setCurrentItem(mTabPosition);
            renderListViewMemo();
            grid.displayDaysText();
            return;
        }
    }

    /**
     * Year period shows the year, month period year and month, any other value the full date.
     */
    private void setDate() {
        if (mPeriod == 1) {
            btnDate.setText(Common._calendar2yyyy(mCalendar));
        } else if (mPeriod == 2) {
            btnDate.setText(Common._calendar2yyyy_MM(mCalendar));
        } else {
            btnDate.setText(Common._calendar2yyyy_MM_dd(mCalendar));
        }
    }

    /**
     * Opens the matching input screen in update mode for the tapped row, and is ignored in delete
     * mode.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isDelCheckVisible)
            return;

        if (Common.isFastClick())
            return;

        ListViewAdapter adapter = (ListViewAdapter) parent.getAdapter();
        // Rows come from the adapter's own list, so position matches the list the user sees.
        Map<String, Object> v = adapter.aListNote.get(position);

        Long rowId = adapter.getItemId(position);

        int type = (Integer) v.get("memory_type");
        // Maps the row's memory_type to an mTabClass index: 1 gives 1 (note input), 3 gives 2
        // (hand drawing input), any other value 0 (reminder input); for example a type 2 row opens
        // InputRemind.
        switch (type) {
            case 1:
                updateType = 1;
                break;
            case 3:
                updateType = 2;
                break;
            default:
                updateType = 0;
        }

        // The row's _id goes along as ROW_ID, and the ACTIVITY_EDIT result makes onActivityResult
        // render again.
        Intent intent = new Intent(this, mTabClass[updateType]);
        intent.putExtra("OPERATOR", "UPDATE");
        intent.putExtra("ROW_ID", rowId);
        startActivityForResult(intent, Constant.ACTIVITY_EDIT);
    }

    // 初始化ViewPager由4个view组成的row布局
    public void initViewPagerContainer() {
        // Each page gets a fresh inflated view, its ListView stored in mLVList and this activity
        // as item click listener; must run before any render, which writes into mLVList.
        for (int i = 0; i < 4; i++) {
            View view = LayoutInflater.from(this).inflate(mViewId, null);
            mViewList.add(view);

            mLVList[i] = (ListView) view.findViewById(mListViewId);
            mLVList[i].setOnItemClickListener(this);
            checkedCounts[i] = 0;
        }
    }

    // 画ViewPager NoteList
    public void renderListViewMemo() {
        // Without the permission nothing is queried and the grid is not rebuilt.
        sdCard = PermissionGrant.isPermissionSDCard(this);
        if (sdCard == 0) {
            renderListViewMemo(mTabPosition);
            grid.initView();
        }
    }

    /**
     * Rebuilds one page's row list from the database and replaces that page's adapter.
     */
    public void renderListViewMemo(int tabPosition) {

        // strFrom[i] is the map key shown in view strTo[i]; ListViewAdapter.getView reads the keys
        // by index, so the order matters.
        String[] strFrom = {SEQ, "text_type",
                "data1", "time1", "title", "content", "image_view", CHECKED};

        int[] strTo = {R.id.text_seq, R.id.text_type,
                R.id.text_date, R.id.text_time, R.id.text_title, R.id.text_content, R.id.image_view, R.id.image_delete};

        Cursor cursor;
        String strFromDate, strToDate;
        String memoType;
        // Only the day period uses this: rows whose date does not start with these eight
        // characters are dropped.
        String currentDay = Common._calendar2yyyyMMdd(mCalendar);
        int seq = 0;
        Map<String, Object> v;

        // Refilling the same list object keeps any adapter or caller that holds it in step.
        if (mListNote[tabPosition] == null) {
            mListNote[tabPosition] = new ArrayList<Map<String, Object>>();
        } else {
            mListNote[tabPosition].clear();
        }

        // Year period queries the whole year; month and day periods both query the whole month of
        // mCalendar, and the day filter happens in the loop.
        switch (mPeriod) {
            case 1:
                strFromDate = Common._getYearFirstDay(mCalendar);
                strToDate = Common._getYearLastDay(mCalendar);
                break;
            default:
                strFromDate = Common._getFirstDay(mCalendar);
                strToDate = Common._getLastDay(mCalendar);
                break;
        }

        // The trimmed box text, so a search of spaces only queries with an empty string.
        mSearchText = txtSearch.getText().toString().trim();

        // The memo type comes from mTabPosition; page 3 and any other value pass an empty type.
        switch (mTabPosition) {
            case 0:
                memoType = MemoryDbAdapter.TYPE_REMIND;
                break;
            case 1:
                memoType = MemoryDbAdapter.TYPE_NOTE;
                break;
            case 2:
                memoType = MemoryDbAdapter.TYPE_HAND;
                break;
            default:
                memoType = "";
                break;
        }

        // 周、月更新列表
        cursor = MemoryDbAdapter.getMemoryWherePeriod(
                strFromDate,
                strToDate,
                memoType,
                mSearchText);

        // An empty cursor leaves the list empty, and the adapter then shows no rows.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // The first eight characters of column 4 are compared with currentDay, so the column
            // must hold at least eight characters.
            String date1 = cursor.getString(4).substring(0, 8);
            // 日只更新指定日
            if (mPeriod == 3 && !(currentDay.equals(date1)))
                continue;

            // seq is raised only for kept rows, so the numbers shown run 1, 2, 3 without gaps left
            // by day-filtered rows.
            v = new HashMap<String, Object>();
            v.put("_id", cursor.getLong(0));
            seq++;
            v.put(SEQ, Integer.toString(seq));

            // Column 4 fills both the short date shown and YYYYMMDD_DATE, which keeps the full
            // stored value.
            v.put("data1", Common._2MM_dd(cursor.getString(4)));
            v.put(YYYYMMDD_DATE, cursor.getString(4));
            v.put("time1", cursor.getString(6));

            v.put("title", cursor.getString(3));
            v.put("memory_type", Integer.parseInt(cursor.getString(2)));

            // Every row starts unchecked; delete mode flips this entry through CheckBoxListener.
            v.put(CHECKED, false);

            Bitmap bmp;
            // Types 1 and 3 take column 9 as content and may carry a bitmap; type 2 builds its
            // text from the reminder and repeat arrays.
            switch (Integer.parseInt(cursor.getString(2))) {
                case 1:
                    v.put("content", cursor.getString(9));
                    v.put("text_type", R.drawable.note32);
                    bmp = MemoryDbAdapter.getMemoryBmp(cursor.getLong(0), wndWidth, wndHeight);
                    if (bmp != null) {
                        v.put("image_view", bmp);
                    }
                    break;
                case 2:
                    int remindType = cursor.getInt(19);
                    // A reminder line is its reminder text, a full-width space and, unless the
                    // type is Remind.SILENCE, the repeat text from column 13.
                    String value = mRemindStrings[remindType] + "　";
                    value += (remindType == Remind.SILENCE) ? "" : mRepeatStrings[cursor.getInt(13)];
                    v.put("content", value);
                    v.put("text_type", R.drawable.clock32);
                    break;
                case 3:
                    v.put("content", cursor.getString(9));
                    v.put("text_type", R.drawable.pic32_1);

                    bmp = MemoryDbAdapter.getMemoryBmp(cursor.getLong(0), wndWidth, wndHeight);
                    if (bmp != null) {
                        v.put("image_view", bmp);
                    }
                    break;
            }
            // Rows are added in cursor order, which sets their positions in the list.
            mListNote[tabPosition].add(v);
        }
        cursor.close();

        // A new adapter on each render; its constructor also resets the checked count of the
        // current page.
        adapterNote = new ListViewAdapter(this,
                mListNote[tabPosition],
                R.layout.view4_row,
                strFrom,
                strTo);

        mLVList[tabPosition].setAdapter(adapterNote);
        // Leaves delete mode, because the new rows all start unchecked.
        initCheckedCounts();
    }

    /**
     * Fills mListNote[dataType] with the same period, search and day rules as renderListViewMemo,
     * but takes the memo type from dataType, omits YYYYMMDD_DATE and touches no adapter or view.
     */
    public void updateListNote(int dataType) {
        Cursor cursor;
        String strFromDate, strToDate;
        String memoType;
        String currentDay = Common._calendar2yyyyMMdd(mCalendar);
        int seq = 0;
        Map<String, Object> v;

        if (mListNote[dataType] == null) {
            mListNote[dataType] = new ArrayList<Map<String, Object>>();
        } else {
            mListNote[dataType].clear();
        }

        switch (mPeriod) {
            case 1:
                strFromDate = Common._getYearFirstDay(mCalendar);
                strToDate = Common._getYearLastDay(mCalendar);
                break;
            default:
                strFromDate = Common._getFirstDay(mCalendar);
                strToDate = Common._getLastDay(mCalendar);
                break;
        }

        mSearchText = txtSearch.getText().toString().trim();

        switch (dataType) {
            case 0:
                memoType = MemoryDbAdapter.TYPE_REMIND;
                break;
            case 1:
                memoType = MemoryDbAdapter.TYPE_NOTE;
                break;
            case 2:
                memoType = MemoryDbAdapter.TYPE_HAND;
                break;
            default:
                memoType = "";
                break;
        }

        // 周、月更新列表
        cursor = MemoryDbAdapter.getMemoryWherePeriod(
                strFromDate,
                strToDate,
                memoType,
                mSearchText);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String date1 = cursor.getString(4).substring(0, 8);
            // 日只更新指定日
            if (mPeriod == 3 && !(currentDay.equals(date1)))
                continue;

            v = new HashMap<String, Object>();
            v.put("_id", cursor.getLong(0));
            seq++;
            v.put(SEQ, Integer.toString(seq));

            v.put("data1", Common._2MM_dd(cursor.getString(4)));

            v.put("time1", cursor.getString(6));

            v.put("title", cursor.getString(3));
            v.put("memory_type", Integer.parseInt(cursor.getString(2)));

            v.put(CHECKED, false);

            Bitmap bmp;
            switch (Integer.parseInt(cursor.getString(2))) {
                case 1:
                    v.put("content", cursor.getString(9));
                    v.put("text_type", R.drawable.note32);
                    bmp = MemoryDbAdapter.getMemoryBmp(cursor.getLong(0), wndWidth, wndHeight);
                    if (bmp != null) {
                        v.put("image_view", bmp);
                    }
                    break;
                case 2:
                    int remindType = cursor.getInt(19);
                    String value = mRemindStrings[remindType] + "　";
                    value += (remindType == Remind.SILENCE) ? "" : mRepeatStrings[cursor.getInt(13)];
                    v.put("content", value);
                    v.put("text_type", R.drawable.clock32);
                    break;
                case 3:
                    v.put("content", cursor.getString(9));
                    v.put("text_type", R.drawable.pic32_1);

                    bmp = MemoryDbAdapter.getMemoryBmp(cursor.getLong(0), wndWidth, wndHeight);
                    if (bmp != null) {
                        v.put("image_view", bmp);
                    }
                    break;
            }
            mListNote[dataType].add(v);
        }
        // No adapter is set here, so a ListView already showing this list needs a notify or a
        // render to show the new rows.
        cursor.close();
    }

    /**
     * Handles the return of every screen this activity starts, keyed by request code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The first settings are done however that screen closes (its finish button returns RESULT_OK).
        if (requestCode == Constant.FIRSTSETTING)
            Common.setIntPreference(this, FIRSTSET, 1);
        // DeleteNote sets no result, so the list and the calendar's marks are redrawn whatever it deleted.
        if (requestCode == 0)
            renderListViewMemo();
        // Cancelled results fall to the else branch, where only Constant.SETTING is named and
        // nothing is done.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case HELP:
                    Common.stopSpeech(getApplicationContext());
                    break;
                case SETPEN: {
                    // A result without extras leaves the search box as it is.
                    Bundle extras = intent.getExtras();
                    if (extras == null)
                        break;
                    String ret = Common.getText(intent, requestCode);
                    Common.editText(txtSearch, ret);
                    break;
                }
                case Constant.ADDMENU:
                    // The result extra must be an integer string; Integer.parseInt throws on
                    // anything else.
                    String result = intent.getStringExtra("result");
                    int ret = Integer.parseInt(result);

                    switch (ret) {
                        case AddMenu.REMIND:
                            updateType = 0;
                            mTabPosition = 0;
                            break;
                        case AddMenu.MEMO:
                            updateType = 1;
                            mTabPosition = 1;
                            break;
                        case AddMenu.HANDDRAW:
                            updateType = 2;
                            mTabPosition = 2;
                            break;
                        // Any other choice, such as AddMenu.MYLOC or AddMenu.DELETE, goes to
                        // addMenu, and the tab and list stay as they are.
                        default:
                            addMenu(ret);
                            return;
                    }

                    // The new entry defaults to the date in mCalendar, passed as YEAR, MONTH
                    // (zero-based, as Calendar returns it) and DAY.
                    Intent inputIntent = new Intent(this, mTabClass[updateType]);
                    inputIntent.putExtra("OPERATOR", "ADD");
                    inputIntent.putExtra("YEAR", mCalendar.get(Calendar.YEAR));
                    inputIntent.putExtra("MONTH", mCalendar.get(Calendar.MONTH));
                    inputIntent.putExtra("DAY", mCalendar.get(Calendar.DAY_OF_MONTH));
                    startActivityForResult(inputIntent, Constant.ACTIVITY_EDIT);

                    //Swich TAB 0-2
                    viewPager.setCurrentItem(mTabPosition);
                    // The list of the switched tab is rendered at once; onActivityResult with
                    // ACTIVITY_EDIT renders again after saving.
                    renderListViewMemo();
                    grid.displayDaysText();
                    break;
                case Constant.ACTIVITY_EDIT:
                    // Redraws the list after an entry was saved and clears updateType.
                    renderListViewMemo();
                    updateType = -1;
                    break;
            }
        } else {
            switch (requestCode) {

                case Constant.SETTING: {
                    break;
                }
            }
        }
    }

    /**
     * Enters delete mode: every visible row shows a check box and the delete button stays disabled
     * until a box is checked.
     */
    public void click_editButton(View v) {
        if (Common.isFastClick())
            return;

        sdCard = PermissionGrant.isPermissionSDCard(this);
        if (sdCard != 0) {
            Common.showTipLong(MainActivity.this, MainActivity.this.getString(R.string.del_error_msg));
        } else {
            // The flag is set before notifyDataSetChanged, so getView already sees delete mode
            // when rows are redrawn.
            isDelCheckVisible = true;

            // With no adapter on the current page, the flag stays set but no check boxes or delete
            // bar appear.
            if (mLVList[mTabPosition] != null && mLVList[mTabPosition].getAdapter() != null) {
                ListViewAdapter adapter = (ListViewAdapter) mLVList[mTabPosition].getAdapter();
                adapter.notifyDataSetChanged();
                btnDel.setEnabled(false);
                delete_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks to confirm deleting the checked rows of the current page, showing their count in the
     * message.
     */
    public void click_deleteButton(View v) {
        if (Common.isFastClick())
            return;

        Common.showDialog(
                MainActivity.this,
                getString(R.string.delete_confirm),
                getString(R.string.delete_confirm_num, checkedCounts[mTabPosition]),
                getString(R.string.delete_name),
                getString(R.string.cancel_name),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            // Cancel unchecks all rows and leaves delete mode.
                            case DialogInterface.BUTTON_NEGATIVE:  //取消
                                click_cancelButton(null);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                int iRet = 0;
                                ListViewAdapter adapter = (ListViewAdapter) mLVList[mTabPosition].getAdapter();
                                ArrayList<Map<String, Object>> aListNote = adapter.aListNote;
                                try {
                                    // Walks from the end so removing index i never shifts rows not
                                    // yet visited: with rows 1 and 3 checked out of 0..3, row 3
                                    // goes first and row 1 is still at index 1.
                                    for (int i = aListNote.size() - 1; i >= 0; i--) {
                                        Boolean isChecked = (Boolean) aListNote.get(i).get(CHECKED);
                                        if (isChecked) {
                                            Long rowId = adapter.getItemId(i);
                                            String bmpFile = MemoryDbAdapter.getMemoryBmpFile(
                                                    rowId,
                                                    EditData.TYPE_PIC);
                                            // The picture file path is read before the row is
                                            // deleted; iRet adds up the counts deleteMemory
                                            // returns.
                                            int ret = MemoryDbAdapter.deleteMemory(rowId, bmpFile);
                                            iRet = iRet + ret;
                                            aListNote.remove(i);
                                        }
                                    }
                                    // A positive total shows the count in front of the success
                                    // text; 0 shows an error dialog, as does any exception thrown
                                    // in the loop.
                                    if (iRet >= 1) {
                                        Common.showTip(MainActivity.this, iRet + MainActivity.this.getString(R.string.delete_success_msg));
                                    } else {
                                        Common.showDialog(
                                                MainActivity.this,
                                                MainActivity.this.getString(R.string.delete_error),
                                                MainActivity.this.getString(R.string.delete_error_msg));
                                    }
                                } catch (Exception e) {
                                    Common.showDialog(
                                            MainActivity.this,
                                            MainActivity.this.getString(R.string.delete_error),
                                            MainActivity.this.getString(R.string.delete_error_msg));
                                }

                                // Rows already removed before an exception stay removed from the
                                // list, and the notify still runs.
                                adapter.notifyDataSetChanged();

                                grid.displayDays();
                                initCheckedCounts();
                                break;
                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    // Closing the dialog, after either button, also unchecks all rows and leaves
                    // delete mode.
                    public void onDismiss(DialogInterface dialog) {
                        click_cancelButton(null);
                    }
                });
    }

    /**
     * Unchecks every row of the current page, redraws it and leaves delete mode.
     */
    public void click_cancelButton(View v) {
        if (Common.isFastClick())
            return;

        ListViewAdapter adapter = (ListViewAdapter) mLVList[mTabPosition].getAdapter();

        // Works on the adapter's own list, so the checks shown and the stored CHECKED entries
        // agree.
        for (int i = 0; i < adapter.aListNote.size(); i++) {
            Map<String, Object> v1 = adapter.aListNote.get(i);
            v1.put(CHECKED, false);
        }
        adapter.notifyDataSetChanged();
        initCheckedCounts();
    }

    /**
     * Leaves delete mode for the current page: hides the delete bar, re-enables its button and
     * zeroes only this page's count.
     */
    private void initCheckedCounts() {
        isDelCheckVisible = false;
        checkedCounts[mTabPosition] = 0;
        delete_layout.setVisibility(View.INVISIBLE);
        btnDel.setEnabled(true);
    }

    // 删除勾选框的状态变化
    class CheckBoxListener implements CheckBox.OnCheckedChangeListener {
        /**
         * Keeps checkedCounts[mTabPosition] equal to the number of checked rows, never below 0.
         * The delete button is enabled only while that count is positive.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the row position set in getView just before the listener was attached.
            int position = (Integer) buttonView.getTag();
            ListViewAdapter adapter = (ListViewAdapter) mLVList[mTabPosition].getAdapter();
            Map<String, Object> map = adapter.aListNote.get(position);
            if (isChecked) {
                map.put(CHECKED, true);
                // Each check adds one, so checking rows 2 and 5 gives 2 and enables delete;
                // unchecking both brings it back to 0.
                checkedCounts[mTabPosition]++;
            } else {
                map.put(CHECKED, false);
                if (checkedCounts[mTabPosition] > 0)
                    checkedCounts[mTabPosition]--;
            }
            // A count of 0 or less disables the delete button; any positive count enables it.
            if (checkedCounts[mTabPosition] <= 0)
                btnDel.setEnabled(false);            //设置删除按钮不可用
            else
                btnDel.setEnabled(true);            //设置删除按钮可用
        }
    }

    // 手势滑动关联功能
    public class GestureImp implements GestureDetector.OnGestureListener {
        String tag = "me";
        String firstString = " ";
        String secondString = " ";
        String thirdString = " ";
        Context context;
        View view;

        /**
         * Keeps the context and the calendar view it was made for.
         */
        public GestureImp(Context ct, View vw) {
            context = ct;
            view = vw;
        }

        /**
         * Returning false reports the down event as not handled to GestureDetector.
         */
        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // A fling must move more than 40 dp, converted to pixels here; mini_speed is 0, so any
            // nonzero horizontal velocity is enough.
            int mini_width = Common.dip2px(40);
            int mini_speed = 0;

            float distance_right = e2.getX() - e1.getX();
            float distance_left = e1.getX() - e2.getX();
            float distance_down = e2.getY() - e1.getY();
            float distance_up = e1.getY() - e2.getY();

            // All four branches test velocityX against mini_speed; a rightward fling goes back one
            // period and a leftward one forward.
            if (distance_right > mini_width && Math.abs(velocityX) > mini_speed) {
                prevMonth();
            } else if (distance_left > mini_width && Math.abs(velocityX) > mini_speed) {
                nextMonth();
            } else if (distance_down > mini_width && Math.abs(velocityX) > mini_speed) {
                // 下滑不处理
            } else if (distance_up > mini_width && Math.abs(velocityX) > mini_speed) {
                // An upward fling toggles the calendar, like the grid button.
                gridOnOff();
            }
            // Every fling reports itself handled, even one too short for any branch.
            return true;
        }

        public void onLongPress(MotionEvent e) {
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

        /**
         * A tap passes through the gesture detector, so the click listener of mClickView is
         * fetched and called by hand here.
         */
        public boolean onSingleTapUp(MotionEvent e) {
            // 通过反射取出被点击View的OnClickListener并调用
            try {
                // Reads View's private listener holder and then its click listener by reflection;
                // any exception, including a missing field or a null holder, is swallowed and the
                // tap does nothing.
                Field field = View.class.getDeclaredField("mListenerInfo");
                field.setAccessible(true);
                Object object = field.get(mClickView);

                field = object.getClass().getDeclaredField("mOnClickListener");
                field.setAccessible(true);
                object = field.get(object);

                // Calls the listener only when one is set on that view.
                if (object != null && object instanceof View.OnClickListener) {
                    ((View.OnClickListener) object).onClick(mClickView);
                }
            } catch (Exception e1) {

            }
            return true;
        }

    }

    // 重写事件，使滑动不影响点击事件
    public boolean onTouch(View v, MotionEvent event) {
        // The view is stored before the detector runs, so onSingleTapUp acts on the view that
        // received this touch.
        mClickView = v;
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * In year period steps back one year; otherwise forces month period and steps back one month,
     * then renders once.
     */
    public void prevMonth() {
        if (mPeriod == 1) {
            mCalendar.add(Calendar.YEAR, -1);
        } else {
            // 设置当前月
            mPeriod = 2;
            mCalendar.add(Calendar.MONTH, -1);
            // Blocks the render in onCheckedChanged so the list is drawn only by the call below,
            // after the calendar has moved.
            mRenderList = false;
            mRadioPeriod.check(radioBtnId[5]);
            mRenderList = true;
        }
        setDate();
        renderListViewMemo();  // 重新画
        grid.initView();
    }

    /**
     * Same as prevMonth but forward: plus one year in year period, else month period and plus one
     * month.
     */
    public void nextMonth() {
        if (mPeriod == 1) {
            mCalendar.add(Calendar.YEAR, 1);
        } else {
            // 设置当前月
            mPeriod = 2;
            mCalendar.add(Calendar.MONTH, 1);
            mRenderList = false;
            mRadioPeriod.check(radioBtnId[5]);
            mRenderList = true;
        }
        setDate();
        renderListViewMemo();  // 重新画
        grid.initView();
    }

    /**
     * Shared click handler for the previous and next buttons; other views that use it do nothing
     * after the keyboard is hidden.
     */
    public void onClick(View view) {
        if (Common.isFastClick())
            return;

        Common.hideSoftKeyboard(MainActivity.this);

        if (view == btnP) {//上一個月
            prevMonth();
        } else if (view == btnN) { //下一個月
            nextMonth();
        }
    }

    /**
     * Toggles the calendar between VISIBLE and GONE and swaps the grid icon to match.
     */
    public void gridOnOff() {
        Common.hideSoftKeyboard(MainActivity.this);
        if (calendarLayout.getVisibility() == View.VISIBLE) {
            calendarLayout.setVisibility(View.GONE);
            btnGrid.setImageResource(R.drawable.calendar32_d);
        } else {
            calendarLayout.setVisibility(View.VISIBLE);
            btnGrid.setImageResource(R.drawable.calendar32_u);
        }
    }

    //地图菜单，删除菜单
    public void addMenu(int id) {
        // Handles the AddMenu choices that do not open an input screen.
        switch (id) {
            case AddMenu.MYLOC:
                // Without location permission it asks for the two location permissions
                // PermissionGrant.permissions[4] and [5], passing the state it got.
                int stateL = PermissionGrant.isPermissionLocation(this);
                if (stateL != 0) {
                    Common.getPermissionDialog(this, getString(R.string.location_err),
                            new String[]{PermissionGrant.permissions[4], PermissionGrant.permissions[5]}, stateL);
                } else {
                    // A null location from MapUtil shows an error dialog instead of the map.
                    AMapLocation location = MapUtil.getLocation();
                    if (location != null)
                        MapUtil.displayLocation(this, location.getLatitude(), location.getLongitude(), getString(R.string.my_location), "");
                    else
                        Common.showDialog(this, getString(R.string.receive_err), getString(R.string.no_location_service));
                }
                break;
            case AddMenu.DELETE:
                // Request code 0 makes onActivityResult render again when the delete screen
                // closes.
                Intent deleteNoteintent = new Intent(this, DeleteNote.class);
                startActivityForResult(deleteNoteintent, 0);
                break;
        }
    }

    /**
     * Asks the system to exempt the app from battery optimization, on API 23 and up and only when
     * not already exempt.
     */
    public void setIntoWhiteList() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {

            Intent intent = null;

            // For one manufacturer a fixed settings component is launched directly; other devices
            // get the standard request for this package.
            if (Build.MANUFACTURER.equals("vivo")) {
                final Intent tempIntent1 = new Intent(Intent.ACTION_MAIN);
                tempIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                tempIntent1.addCategory(Intent.CATEGORY_LAUNCHER);
                final ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity");
                tempIntent1.setComponent(cn);
                intent = tempIntent1;
            } else {
                intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
            }
            // The intent is started only when some activity can handle it, so an unknown component
            // is skipped.
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(intent, Constant.BATTERY_REQUEST);
        }
    }

    /**
     * Needs two presses within 2000 ms to finish: the first shows a tip and sets mBackKeyPressed,
     * and a timer clears the flag after 2000 ms.
     */
    @Override
    public void onBackPressed() {
        if (!mBackKeyPressed) {
            Common.showTip(MainActivity.this, getString(R.string.button_back));
            mBackKeyPressed = true;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mBackKeyPressed = false;
                }
            }, 2000);
        } else {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // MapUtil is started here and stopped in onStop, so it runs only while the screen is
        // visible.
        MapUtil.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the database on return if the permission is now granted and no connection
        // exists.
        sdCard = PermissionGrant.isPermissionSDCard(this);
        if (sdCard == 0 && MemoryDbAdapter.mDb == null) {
            Common.openDB();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        MapUtil.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A recreated screen then takes the place of this one.
        if (activity == this)
            activity = null;
        // Clears every page's row list; the lists themselves stay allocated.
        for (int j = 0; j < mListNote.length; j++) {
            if (mListNote[j] != null) {
                mListNote[j].clear();
            }
        }
    }

    // 列表适配器，支持删除勾选框
    private class ListViewAdapter extends SimpleAdapter {
        /**
         * The same list object passed to the constructor; renders, the delete loop and
         * CheckBoxListener all change it in place.
         */
        private ArrayList<Map<String, Object>> aListNote;
        int layout;
        String[] strFrom;

        public ListViewAdapter(Context context, List<Map<String, Object>> listNote, int layoutId, String[] strFrom,
                               int[] strTo) {
            super(context, listNote, layoutId, strFrom, strTo);
            // The list must be an ArrayList, as every list from mListNote is.
            aListNote = (ArrayList<Map<String, Object>>) listNote;
            layout = layoutId;
            this.strFrom = strFrom;
            // Stores the inflater in the activity field layoutInflater, which getView uses for
            // every adapter.
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Building an adapter resets the checked count of the page in mTabPosition.
            checkedCounts[mTabPosition] = 0;
        }

        @Override
        public long getItemId(int index) {
            // The row's _id, cast from the map, serves as item id for edits and deletes; a row
            // without _id cannot be cast.
            return (Long) aListNote.get(index).get("_id");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New row views get a ViewHolder as tag; reused ones take theirs back from the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(layout, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvSeq.setText((String) aListNote.get(position).get(strFrom[0]));
            // Fields are read by strFrom index, so strFrom must keep the order of the array built
            // in renderListViewMemo.
            holder.ivType.setImageResource((Integer) aListNote.get(position).get(strFrom[1]));
            holder.tvDate.setText((String) aListNote.get(position).get(strFrom[2]));
            holder.tvTime.setText((String) aListNote.get(position).get(strFrom[3]));
            holder.tvTitle.setText((String) aListNote.get(position).get(strFrom[4]));
            holder.tvContent.setText((String) aListNote.get(position).get(strFrom[5]));

            // Rows without a bitmap hide the image view, so a reused row never shows the previous
            // row's picture.
            Bitmap bmp = (Bitmap) aListNote.get(position).get(strFrom[6]);
            holder.ivImage.setImageBitmap(bmp);
            if (bmp == null)
                holder.ivImage.setVisibility(View.GONE);
            else
                holder.ivImage.setVisibility(View.VISIBLE);

            // cbListener reads the tag to find which row's CHECKED entry and counter to update. A
            // reused row view's box only shows its new row's state, so setChecked must not reach
            // cbListener.
            holder.ivDelete.setTag(position);
            if (isDelCheckVisible) {
                holder.ivDelete.setOnCheckedChangeListener(null);
                holder.ivDelete.setChecked((Boolean) aListNote.get(position).get(strFrom[7]));
                holder.ivDelete.setOnCheckedChangeListener(cbListener);
                // Outside delete mode the box is INVISIBLE, so its space in the row layout stays
                // the same in both modes.
                holder.ivDelete.setVisibility(View.VISIBLE);
            } else {
                holder.ivDelete.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        private class ViewHolder {
            public ImageView ivType;
            public TextView tvSeq;
            public TextView tvDate;
            public TextView tvTime;
            public TextView tvTitle;
            public TextView tvContent;
            public ImageView ivImage;
            public CheckBox ivDelete;

            /**
             * Finds the row's views once, starts its box unchecked and attaches the shared check
             * box listener.
             */
            public ViewHolder(View rowView) {
                ivType = (ImageView) rowView.findViewById(R.id.text_type);
                tvSeq = (TextView) rowView.findViewById(R.id.text_seq);
                tvDate = (TextView) rowView.findViewById(R.id.text_date);
                tvTime = (TextView) rowView.findViewById(R.id.text_time);
                tvTitle = (TextView) rowView.findViewById(R.id.text_title);
                tvContent = (TextView) rowView.findViewById(R.id.text_content);
                ivImage = (ImageView) rowView.findViewById(R.id.image_view);
                ivDelete = (CheckBox) rowView.findViewById(R.id.check_delete);
                ivDelete.setChecked(false);
                ivDelete.setOnCheckedChangeListener(cbListener);
            }
        }
    }
}
