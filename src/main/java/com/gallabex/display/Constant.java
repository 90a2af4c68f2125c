/*
 * Holds the shared constants: request codes for startActivityForResult, status codes, intent extra
 * and preference keys, and text pieces for location strings. Nothing here has behavior. The values
 * only matter where callers compare them, so changing one changes every comparison that uses it.
 */
package com.gallabex.display;

public class Constant {

    // Start Activity Result
    public static final int CAMERA      = 10;
    /**
     * These are request codes. An activity tells its own sub-activities apart only by these
     * numbers, so codes it handles together must differ.
     */
    public static final int PICTURE     = 11;
    public static final int CROP        = 12;
    public static final int SETPEN      = 13;
    public static final int SETTING     = 14;
    public static final int ADDMENU     = 15;
    public static final int SELECT_CONNECT = 16;
    public static final int SETTING_OVERLAY = 17;
    public static final int FIRSTSETTING = 18;
    public static final int REQUEST_V_TITLE = 21;   //Call by VOICE
    public static final int REQUEST_V_MEMO  = 22;   //Call by VOICE
    public static final int REQUEST_V_PREP = 23;    //Call by VOICE
    public static final int REQUEST_V_TIME  = 24;   //Call by VOICE
    public static final int REQUEST_V_DATE  = 25;   //Call by VOICE
    public static final int REQUEST_V_CONTENT = 26; //Call by VOICE
    public static final int REQUEST_SETTING_NOTIFICATION = 30;
    public static final int REQUEST_SETTING_POWER = 31;
    public static final int BATTERY_REQUEST = 32;
    
    public static final int LOCATION_ERR    = 41;
    public static final int NO_LOCATION     = 42;
    public static final int REFUSE_LOCATION = 43;
    public static final int SEND_END        = 44;
    public static final int SEND_DELIVERED  = 45;
    public static final int SET_PERMISSION  = 46;

    public static final int FLAG_RECEIVER_INCLUDE_BACKGROUND = 0x01000000;

    public static final int ACTIVITY_EDIT    = 2;
    /**
     * AddMenu starts Help with this request code and stops speech when a result with it comes
     * back.
     */
    public static final int HELP = 99;

    // Database table attribute name
    public static final String TITLE    = "TITLE";
    public static final String TEXT     = "TEXT";
    /**
     * This is the extra key for the Integer list that Help reads. Each 0 is followed by a string
     * resource id and each 1 by a drawable id, filling up to five text slots and five image slots
     * in order.
     */
    public static final String HELP_DATA     = "HELP_DATA";
    public static final String HELP_RECOGNIZER = "HELP_RECOGNIZER";
    public static final String HELP_ID2 = "HELP_ID2";
    public static final String COLOR    = "COLOR";
    public static final String PEN_SIZE    = "PEN_SIZE";
    public static final String FILE     = "FILE";
    public static final String LINE_TYPE   = "LINE_TYPE";
    public static final String SHAPE    = "SHAPE";
    public static final String DAY      = "DAY";
    public static final String MONTH    = "MONTH";
    public static final String YEAR     = "YEAR";
    public static final String NAME     = "NAME";
    public static final String PHONE    = "PHONE";
    public static final String OPERATOR   = "OPERATOR";
    public static final String PALETTE   = "PALETTE";
    public static final String PREALARM = "PREALARM";
    public static final String ONTIME   = "ONTIME";
    public static final String MESSAGE  = "MESSAGE";
    public static final String DETAIL   = "DETAIL";

    public static final String TSIZE    = "TSIZE";
    public static final String TSTYLE   = "TSTYLE";
    public static final String TALIGN   = "TALIGN";
    public static final String TTYPE    = "TTYPE";
    public static final String COMMAND  = "COMMAND";
    public static final String ADD  = "ADD";
    public static final String UPDATE  = "UPDATE";
    public static final String INSERT  = "INSERT";
    public static final String ROW_ID  = "ROW_ID";

    public static final String POSITIVE    = "POSITIVE";
    /**
     * The stored value is spelled NEGTIVE, unlike the name, so code matching on it has to go
     * through this constant rather than a typed literal.
     */
    public static final String NEGATIVE = "NEGTIVE";

    // Used for communicating with Service
    public static final String INITRECEIVER    = "INITRECEIVER";
    public static final String KAKEIBO    = "KAKEIBO";
    /**
     * These are pieces of a location text. Joined as LOC_BEGIN, LAT, latitude, LNG, longitude,
     * LOC_END, they read like (LAT:1.5,LNG:2.5).
     */
    public static final String LOC_BEGIN  = "(";
    public static final String LOC_END = ")";
    public static final String LAT = "LAT:";
    public static final String LNG = ",LNG:";

    // Communicating with phone status
    public static final String INCALL    = "INCALL";
    public final static String IS_SCREEN_ON = "IS_SCREEN_ON";
}
