package com.gallabex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The columns needed by the application to create the schema for storing
 * alarms.
 */
public class ClockContract {
    /**
     * Both CONTENT_URI values below are built from this authority, so changing it changes the URI
     * of every table.
     */
    public static final String AUTHORITY = "com.gallabex";

    /**
     * Holds only constants and is never instantiated.
     */
    private ClockContract() {}

    private interface AlarmSettingColumns extends BaseColumns {
        /**
         * Id of a row that has not been stored yet; both column interfaces inherit it.
         */
        long INVALID_ID = -1L;
    }

    /**
     * Constants and helper methods for accessing the alarms table.
     */
    protected interface AlarmsColumns extends AlarmSettingColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarms");

        public static final Uri NO_RINGTONE_URI = Uri.EMPTY;

        public static final String NO_RINGTONE = NO_RINGTONE_URI.toString();
    }

    /**
     * Constants and helper methods for accessing the instance table.
     */
    public interface InstanceColumns extends AlarmSettingColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances");

        /**
         * Alarm state: this instance has been dismissed.
         */
        public static final int DISMISSED_STATE = 7;

        /**
         * Alarm state: this instance was missed.
         */
        public static final int MISSED_STATE = 6;

        /**
         * Alarm state: this instance is firing.
         */
        public static final int FIRED_STATE = 5;

        /**
         * Alarm state: this instance is silenced.
         */
        public static final int SILENCE_STATE = 0;
        /**
         * Alarm state: this instance has a pre-alarm notification pending.
         */
        public static final int HASPRE_STATE = 1;
        /**
         * Alarm state: the pre-alarm notification has been shown, but the
         * regular notification time has not been reached yet.
         */
        public static final int PRE_FIRED_STATE = 2;
        
        /**
         * Alarm state: this instance is snoozed.
         */
        public static final int SNOOZE_STATE = 4;
        /**
         * Alarm state: this instance goes off on time.
         */
        public static final int ONTIME_STATE = 3;
        
        /**
         * Kept apart from the instance states 0 to 7. States are stored as plain integers, so
         * existing numbers must not be renumbered.
         */
        public static final int HEARTBEAT_STATE=99;
        

    }

}
