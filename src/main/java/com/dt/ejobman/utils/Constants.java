package com.dt.ejobman.utils;

/**
 * Shared keys for intents, preferences and broadcast filters, plus request codes.
 */
public class Constants {
    public static final String REVERSE_GEOCODE_EXTRA = "ReverseGeoCodeAddress";
    public static final String REVERSE_GEOCODE = "reverse_geocode";
    public static final String LOCATION_CHOOSER = "location_chooser";
    public static final String LOCATION_RECEVIER = "Location_receiver";
    public static final String MAPTYPE = "MapType";
    public static final String ORDER_TYPE_PREF_KEY = "ordertype_uno";
    public static final String VEHICLEGROUP_PREF_KEY = "vehicle_group_uno";
    public static final String PAYTYPE_PREF_KEY = "payment_type_uno";
    public static final String CREDIT_CARD_UNO_PREF_KEY = "credit_card_uno";
    public static final String SMS_CODE_KEY = "sms_code_key";
    public static final String FILTER_SMS = "SMS_RECEIVE";
    public static final String FILTER_BOOKING_PUSH_DATA = "BOOKING_PUSH_DATA";
    public static final String FILTER_BOOKING_MASTER_DATA = "BOOKING_MASTER_DATA";
    public static final String FILTER_TRACKING_DATA = "TRACKING_DATA";
    public static final String GENERAL_ALERT_MESSAGE = "GENERAL_ALERT_MESSAGE";

    /**
     * Kept distinct from each other and from AppUpdateHelper's 201, so one permission callback can
     * tell them apart. A fragment's request code must fit in 8 bits.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 124;
    public static final int PERMISSIONS_REQUEST_CALL = 543;

    /* Request codes for startActivityForResult */
    public static final int REQUEST_CODE_PLACE_SEARCH = 222;
    /**
     * Activity result codes run 222 to 231 in sequence; a new one should take an unused value.
     */
    public static final int REQUEST_CODE_ORDER_TYPE = 223;
    public static final int REQUEST_CODE_VEHICLE_GROUP_TYPE = 224;
    public static final int REQUEST_CODE_PAYMENT_TYPE = 225;
    public static final int REQUEST_CODE_DATE_TIME_TYPE = 226;
    public static final int REQUEST_CODE_SCAN = 227;
    public static final int REQUEST_CODE_CREDIT_CARD = 228;
    public static final int REQUEST_CODE_COUNTRY = 229;
    public static final int REQUEST_CODE_CONFIRMATION = 230;
    public static final int REQUEST_CODE_SETTINGS = 231;

    public static final int CABMAN_LOCATION = 0x01;
    public static final int CABMAN_PAYMENT_TYPE = 0x02;
    public static final int CABMAN_VEHICLETYPE = 0x03;
    public static final int CABMAN_ORDERTYPE = 0x04;

    /**
     * Reusing this id updates the same notification instead of posting a new one.
     */
    public static final int TRACKING_NOTIFICATION_ID = 7656;

    // The desired interval for location updates in milliseconds. Inexact. Updates may be more or less frequent.
    public static final long UPDATE_INTERVAL = 5000;

    // The fastest rate for active location updates in milliseconds. Updates will never be more frequent
    // than this value.
    public static final long FASTEST_INTERVAL = UPDATE_INTERVAL / 5;

    /**
     * Milliseconds per second
     */
    public static final int MILLISECONDS_PER_SECOND = 1000;

    /**
     * Location update interval in seconds
     */
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;

    /**
     * Fastest location update interval in seconds
     */
    public static final int FASTEST_INTERVAL_IN_SECONDS = UPDATE_INTERVAL_IN_SECONDS / 5;

    /**
     * Login states: started 1, failed 3, success 0x64, which is 100.
     */
    public static final int LOGIN_FAILED = 0x03;
    public static final int LOGIN_STARTED = 0x01;
    public static final int LOGIN_SUCCESS = 0x64;
}
