/*
 * Shared constant values: the preference file name and keys used by TCLRCApplication, store and
 * social links, timing values, and remote config parameter names in prod_ and debug_ pairs.
 */
package com.zallevex.tclrc;

public class Constants {
    /**
     * Incomplete on its own: a package id must be appended to open a store page.
     */
    public static final String PLAY_STORE_URL = "market://details?id=";

    public static final String FACEBOOK_URL = "https://www.facebook.com/exampleapp/";
    /**
     * Wraps the web page URL so the Facebook app can open it; the string is joined once when the
     * class is initialised.
     */
    public static final String FACEBOOK_DEEP_LINK = "fb://facewebmodal/f?href=" + FACEBOOK_URL;

    /**
     * Written by BaseActivity.setupDevice and reset to empty strings by
     * clearRecentDeviceSharedPreference.
     */
    public static final String RECENT_DEVICE_ID = "RECENT_DEVICE_ID";
    public static final String RECENT_DEVICE_FRIENDLY_NAME = "RECENT_DEVICE_FRIENDLY_NAME";
    public static final String RECENT_MENU_ID = "RECENT_MENU_ID";
    /**
     * Holds the random UUID that getAppUserId creates on first use.
     */
    public static final String USER_ID = "USER_ID";
    public static final String PREF_FILE = "Preferences";
    public static final String SKIP_SHOWCASE = "SKIP_SHOWCASE";

    public static final String[] FEEDBACK_EMAILS = {"support@feedback.example"};
    /**
     * 10000 ms is 10 seconds.
     */
    public static final int RECONNECT_TIMEOUT_MILLISECONDS = 10000;

    public static final int ADS_PERIOD_SECONDS = 60;
    /**
     * Pieces of an HTTP address for app icons: the scheme, port 8060 and the path under which
     * icons are requested.
     */
    public static final String APP_INFO_IMAGE_PROTOCOL = "http://";
    public static final String APP_INFO_IMAGE_PORT = "8060";
    public static final String APP_INFO_IMAGE_RELATIVE_PATH = "/query/icon/";
    // 12 hours in milliseconds
    public static final long REMOTE_CONFIG_CACHE_PERIOD = 43200000L;
    /**
     * Remote config parameter names. The six debug_ keys mirror the six prod_ keys one for one.
     */
    public static final String PREMIUM_EVENT_REQUIRED = "premium_event_required";
    public static final String STORE_BUTTON_REQUIRED = "store_button_required";
    public static final String PROD_RATE_USES_UNTIL_PROMPT = "prod_rate_uses_until_prompt";
    public static final String PROD_RATE_DAYS_UNTIL_PROMPT = "prod_rate_days_until_prompt";
    public static final String PROD_RATE_ENABLE = "prod_rate_enable";
    public static final String PROD_AD_FIRST_INTERVAL_KEY = "prod_ad_first_interval";
    public static final String PROD_AD_SECOND_INTERVAL_KEY = "prod_ad_second_interval";
    public static final String PROD_AD_ENABLE_KEY = "prod_ad_enable";
    public static final String DEBUG_AD_FIRST_INTERVAL_KEY = "debug_ad_first_interval";
    public static final String DEBUG_AD_SECOND_INTERVAL_KEY = "debug_ad_second_interval";
    public static final String DEBUG_AD_ENABLE_KEY = "debug_ad_enable";
    public static final String DEBUG_RATE_USES_UNTIL_PROMPT = "debug_rate_uses_until_prompt";
    public static final String DEBUG_RATE_DAYS_UNTIL_PROMPT = "debug_rate_days_until_prompt";
    public static final String DEBUG_RATE_ENABLE = "debug_rate_enable";
}
