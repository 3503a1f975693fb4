/*
 * Holds the program's shared string and number constants in one class with no behavior. These are
 * intent-style action names that begin with the package string, key strings for entries that other
 * code reads and writes, build-time boolean switches, small integer codes and default numbers.
 * Nothing here runs or keeps state. Other code couples to these constants only by using the same
 * value, so a constant's value matters at runtime and its name does not. Every field is a static
 * final primitive or String set from a literal, so the compiler inlines it into each class that
 * uses it, and a changed value only takes effect in classes rebuilt against it.
 */
package com.meltavik.constant;

/**
 * No constructor is declared, so Java supplies the default public one. Every member is static, so
 * an instance would carry no data of its own.
 */
public class Constant {
	//蓝牙状态相关
    public final static String ACTION_GATT_DISCONNECTED = "com.gj.meltavik.ACTION_GATT_DISCONNECTED";
    /**
     * Each ACTION_ value is written out as a literal that starts with the same text as
     * PACKAGE_NAME followed by a dot. None is built from PACKAGE_NAME, so changing PACKAGE_NAME
     * further down leaves these strings untouched. A sender and a receiver match only on the exact
     * string, not on the constant's name.
     */
    public final static String ACTION_GATT_CONNECTED = "com.gj.meltavik.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.gj.meltavik.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_INCOMING_IDLE = "com.gj.meltavik.ACTION_INCOMING_IDLE";
    public final static String ACTION_INCOMING_RINGING = "com.gj.meltavik.ACTION_INCOMING_RINGING";
    public final static String ACTION_INCOMING_OFFHOOK = "com.gj.meltavik.ACTION_INCOMING_OFFHOOK";
    /**
     * 广播数据相关
     */
    public final static String ACTION_DEVICE_INFO = "com.gj.meltavik.ACTION_DEVICE_INFO";
    public final static String ACTION_HEART_RATE_CHANGED = "com.gj.meltavik.ACTION_HEART_RATE_CHANGED";
    public final static String ACTION_TARGET_STEPS_CHANGED = "com.gj.meltavik.ACTION_TARGET_STEPS_CHANGED";
    public final static String ACTION_UNIT_CHANGED = "com.gj.meltavik.ACTION_UNIT_CHANGED";
    public final static String ACTION_TARGET_SLEEP_CHANGED = "com.gj.meltavik.ACTION_TARGET_SLEEP_CHANGED";
    public final static String ACTION_APK_UPDATE = "com.gj.meltavik.ACTION_APK_UPDATE";
    /**
     * The value ends in ACTION_MAX_UPDATE_IMAGE, which is not this constant's name. Anything that
     * compares against the raw text must use that spelling, and renaming only the constant changes
     * nothing at runtime.
     */
    public final static String ACTION_UPDATE_IMAGE = "com.gj.meltavik.ACTION_MAX_UPDATE_IMAGE";
    public final static String ACTION_WHATSAPP_NOTIFICATION = "com.gj.meltavik.ACTION_WHATSAPP_NOTIFICATION";
    public final static String ACTION_FACEBOOK_NOTIFICATION = "com.gj.meltavik.ACTION_FACEBOOK_NOTIFICATION";
    public final static String ACTION_TWITTER_NOTIFICATION = "com.gj.meltavik.ACTION_TWITTER_NOTIFICATION";
    public final static String ACTION_MAIL_NOTIFICATION = "com.gj.meltavik.ACTION_MAIL_NOTIFICATION";
    public final static String ACTION_INSTAGRAM_NOTIFICATION = "com.gj.meltavik.ACTION_INSTAGRAM_NOTIFICATION";
    public final static String ACTION_WECHAT_NOTIFICATION = "com.gj.meltavik.ACTION_WECHAT_NOTIFICATION";
    public final static String ACTION_QQ_NOTIFICATION = "com.gj.meltavik.ACTION_QQ_NOTIFICATION";
    public final static String ACTION_LINE_NOTIFICATION = "com.gj.meltavik.ACTION_LINE_NOTIFICATION";
    public final static String ACTION_FIND_WRISTBAND = "com.gj.meltavik.ACTION_FIND_WRISTBAND";
    public final static String ACTION_RECV_SMS = "com.gj.meltavik.ACTION_RECV_SMS";
    public final static String ACTION_APK_SEARCHED = "com.gj.meltavik.ACTION_APK_SEARCHED";
    public final static String ACTION_SYNC_END = "com.gj.meltavik.ACTION_SYNC_END";
    public final static String ACTION_UPDATE_TABBAR = "com.gj.meltavik.ACTION_UPDATE_TABBAR";
    public final static String ACTION_EMAIL_NOTIFICATION = "com.gj.meltavik.ACTION_EMAIL_NOTIFICATION";
    public final static String ACTION_FACEBOOK_MESSAGE_NOTIFICATION = "com.gj.meltavik.ACTION_FACEBOOK_MESSAGE_NOTIFICATION";
    public final static String ACTION_FIND_WRISTBAND_SUCCESSFUL = "com.gj.meltavik.ACTION_FIND_WRISTBAND_SUCCESSFUL";
    public final static String ACTION_SET_TIME_SUCCESSFUL = "com.gj.meltavik.ACTION_SET_TIME_SUCCESSFUL";
    public final static String ACTION_READ_FIRMWARE_VERSION = "com.gj.meltavik.ACTION_READ_FIRMWARE_VERSION";
    public final static String ACTION_READ_BATTERY = "com.gj.meltavik.ACTION_READ_BATTERY";
    public final static String ACTION_CHK_UPGRADE = "com.gj.meltavik.ACTION_CHK_UPGRADE";
    public final static String ACTION_CHK_RESTORE = "com.gj.meltavik.ACTION_CHK_RESTORE";
    public final static String ACTION_CHK_DISPLAY = "com.gj.meltavik.ACTION_CHK_DISPLAY";
    public final static String ACTION_NORDIC_OTA = "com.gj.meltavik.ACTION_NORDIC_OTA";
    public final static String ACTION_NORDIC_OTA_FINISH = "com.gj.meltavik.ACTION_NORDIC_OTA_FINISH";
    public final static String ACTION_NORDIC_OTA_ERROR = "com.gj.meltavik.ACTION_NORDIC_OTA_ERROR";  // 升级失败
    public final static String ACTION_NORDIC_OTA_PROGRESS = "com.gj.meltavik.ACTION_NORDIC_OTA_PROGRESS";
    public final static String ACTION_UPDATE_CALENDAR = "com.gj.meltavik.ACTION_UPDATE_CALENDAR";
    public final static String ACTION_CLEAR_CALENDAR = "com.gj.meltavik.ACTION_CLEAR_CALENDAR";
    public final static String ACTION_UPDATE_CALENDAR_SUCCESS = "com.gj.meltavik.ACTION_UPDATE_CALENDAR_SUCCESS";
    /**
     * The value's last segment reads ACTION_CLEAR_CLEARDAR_FINISH, which differs from the constant
     * name. Code that matches by string must use the value exactly as written. Editing the value
     * would stop it matching anything still built against the old text.
     */
    public final static String ACTION_CLEAR_CALENDAR_FINISH = "com.gj.meltavik.ACTION_CLEAR_CLEARDAR_FINISH";
    public final static String ACTION_LAUNCH_FIND_PHONE_ACTIVITY = "com.gj.meltavik.ACTION_LAUNCH_FIND_PHONE_ACTIVITY";
    public final static String ACTION_AUDIO_DATA = "com.gj.meltavik.ACTION_AUDIO_DATA";
    public final static String ACTION_AUDIO_CMD = "com.gj.meltavik.ACTION_AUDIO_CMD";
    public final static String ACTION_TEST_AUDIO = "com.gj.meltavik.ACTION_TEST_AUDIO";
    public final static String ACTION_START_AUTO_SYNC = "com.gj.meltavik.ACTION_START_AUTO_SYNC";
    public final static String ACTION_START_MANUAL_SYNC = "com.gj.meltavik.ACTION_START_MANUAL_SYNC";
    public final static String ACTION_REPORT_VIBRATE = "com.gj.meltavik.ACTION_REPORT_VIBRATE";
    public final static String ACTION_SHOW_SYNCING_DIALOG = "com.gj.meltavik.ACTION_SHOW_SYNCING_DIALOG";
    public final static String ACTION_START_SYNCING = "com.gj.meltavik.ACTION_START_SYNCING";
    public final static String ACTION_READ_VIBRATE = "com.gj.meltavik.ACTION_READ_VIBRATE";
    public final static String ACTION_SET_VIBRATE = "com.gj.meltavik.ACTION_SET_VIBRATE";
    public final static String ACTION_LONGSIT_DETECTED = "com.gj.meltavik.ACTION_LONGSIT_DETECTED";
    public final static String ACTION_SET_PROTECT = "com.gj.meltavik.ACTION_SET_PROTECT";
    public final static String ACTION_SET_DISPLAY = "com.gj.meltavik.ACTION_SET_DISPLAY";
    public final static String ACTION_MENSTRUAL = "com.gj.meltavik.ACTION_MENSTRUAL";
    public final static String ACTION_TEMPERATURE_CHANGE = "com.gj.meltavik.ACTION_TEMPERATURE_CHANGE";
    public final static String ACTION_BLOOD_OXYGEN = "com.gj.meltavik.ACTION_BLOOD_OXYGEN";
    public final static String ACTION_SET_SELFIE = "com.gj.meltavik.ACTION_SET_SELFIE";
    public final static String ACTION_SELFIE_DETECTED = "com.gj.meltavik.ACTION_SELFIE_DETECTED";
    public final static String ACTION_PASSWORD_REPORT = "com.gj.meltavik.ACTION_PASSWORD_REPORT";
    public final static String ACTION_SET_PASSWORD = "com.gj.meltavik.ACTION_SET_PASSWORD";
    public final static String ACTION_APK_TOTAL_LENGTH = "com.gj.meltavik.ACTION_APK_TOTAL_LENGTH";
    public final static String ACTION_APK_CURRENT_LENGTH = "com.gj.meltavik.ACTION_APK_CURRENT_LENGTH";
    public final static String ACTION_APK_DOWNLOADED = "com.gj.meltavik.ACTION_APK_DOWNLOADED";
    public final static String ACTION_RESET = "com.gj.meltavik.ACTION_RESET";
    public final static String ACTION_CLEAR_DATA = "com.gj.meltavik.ACTION_CLEAR_DATA";
    public final static String ACTION_ACTION_CHANGED = "com.gj.meltavik.ACTION_ACTION_CHANGED";
    public final static String ACTION_BLOOD_PRESSURE_CHANGED = "com.gj.meltavik.ACTION_BLOOD_PRESSURE_CHANGED";
    public final static String ACTION_SET_TEST_ECG = "com.gj.meltavik.ACTION_SET_TEST_ECG";
    public final static String ACTION_ECG_DATA = "com.gj.meltavik.ACTION_ECG_DATA";
    public final static String ACTION_ECG_RESULT = "com.gj.meltavik.ACTION_ECG_RESULT";
    public final static String ACTION_SET_SMART_ALARM = "com.gj.meltavik.ACTION_SET_SMART_ALARM";
    public final static String ACTION_MXD_OTA_PROGRESS = "com.gj.meltavik.ACTION_MXD_OTA_PROGRESS";
    public final static String ACTION_MXD_OTA_SET_PROGRESS = "com.gj.meltavik.ACTION_MXD_OTA_SET_PROGRESS";
    public final static String ACTION_PXIART_OTA_SET_PROGRESS = "com.gj.meltavik.ACTION_PXIART_OTA_SET_PROGRESS";
    public final static String ACTION_TELINK_OTA_PROGRESS = "com.gj.meltavik.ACTION_TELINK_OTA_PROGRESS";
    public final static String ACTION_OTA_SEARCHED = "com.gj.meltavik.ACTION_OTA_SEARCHED";
    public final static String ACTION_OTA_REQUEST = "com.gj.meltavik.ACTION_OTA_REQUEST";
    public final static String ACTION_OTA_CONFIRMED = "com.gj.meltavik.ACTION_OTA_CONFIRMED";
    public final static String ACTION_SET_PROFILE = "com.gj.meltavik.ACTION_SET_PROFILE";
    /**
     * These two write the modifiers as static final, the reverse of the lines above. Java treats
     * both orders the same, so these fields behave exactly like their neighbours.
     */
    public static final String ACTION_DIALOG_OTA_PROGRESS = "com.gj.meltavik.ACTION_DIALOG_OTA_PROGRESS";
    public static final String ACTION_DIALOG_OTA_SET_PROGRESS = "com.gj.meltavik.ACTION_DIALOG_OTA_SET_PROGRESS";
    //特殊测量
    public final static String ACTION_SET_BLOOD_PRESSURE_TEST = "com.gj.meltavik.ACTION_SET_BLOOD_PRESSURE_TEST";
    public final static String ACTION_SET_HEART_RATE_TEST = "com.gj.meltavik.ACTION_SET_HEART_RATE_TEST";
    /**
     * The value ends in _TEST, but the constant name does not. Only the value takes part in
     * matching, so it must stay distinct from ACTION_BLOOD_OXYGEN's shorter string.
     */
    public final static String ACTION_SET_BLOOD_OXYGEN = "com.gj.meltavik.ACTION_SET_BLOOD_OXYGEN_TEST";
    public final static String ACTION_SET_TEMPERATURE_TEST = "com.gj.meltavik.ACTION_SET_TEMPERATURE_TEST";
    public final static String ACTION_SET_CALCULATE_ECG = "com.gj.meltavik.ACTION_SET_CALCULATE_ECG";
    public final static String ACTION_SET_LONGSIT = "com.gj.meltavik.ACTION_SET_LONGSIT";
    //shareReference
    public final static String CALL_NOTIFICATION = "call_notification";
    public final static String MESSAGE_NOTIFICATION = "message_notification";

    public static final String BAND_PASSWORD = "band_password";
    /**
     * The five password action codes run from 0 to 4 with no gaps and no repeats. A new code needs
     * an unused number, because code that tells actions apart by value cannot separate two equal
     * codes. PWD_ACTION_TYPE below is a String key, not one of these codes.
     */
    public static final int PWD_ACTION_INITIAL = 0;
    public static final int PWD_ACTION_MODIFY = 1;
    public static final int PWD_ACTION_CANCEL = 2;
    public static final int PWD_ACTION_RESET = 3;
    public static final int PWD_ACTION_VERIFY = 4;
    public static final String PWD_ACTION_TYPE = "pwd_action_type";
    public static final String HAS_PWD = "has_pwd";
    public static final String HAS_INIT_PWD = "has_init_pwd";
    public final static String DIALOG_PROGRESS = "dialog_progress";

    /**
     * 编译时变量
     */
    public static final boolean ENABLE_SYNC_LOG = false;  // 启用同步、分析过程日志
    /**
     * These log switches are compile-time constants. While one is false, a block guarded by an if
     * on it is unreachable in effect and javac may leave it out. Flipping a switch reaches only
     * the classes recompiled afterwards.
     */
    public static final boolean ENABLE_RAW_LOG = false;  // 启用原始日志
    public static final boolean ENABLE_DB_LOG = false;  // 启用数据库日志
    public static final boolean ENABLE_SLEEP_LOG = false;  // 启用睡眠调试日志
    /**
     * IS_KMD sits among the build switches but is a String key, not a boolean. Unlike its
     * neighbours, it carries no on or off value of its own.
     */
    public static final String IS_KMD = "is_kmd";  // 定制标记
    /**
     * CHANGE_PACKAGE and PACKAGE_NAME are separate constants with nothing in this class tying them
     * together. Setting the flag alters neither PACKAGE_NAME nor the ACTION_ prefixes, which are
     * literals.
     */
    public static final boolean CHANGE_PACKAGE = true;  // APK包名修改
    public static final String PACKAGE_NAME = "com.gj.meltavik";
    /**
     * The two store flags are independent booleans, true and false as set here. Nothing in this
     * class prevents both being true at once.
     */
    public static final boolean UPLOAD_TO_STORE = true;  // 上传到谷歌商店
    public static final boolean UPLOAD_TO_HUAWEI = false;  // 上传到华为商店

    /**
     * shareReference
     */
    public final static String PRIVACY_POLICY = "1.0";
    /**
     * PRIVACY_POLICY just above holds a version value, "1.0", and is not a key. This constant is
     * the key string, so the two play different roles despite their similar names.
     */
    public final static String PRIVACY_POLICY_VERSION = "privacy_policy_version";
    public final static String DEVICE_ADDRESS = "device_address";//配对成功的手环地址

    /**
     * DEVICE_ADDRESS, TARGET_DEV_ADDRESS, DATA_ADDRESS and DEV_INFO_ADDR are four different key
     * strings. A value written under one of them is not visible under the others.
     */
    public final static String TARGET_DEV_ADDRESS = "target_address";
    public final static String TARGET_DEV_NAME = "target_name";

    public final static String MANUAL_DISCONNECT = "manual_disconnect";
    public final static String CONNECTION_STATE = "conn_state";
    public final static String HAS_RESTORE = "has_restore";
    public final static String ENABLE_GOOGLE_FIT = "enable_google_fit";
    /**
     * The key is just "unit". UNIT_DIST_KM and UNIT_DIST_MILES further down hold "kilometers" and
     * "miles". KM holds the shorter "km", so KM and UNIT_DIST_KM are not interchangeable strings.
     */
    public final static String UNIT_DIST = "unit";
    public final static String USER_KEY = "user_key";
    //用户信息
    public final static String USER_NICK = "user_nick";
    /**
     * The stored key is "user_sex", not a spelling taken from the constant name. Any code that
     * reads the entry directly by text must use that string.
     */
    public final static String USER_GENDER = "user_sex";
    public final static String USER_AGE = "user_age";
    public final static String USER_WEIGHT = "user_weight";
    public final static String USER_TARGET_WEIGHT = "user_target_weight";
    /**
     * The pound-based weights use keys of their own, apart from the kilogram ones. No conversion
     * happens in this class, so the two entries can drift apart unless the code writing them keeps
     * them in step.
     */
    public final static String USER_WEIGHT_TARGET_POUND = "user_weight_target_pound";
    public final static String USER_WEIGHT_POUND = "user_weight_pound";
    public final static String USER_HEIGHT = "user_height";
    public final static String USER_HEIGHT_FOOT = "user_height_foot";
    public final static String TARGET_STEPS = "target_steps";
    public final static String TARGET_SLEEP = "target_sleep";
    /**
     * The value is "last_autosync_time", while LAST_SYNC_TIME_LONG below uses
     * "last_sync_time_long". They are two separate entries, not two forms of one.
     */
    public final static String LAST_SYNC_TIME = "last_autosync_time";
    public final static String STATE = "state";
    public final static String DEVICE_NAME = "device_name";
    public final static String DATA_ADDRESS = "data_address";
    public final static String DEVICE_FLASH = "device_flash";
    public final static String DEVICE_HEIGHT = "device_height";
    public final static String DEVICE_WIDTH = "device_width";

    //设备信息
    public final static int SLEEP_IDLE = 0;
    /**
     * The sleep codes are 0, 3, 4 and 5. No constant here takes the values 1 or 2, so a new sleep
     * code must avoid reusing any of the four values already taken.
     */
    public final static int SLEEP_STATE = 3;
    public final static int SLEEP_AWAKE = 4;
    public final static int SLEEP_RESTLESS = 5;

    public final static String HAS_VALID_FLAG = "has_valid_flag";
    public final static String BATTERY = "battery";
    /**
     * This key is "heart_rate". HEARTRATE near the end of the class is "heartrate", without the
     * underscore, so the two name different entries.
     */
    public final static String HEAR_RATE = "heart_rate";
    public final static String STEPS = "steps";
    public final static String UPDATE_STEPS = "update_steps";
    /**
     * The value is spelled "blod_oxygen", while BLOOD_OXYGEN_TEST uses "blood_oxygen_test". A
     * lookup must use each string exactly as written.
     */
    public final static String BLOOD_OXYGEN = "blod_oxygen";
    public final static String BLOOD_OXYGEN_TEST = "blood_oxygen_test";
    public final static String TEMPERATURE = "temperature";
    public final static String SYSTOLIC = "systolic";
    public final static String DIASTOLIC = "diastolic";
    public final static String SELFIE = "selfie";

    public final static String LAST_SYNC_TIME_LONG = "last_sync_time_long";//手动
    public final static String AUTO_SYNCED = "auto_synced";//自动
    public final static String DISPLAY_CALORIES = "display_calories";//开关
    public final static String DISPLAY_DISTANCE = "display_distance";
    public final static String DISPLAY_STEPS = "display_steps";
    public final static String DISPLAY_TIMEFORMAT = "display_time_format";
    public final static String DISPLAY_BATT = "display_batt";
    public final static String DISPLAY_HR = "display_hr";
    public final static String DISPLAY_BLOOD_PRESSURE = "display_blood_pressure";
    public final static String DISPLAY_LIFT_TO_VIEW = "display_lift_to_view";
    public final static String DISPLAY_ROTATE_TO_SWITCH = "display_rotate_to_switch";
    public final static String DISPLAY_LANGUAGE = "display_language";
    public final static String DISPLAY_HR_ASSIST = "display_hr_assist";
    //配置信息
    public final static String HAS_MUSIC = "has_music";
    /**
     * The key is "has_upgrade", shorter than the constant name. Only this exact text finds the
     * stored entry.
     */
    public final static String HAS_IMAGE_UPGRADE = "has_upgrade";
    public final static String IS_OTA = "is_ota";
    public final static String OTA_AVAILABLE = "ota_available";
    public final static String HAS_SCREEN = "has_screen";
    public final static String HAS_HRBP_SYNC = "has_hrbp_sync";
    public final static String HAS_CONTENT = "has_content";
    public final static String HAS_MULTIPLE_SPORTS = "has_multiple_sports";
    public final static String HAS_NORDIC = "has_nordic";
    public final static String HAS_CALENDAR = "has_calendar";
    public final static String HAS_MENSTRUAL = "has_menstrual";
    public final static String HAS_BLOOD_OXYGEN = "has_blood_oxygen";
    /**
     * The value is "has_temperatures", which differs in spelling from the constant name. Lookups
     * depend on the value, not the identifier.
     */
    public final static String HAS_TEMPERATRUE = "has_temperatures";
    public final static String HAS_BP = "has_bloodpressure";
    public final static String HAS_ECG = "has_ecg";
    public final static String HAS_HEARTRATE = "has_heartrate";
    public final static String SUPPORT_WERUN = "support_werun";
    public final static String NEW_FORMULA = "new_formula";

    /**
     * IMAGE_URL is BASE_URL's text followed by one more path segment, written out rather than
     * built from BASE_URL. Both end with a slash, so a relative path can be appended directly.
     * SMS_BASE_URL names a different host and a port of its own.
     */
    public final static String IMAGE_URL = "http://203.0.113.1/edimage/";
    public final static String BASE_URL = "http://203.0.113.1/";
    public final static String SMS_BASE_URL = "http://203.0.113.2:8080/";
    public final static String UNIT_DIST_KM = "kilometers";
    public final static String UNIT_DIST_MILES = "miles";
    public final static String KM = "km";

    public final static String AUTO_CONNECT = "auto_connect";

    //OTA
    public static final String OTA_FILENAME = "ota_filename";//固件文件名
    public static final String OTA_VERSION = "ota_version";
    public static final String BAND_LOCATION = "band_location";
    public static final String FIRMWARE_VERSION = "firmware_version";
    public static final String DEV_INFO_NAME = "dev_info_name";
    public static final String DEV_INFO_ADDR = "dev_info_addr";
    public static final String DEV_BATT_STATUS = "batt_status";
    public static final String DEV_BATT_PERCENTAGE = "batt_percentage";

    //经期设置
    public static final String MENSTRUAL_SET = "menstrual_set";
    /**
     * MENSTRUAL_SET, MENSTRUAL_DAYS and MENSTRUAL_DURATION are keys. The two int constants below
     * are plain numbers kept next to them, 5 and 28.
     */
    public static final String MENSTRUAL_DAYS = "menstrual_days";
    public static final String MENSTRUAL_DURATION = "menstrual_duration";
    public static final int MENSTRUAL_VALUE_DAYS = 5;
    public static final int MENSTRUAL_VALUE_DURATION = 28;

    //通知设置
    public final static String PERMISSION_HINT_SMS = "permission_hint_sms";
    /**
     * Each notification switch gets its own key string. Some values are shortened relative to the
     * constant names, so lookups must use the values as written.
     */
    public final static String QQ_NOTIFICATION = "qq_notification";
    public final static String FACEBOOK_NOTIFICATION  = "fb_notification";
    public final static String TWITTER_NOTIFICATION  = "twitter_notification";
    public final static String INSTAGRAM_NOTIFICATION = "instagram_notification";
    public final static String WECHAT_NOTIFICATION = "wechat_notification";
    public final static String WHATSAPP_NOTIFICATION = "whatsapp_notification";
    public final static String LINE_NOTIFICATION = "line_notification";
    public final static String MAIL_NOTIFICATION = "mail_notification";
    public final static String PERMISSION_HINT_INCOMING_CALLS = "permission_hint_incoming_calls";
    public final static String INCOMING_NUMBER = "incoming_number";
    public static final String END_ANSWER_CALL = "end_answer_call";
    public static final String PUSH_CONTENT = "push_content";
    /**
     * The key is "message_shock", not "vibrate". Any direct lookup by text must use that string.
     */
    public static final String VIBRATE = "message_shock";
    public static final String FIND_BAND = "find_band";
    //日历提醒
    public final static String CALENDAR_NOTIFY_TIME = "calendar_notify_time";
    public final static String CALENDAR_READ = "calendar_read";
    //Email通知
    public final static String GMAIL = "gmail";
    public final static String OUTLOOK = "outlook";
    public final static String NETEASY_MAIL = "neteasy_mail";
    public final static String QQ_MAIL = "qq_mail";
    public final static String FOXMAIL = "foxmail";
    /**
     * The APK_ constants are package identifiers, not setting keys, and they do not line up
     * one-to-one with the five keys above. There are six package strings. Two of them sit under
     * the NETEASY name, FOXMAIL has no package string here, and APK_SYSTEM_MAIL has no key.
     */
    public final static String APK_GMAIL = "com.google.android.gm";
    public final static String APK_OUTLOOK = "com.microsoft.office.outlook";
    public final static String APK_NETEASY = "com.netease.mobimail";
    public final static String APK_NETEASY2 = "com.netease.mail";
    public final static String APK_QQ_MAIL = "com.tencent.androidqqmail";
    public final static String APK_SYSTEM_MAIL = "com.android.email";
    //参数配置
    public static final int MAX_DAY = 365;
    /**
     * MAX_DAY, MAX_WEEK and MAX_MONTH are separate limits, and none is computed from another. For
     * example, 48 weeks is 336 days, not 365, so changing one leaves the others as they are.
     */
    public static final int MAX_WEEK = 48;
    public static final int MAX_MONTH = 24;
    public static final int DEFAULT_LONG_SIT = 60;
    public static final int DEFAULT_HEIGHT = 170;
    /**
     * This matches DEFAULT_HEIGHT in feet: 170 / 30.48 ≈ 5.577, rounded to 5.58. Changing one
     * default without the other makes them disagree.
     */
    public static final float DEFAULT_HEIGHT_FOOT = 5.58f;
    public static final int DEFAULT_STEPS = 8000;
    public static final int DEFAULT_SLEEP = 8;
    public static final int DEFAULT_WEIGHT = 60;
    public static final int DEFAULT_AGE = 20;
    /**
     * This matches DEFAULT_WEIGHT in pounds: 60 × 2.2046 ≈ 132.3, truncated to 132. The two
     * defaults are kept in step only by hand.
     */
    public static final int DEFAULT_WEIGHT_POUND = 132;
    public static final String UNIT_HEIGHT_CM = "cm";
    public static final String UNIT_HEIGHT_FOOT = "foot";
    public static final String UNIT_HEIGHT = "unit_height";
    public static final String UNIT_WEIGHT = "unit_weight";
    public static final String UNIT_WEIGHT_KG = "kg";
    public static final String UNIT_WEIGHT_POUND = "pounds";
    public static final String WEATHER_UNIT = "weather_unit";
    public static final String LOCK_WEATHER = "lock_weather";
    //加密
    public static final String OLD_PASSWORD = "old_password";
    public static final String PASSWORD = "password";
    public static final String LONG_SIT_TIME = "long_sit_time";
    public static final String LONG_SIT = "long_sit";
    public static final String PROTECT_DEVICE = "protect_device";

    //Token
    public static final String REQUEST_SUCCESS = "0000";
    public static final String SUCCESS = "success";
    public static final String TOKEN = "token";
    //有新版本
    public static final String HAS_NEW_APP_VERSION = "has_new_app_version";
    //安卓升级配置
    public static final String NORDIC_PROGRESS = "nordic_progress";
    public static final String NORDIC_ERROR = "nordic_error";
    public static final String NORDIC_DFU = "nordic_dfu";
    public static final String ECG_DATA = "ecg_data";

    public static final String EXCEPTIONS_PROMPT = "exceptions_prompt";
    /**
     * The value is camelCase, unlike the snake_case keys around it. String keys compare
     * case-sensitively, so "forceSetTimeFormat" must be matched exactly.
     */
    public static final String FORCE_SET_TIME_FORMAT = "forceSetTimeFormat";
    //OTA
    public static final String OTA_FORCE = "OTA_FORCE";
    public static final String MI = "mi";
    /**
     * Both the constant's name and its value are the text MS1001.
     */
    public static final String MS1001="MS1001";
    public static final String BLOOD_PRESSURE_TEST = "blood_pressure_test";
    public static final String HEART_RATE_TEST = "heart_rate_test";
    public final static String TEMPERATURE_TEST = "temperature_test";
    public static final String ECG_TEST = "ecg_test";
    public static final String APK_VNAME = "apk_vname";
    public static final String APK_VCODE = "apk_vcode";  //服务器上的APK版本号
    public static final String APK_FILENAME = "apk_filename";  //服务器上的APK文件名
    /**
     * Its value differs from APK_FILENAME's, so the two are separate keys even though their
     * existing comments describe them alike.
     */
    public static final String APK_NAME = "apk_name";  //服务器上的APK文件名
    public static final String APK_CURRENT_LENGTH = "apk_current_length";
    public static final String APK_TOTAL_LENGTH = "apk_total_length";
    public static final String APK_UPDATE_TIME = "apk_update_time";
    public static final String CHECK_APP_VERSION_TIME = "check_app_version_time";  //上次检查
    public static final String CHK_DISPLAY_UI = "chk_display_ui";
    /**
     * This is an action string placed among the APK keys. It differs from ACTION_DEVICE_INFO near
     * the top, so the two never match each other.
     */
    public static final String ACTION_GET_DEVICE_INFO = "com.gj.meltavik.ACTION_GET_DEVICE_INFO";

    //MAX升级配置
    public static final String MXD_BIN_SIZE = "mxd_bin_size";  // 升级BIN文件大小
    /**
     * The MXD_ size keys and BYTES are plain key strings. They hold no sizes themselves, only the
     * names that sizes are stored or passed under.
     */
    public static final String MXD_PROGRESS_SIZE = "mxd_progress_size";  // 升级进度文件大小
    public static final String BYTES = "bytes";

    /**
     * "heartrate" here and "heart_rate" in HEAR_RATE are distinct strings. Mixing up the two
     * constants silently reads or writes a different entry.
     */
    public static final String HEARTRATE = "heartrate";
    /**
     * TIMES is a short, general key. Because nothing prefixes it, any other key with the same text
     * would collide with it in the same store.
     */
    public static final String TIMES = "times";

}
