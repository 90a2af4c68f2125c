package com.gallabex.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import com.gallabex.R;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Common.setIntPreference(RuntimeEnvironment.getApplication(), MainActivity.FIRSTSET, 1);
        Common.openDB();
    }

    @After
    public void tearDown() {
        MemoryDbAdapter.closeDB();
    }

    static long note(String type, String title, Calendar day) {
        return MemoryDbAdapter.createMemory(type, title, "text of " + title, null, "", Common._calendar2yyyyMMdd(day),
                "", "09:00", "", "", "", 0, 0, null, null).rowId;
    }

    @Test
    public void showsTheMonthsMemos() {
        Calendar today = Calendar.getInstance();
        note("1", "Shopping", today);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.mLVList[3];
        assertEquals(1, list.getAdapter().getCount());
    }
}
