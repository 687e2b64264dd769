/*
 * Holds the app-wide compile-time constants: build switches, command codes, Intent extra keys,
 * broadcast action names, menu item ids, showcase keys, preference keys, animation durations and
 * the registration key. Every member is a public static final primitive or String set from a
 * constant expression, so javac inlines each value into the classes that read it, and code
 * compiled against an old value keeps it until rebuilt. The push service reads
 * ACTION_PUSH_RECEIVED, ARG_PUSH, INTENT_ARG_PUSH_TYPE, NOTIFICATIONS_CHANNEL and
 * PREFS_APP_IS_LAUNCHED from here, so it and the code handling its broadcasts and notifications
 * agree only through these shared strings.
 */
package com.tallerex.mobile;

public class Constants {

	// ## CONFIG : ##
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Also the prefix of ACTION_CAMPAIGN_RECEIVED and ACTION_PUSH_RECEIVED, which become
	 * "com.tallerex.mobile.c_received" and "com.tallerex.mobile.PUSH_RECEIVED", so editing this
	 * value renames both actions for every sender and receiver at once.
	 */
	public static final String PACKAGE_NAME = "com.tallerex.mobile";
	/**
	 * These switches are final booleans, so a branch guarded by one is a constant condition that
	 * javac can drop from the compiled class; flipping a switch takes a rebuild, not a runtime
	 * setting.
	 */
	public static final boolean IS_QA = false;
	public static final boolean IS_ZOHAR = false;
	public static final boolean LOGS_LOGCAT_ENABLED = true;
	public static final boolean LOGS_FILE_ENABLED_TEST = true;
	public static final String APPS_FLYER_ID = "YOUR_APPS_FLYER_ID";
	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";


	// ## ACTIONS : ##
	public static final int CMD_START_TRACK = 12;
	/**
	 * Command codes are plain ints with no enclosing range, so telling them apart relies only on
	 * the four values 12, 1234, 1218 and 1294 staying distinct.
	 */
	public static final int CMD_STOP_TRACK = 1234;

	public static final int CMD_START_CALL = 1218;
	public static final int CMD_STOP_CALL = 1294;

	// ## ARGUMENT : ##
	public static final String CMD = "CMD";
	/**
	 * Argument keys such as ARG_PUSH serve as Intent extra names, so sender and reader must use
	 * the same constant; each value here equals its own constant name, so no two of these keys
	 * share a string.
	 */
	public static final String ARG_NAME = "ARG_NAME";
	public static final String ARG_ID = "ARG_ID";
	public static final String ARG_DATE = "ARG_DATE";
	public static final String ARG_FEE = "ARG_FEE";
	public static final String ARG_COUNTRY = "ARG_COUNTRY";
	public static final String ARG_PHONE = "ARG_PHONE";
	public static final String ARG_OBJ = "ARG_OBJ";
	public static final String ARG_CONST_CODE = "ARG_CONST_CODE";
	public static final String ARG_CONST_EXT = "ARG_CONST_EXT";
	public static final String ARG_CONST_NAME = "ARG_CONST_NAME";
	public static final String ARG_CONST_LOCATION = "ARG_CONST_LOCATION";
	public static final String ARG_INT = "ARG_INT";
	public static final String ARG_BOOL = "ARG_BOOL";
	public static final String ARG_NUMBER = "ARG_NUMBER";
	public static final String ARG_TALLEREX_PHONE = "ARG_TALLEREX_PHONE";
	/**
	 * GCMIntentService stores the PushItem under this key both in its broadcast and in the
	 * notification's MainActivity intent, so whatever handles either one has to read it with this
	 * same key.
	 */
	public static final String ARG_PUSH = "ARG_PUSH";
	public static final String ARG_CALL_TYPE = "ARG_CALL_TYPE";
	public static final String
			ARG_NEED_DEBUG_ALERT_CHECK = "ARG_NEED_DEBUG_ALERT_CHECK";
	/**
	 * Carries the push type next to ARG_PUSH; GCMIntentService defaults it to "regular", and a
	 * value of "sms" in any letter case adds " SMS" to the notification title.
	 */
	public static final String INTENT_ARG_PUSH_TYPE = "INTENT_ARG_PUSH_TYPE";
	public static final String ARG_PENDING_MESSAGES = "ARG_PENDING_MESSAGES";

	// ## ACTION BROADCAST : ##
	public static final String ACTION_CAMPAIGN_RECEIVED = PACKAGE_NAME + ".c_received";
	/**
	 * Unlike the two actions around it, this one has no package prefix, so its value is the bare
	 * string shown.
	 */
	public static final String ACTION_GCM_REGISTERED = "ACTION_GCM_REGISTERED";
	/**
	 * GCMIntentService sends this action with setPackage set to the app's own package, so only
	 * receivers inside this app get the push while the app is marked as launched.
	 */
	public static final String ACTION_PUSH_RECEIVED = PACKAGE_NAME + ".PUSH_RECEIVED";

	/**
	 * Passed as the channel id to NotificationCompat.Builder; on Android 8.0 and later a
	 * notification is shown only if a channel with exactly this id has been created.
	 */
	public static final String NOTIFICATIONS_CHANNEL =
			"Tallerex-Push-Notifications-CHANNEL_ID";

	// ## MENU-ITEMS : ##
	public static final int MENU_PERSONAL = 1010;
	/**
	 * Menu ids are compared as plain ints; every value in this class is distinct, including the
	 * out-of-order MENU_CALLER_ID (1030) and the MENU_FAQ/MENU_TUT pair (1041/1040), so a new id
	 * must avoid all of them to keep a switch over them unambiguous.
	 */
	public static final int MENU_BILLING = 1011;
	public static final int MENU_INCOMING = 1020;
	public static final int MENU_OUTGOING = 1021;
	public static final int MENU_ACCESS_NUM = 1031;
	public static final int MENU_VOICEMAIL = 1032;
	public static final int MENU_AUTH = 1033;
	public static final int MENU_LANG = 1034;
	public static final int MENU_RELOAD = 1039;
	public static final int MENU_FAQ = 1041;
	public static final int MENU_TUT = 1040;
	public static final int MENU_TUT_INTNUM = 1042;
	public static final int MENU_TUT_SECOND = 1043;
	public static final int MENU_TUT_RELOCATE = 1044;
	public static final int MENU_TUT_TRAVEL = 1045;
	public static final int MENU_TUT_INTCALL = 1046;
	public static final int MENU_TUT_STEP = 1047;
	public static final int MENU_TUT_VIDEOS = 1048;
	public static final int MENU_SEND_EMAIL = 1050;
	public static final int MENU_CHAT_OR_CALL = 1051;
	public static final int MENU_SHARE_NUM = 1060;
	public static final int MENU_GET_FREE_CREDIT = 1061;
	public static final int MENU_RATE_US = 1062;
	public static final int MENU_CALLER_ID = 1030;
	public static final int MENU_ACCOUNT = 101;
	public static final int MENU_RATES = 102;
	public static final int MENU_SETTINGS = 103;
	public static final int MENU_HOW_TO = 104;
	public static final int MENU_CONTACT_US = 105;
	public static final int MENU_SHARE = 106;

	public static final int MENU_MESSAGES = 2001;
	public static final int MENU_DIAL = 2002;
	public static final int MENU_ADD_NUM = 2000;
	public static final int MENU_LOGOUT = 2004;

	public static final int MENU_DEBUG = 4003;

	public static final int MENU_ERROR_NETWORK = 66001;
	public static final int MENU_ERROR_ROAMING = 66002;
	public static final int MENU_ERROR_LOCATION = 66003;
	// ----------------------------------------------------------------------

	// ### SHOWCASE : ###
	public static final String SHOWCASE_CALL_DIALER_UNSEEN =
			"SHOWCASE_CALL_DIALER_UNSEEN";
	public static final String SHOWCASE_DIALER_UNSEEN = "SHOWCASE_DIALER_UNSEEN";
	public static final String SHOWCASE_SMS_UNSEEN = "SHOWCASE_SMS_UNSEEN";
	public static final String SHOWCASE_PRICE_DIALER_UNSEEN =
			"SHOWCASE_PRICE_DIALER_UNSEEN";
	public static final String SHOWCASE_DIALER_BALANCE_UNSEEN =
			"SHOWCASE_DIALER_BALANCE_UNSEEN";
	public static final String SHOWCASE_CALL_CONT_UNSEEN =
			"SHOWCASE_CALL_CONT_UNSEEN";
	public static final String SHOWCASE_CALL_HIST_UNSEEN =
			"SHOWCASE_CALL_HIST_UNSEEN";

	public static final String SHOWCASE_DIALER_BALANCE_CALLED =
			"SHOWCASE_DIALER_BALANCE_CALLED";

	public static final String SHOWCASE_SMS_NEW_UNSEEN = "SHOWCASE_SMS_NEW_UNSEEN";
	public static final String SHOWCASE_SMS_CONT_UNSEEN = "SHOWCASE_SMS_CONT_UNSEEN";
	public static final String SHOWCASE_SMS_CONV_UNSEEN = "SHOWCASE_SMS_CONV_UNSEEN";
	public static final String SHOWCASE_SMS_PACK_UNSEEN = "SHOWCASE_SMS_PACK_UNSEEN";
	public static final String SHOWCASE_SMS_READ_UNSEEN = "SHOWCASE_SMS_READ_UNSEEN";
	public static final String SHOWCASE_SMS_TYPE_UNSEEN = "SHOWCASE_SMS_TYPE_UNSEEN";

	// ### PREFERENCE IDENTIFIER : ###

	public static final String PREFS_PREF_PACKAGE = "PREFS_PREF_PACKAGE";

	/**
	 * Preference keys are the strings handed to Prefs, as PREFS_APP_IS_LAUNCHED is in
	 * GCMIntentService; only the string takes part in lookup, so a constant may be renamed freely,
	 * while editing its value makes reads use a different key.
	 */
	public static final String PREFS_CAMPAIGN_TRACKED = "PREFS_CAMPAIGN_TRACKED";
	public static final String PREFS_EVENTS_TIMESTAMP = "PREFS_EVENTS_TIMESTAMP";
	public static final String PREFS_LAST_SMS_TIME = "PREFS_LAST_SMS_TIME";
	public static final String PREFS_DIAL_SELECTED_COUNTRY = "PREFS_DIAL_SELECTED_COUNTRY";
	/**
	 * PREFS_TEMP_REGION_DID and PREFS_TEMP_ISO below both hold the string "PREFS_TEMP_ISO", so
	 * reading or writing through either one reaches the same Prefs entry.
	 */
	public static final String PREFS_TEMP_REGION_DID = "PREFS_TEMP_ISO";
	public static final String PREFS_DIAL_SELECTED_ISO = "PREFS_DIAL_SELECTED_ISO";
	public static final String PREFS_SUBSCRIPTION_SELECTED_ISO =
			"PREFS_SUBSCRIPTION_SELECTED_ISO";
	public static final String PREFS_PROFILE_SELECTED_COUNTRY =
			"PREFS_PROFILE_SELECTED_COUNTRY";
	public static final String PREFS_LAST_CALLED_PHONE_NUMBER =
			"PREFS_LAST_CALLED_PHONE_NUMBER";
	public static final String PREFS_PROFILE_SELECTED_ISO = "PREFS_PROFILE_SELECTED_ISO";
	public static final String PREFS_PROFILE_SELECTED_COUNTRY_FULLNAME =
			"PREFS_PROFILE_SELECTED_COUNTRY_FULLNAME";

	public static final String PREFS_LAST_IP_COUNTRY_ISO = "PREFS_LAST_IP_COUNTRY_ISO";
	public static final String PREFS_LAST_IP_LAT = "PREFS_LAST_IP_LAT";
	public static final String PREFS_LAST_IP_LON = "PREFS_LAST_IP_LON";

	public static final String PREFS_CURRENT_GPS_CITY_NAME =
			"PREFS_CURRENT_GPS_CITY_NAME";

	public static final String PREFS_LAST_GPS_LAT = "PREFS_LAST_GPS_LAT";
	public static final String PREFS_LAST_GPS_LON = "PREFS_LAST_GPS_LON";
	/**
	 * Some keys differ from their constant names: PREFS_VERSION is "PREF_VERSION", PREFS_IS_LOGIN
	 * is "PREF_IS_LOGIN" and PREFS_CURRENT_GPS_ISO2 is "PREFS_GPS_ISO2", so search by value as
	 * well as by name when tracing where such a key is used.
	 */
	public static final String PREFS_VERSION = "PREF_VERSION";
	public static final String PREFS_NEED_UPDATE_APP_PARAMS =
			"PREFS_NEED_UPDATE_APP_PARAMS";
	public static final String PREFS_NEED_REFRESH_CLI =
			"PREFS_NEED_REFRESH_CLI";
	public static final String PREFS_LAST_PHONE_STATE = "PREFS_LAST_PHONE_STATE";
	public static final String PREFS_NEED_REFRESH_PACKAGES =
			"PREFS_NEED_REFRESH_PACKAGES";
	public static final String PREFS_FIRST_LAUNCH = "PREFS_FIRST_LAUNCH";
	public static final String PREFS_IS_FIRST_CALL_SETTINGS =
			"PREFS_IS_FIRST_CALL_SETTINGS";
	public static final String PREFS_DEFAULT_CALLER_ID =
			"PREFS_DEFAULT_CALLER_ID";
	public static final String PREFS_CALLER_MODE = "PREFS_CALLER_MODE";
	public static final String PREFS_NEED_UPDATE_ACCESS_NUMBER =
			"PREFS_NEED_UPDATE_ACCESS_NUMBER";
	public static final String PREFS_NEED_UPDATE_ACCESS_COUNTRY =
			"PREFS_NEED_UPDATE_ACCESS_COUNTRY";
	public static final String PREFS_NEED_UPDATE_DID_COUNTRY =
			"PREFS_NEED_UPDATE_DID_COUNTRY";
	public static final String PREFS_CALLER_NEED_ASK = "PREFS_CALLER_NEED_ASK";
	public static final String PREFS_LAST_SIM_COUNTRY_ISO =
			"PREFS_LAST_SIM_COUNTRY_ISO";
	public static final String PREFS_LAST_SIM_COUNTRY_NAME =
			"PREFS_LAST_SIM_COUNTRY_NAME";
	public static final String PREFS_LAST_SIM_COUNTRY_CODE =
			"PREFS_LAST_SIM_COUNTRY_CODE";
	public static final String PREFS_LAST_SIM_PHONE_PREFIX =
			"PREFS_LAST_SIM_PHONE_PREFIX";
	public static final String PREFS_LAST_SIM_PHONE = "PREFS_LAST_SIM_PHONE";
	public static final String PREFS_LAST_SIM_SERIAL = "PREFS_LAST_SIM_SERIAL";
	public static final String PREFS_LAST_CALL_PHONE = "PREFS_LAST_CALL_PHONE";
	public static final String PREFS_ACCESS_NUMBER_TEMP = "PREFS_ACCESS_NUMBER_TEMP";
	public static final String PREFS_ACCESS_NUMBER_SELECTION_TEMP =
			"PREFS_ACCESS_NUMBER_SELECTION_TEMP";
	public static final String PREFS_LAST_SENT_ACCESS_NUMBER =
			"PREFS_LAST_SENT_ACCESS_NUMBER";
	public static final String PREFS_RESTORE_AFTER_CALL_TAB =
			"PREFS_RESTORE_AFTER_CALL_TAB";
	public static final String PREFS_CALL_BACK = "PREFS_CALL_BACK";
	public static final String PREFS_NEED_RET_TO_CALLER_PREFS =
			"PREFS_NEED_RET_TO_CALLER_PREFS";
	public static final String PREFS_CURRENT_CALLER_ID = "PREFS_CURRENT_CALLER_ID";
	public static final String PREFS_CURRENT_CALLER_ID_ISO =
			"PREFS_CURRENT_CALLER_ID_ISO";
	public static final String PREFS_CURRENT_CALLER_ID_NAME =
			"PREFS_CURRENT_CALLER_ID_NAME";
	public static final String PREFS_CONTACTS_LIST_POSITION =
			"PREFS_CONTACTS_LIST_POSITION";
	public static final String PREFS_CONTACTS_LIST_OPENED_ITEM =
			"PREFS_CONTACTS_LIST_OPENED_ITEM";
	public static final String PREFS_CALL_LIST_POSITION = "PREFS_CALL_LIST_POSITION";
	/**
	 * GCMIntentService reads this boolean to choose its path: false posts a system notification,
	 * true sends the in-app broadcast instead, so whatever sets it decides how every push is
	 * delivered.
	 */
	public static final String PREFS_APP_IS_LAUNCHED = "PREFS_APP_IS_LAUNCHED";
	/**
	 * A separate entry from PREFS_APP_IS_LAUNCHED above despite the similar name, since the two
	 * strings differ.
	 */
	public static final String PREFS_IS_APP_LAUNCH = "PREFS_IS_APP_LAUNCH";

	public static final String PREFS_PURCHASED_PACK_ID = "PREFS_PURCHASED_PACK_ID";
	public static final String PREFS_ACTIVE_PACKAGE_ID = "PREFS_ACTIVE_PACKAGE_ID";
	public static final String PREFS_TEMP_ACTIVE_PACKAGE_ID =
			"PREFS_TEMP_ACTIVE_PACKAGE_ID";
	public static final String PREFS_RESOLVE_NAMES = "PREFS_RESOLVE_NAMES";
	public static final String PREFS_RESOLVE_PHOTOS = "PREFS_RESOLVE_PHOTOS";
	public static final String PREFS_DID_LOG_CALL = "PREFS_DID_LOG_CALL";
	public static final String PREFS_DID_LOG_PURCHASE = "PREFS_DID_LOG_PURCHASE";
	public static final String PREFS_CALL_STARTED = "PREFS_CALL_STARTED";
	public static final String PREFS_VERIFICATION_PHONE = "PREFS_VERIFICATION_PHONE";
	public static final String PREFS_USER_NAME = "PREFS_USER_NAME";
	public static final String PREFS_IS_LOGIN = "PREF_IS_LOGIN";
	public static final String PREFS_USER_PASS = "PREFS_USER_PASS";
	public static final String PREFS_NEED_COUNTRY_UPDATE =
			"PREFS_NEED_COUNTRY_UPDATE";
	public static final String PREFS_SENDMAIL_PHONE = "PREFS_SENDMAIL_PHONE";
	public static final String PREFS_SENDMAIL_SUBJ = "PREFS_SENDMAIL_SUBJ";
	public static final String PREFS_SENDMAIL_MESSAGE = "PREFS_SENDMAIL_MESSAGE";
	public static final String PREFS_CURRENT_GPS_ISO2 = "PREFS_GPS_ISO2";
	public static final String PREFS_TEMP_BLOCK_PURCHASE_TIME =
			"PREFS_TEMP_BLOCK_PURCHASE_TIME";
	public static final String PREFS_TEMP_COUNTRY = "PREFS_TEMP_COUNTRY";
	public static final String PREFS_TEMP_ISO = "PREFS_TEMP_ISO";
	public static final String PREFS_TEMP_PHONE = "PREFS_TEMP_PHONE";
	public static final String PREFS_TEMP_LOCATION = "PREFS_TEMP_LOCATION";
	public static final String PREFS_CURRENT_GPS_COUNTRY_FULL_NAME =
			"PREFS_CURRENT_GPS_COUNTRY_FULL_NAME";
	public static final String PREFS_LOGS_ACTIVE_SESSION_FILE =
			"PREFS_LOGS_ACTIVE_SESSION_FILE";
	public static final String PREFS_DEBUG_MODE_WITH_LOGS =
			"PREFS_DEBUG_MODE_WITH_LOGS";

	public static final String PREFS_SHOW_LAST_CALLED_NUMBER =
			"PREFS_SHOW_LAST_CALLED_NUMBER";
	public static final String PREFS_TEMP_SELECTION_SUBSCRIBTION =
			"PREFS_TEMP_SELECTION_SUBSCRIBTION";

	// ### ANIMATION DURATION: ###
	public static final int ANIMATION_AMOUNT_DURATION = 400;
	public static final int ANIMATION_DIALER_CALLER_LIST_DURATION = 350;
	public static final int ANIMATION_BUY_BTN_DURATION = 400;

	// ### REGISTRATION : ###
	public static final String GCM_REG_ID = "GCM_REG_ID";
}
