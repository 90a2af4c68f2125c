package com.gallabex.provider;

import java.util.Calendar;

/**
 * The weekdays of a weekly repeat, stored as a bit set in column number2.
 * Bit 0 is Sunday, bit 1 Monday, ... bit 6 Saturday, that is bit (Calendar.DAY_OF_WEEK - 1).
 * The reminder screen's weekday1..weekday7 are bits 0..6.
 */
public class DaysOfWeek {
	private int mBitSet;

	public DaysOfWeek(int bitSet) {
		mBitSet = bitSet;
	}

	public int getBitSet() {
		return mBitSet;
	}

	/**
	 * Counts the days from the day after from to the next chosen weekday: 0 when the next day is
	 * chosen, 6 when only from's own weekday is. Remind adds this count plus one to from's date,
	 * so the result is the next chosen weekday after from's day. -1 when no day is chosen.
	 */
	public int calculateDaysToNextAlarm(Calendar from) {
		int today = from.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		for (int days = 0; days < 7; days++) {
			int day = (today + 1 + days) % 7;
			if ((mBitSet & (1 << day)) != 0) {
				return days;
			}
		}
		return -1;
	}
}
