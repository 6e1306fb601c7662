/*
 * Static helpers that each record one fixed analytics event through the FirebaseAnalytics instance
 * the caller passes in, so every event name is spelled in one place. Most of them log the event
 * with no parameters. Three attach a single string parameter in a Bundle: the user id, the remote
 * signal name and the temporary premium value. The class keeps no state, so the helpers can be
 * called in any order and from any screen holding an analytics instance.
 */
package com.zallevex.tclrc.tools;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEventsHelper {
    /**
     * The bundle key and the event name are the same string, so the id is reported as a parameter
     * of an event that carries that name.
     */
    public static void sendUserIdEvent(FirebaseAnalytics mFirebaseAnalytics, String user_id){
        Bundle eventBundle = new Bundle();
        eventBundle.putString("USER_ID", user_id);
        mFirebaseAnalytics.logEvent("USER_ID", eventBundle);
    }
    /**
     * The page-view helpers from here through the store screen each log one parameterless event
     * whose name identifies the screen.
     */
    public static void sendDiscoveryDeviceScreenEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("PAGE_VIEW_DEVICE_SEARCH", null);
    }
    public static void sendRemoteControlScreenEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("PAGE_VIEW_REMOTE_CONTAINER", null);
    }
    public static void sendInteractionScreenEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("PAGE_VIEW_INTERACTION", null);
    }
    public static void sendChannelsScreenEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("PAGE_VIEW_CHANNELS", null);
    }
    public static void sendSettingsScreenEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("PAGE_VIEW_SETTIGS", null);
    }
    public static void sendFeedbackScreenEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("PAGE_VIEW_FEEDBACK", null);
    }
    public static void sendStoreScreenEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("PAGE_VIEW_STORE", null);
    }
    /**
     * Records that the keyboard was shown during interaction, with no extra parameters.
     */
    public static void sendKeyboardShowEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("SHOW_KEYBOARD_INTERACTION", null);
    }
    /**
     * The button helpers record taps on the rate, like and send-feedback buttons as separate
     * parameterless events.
     */
    public static void sendPressRateButtonEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("BUTTON_PRESSED_RATE_APP", null);
    }
    public static void sendPressLikeButtonEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("BUTTON_PRESSED_LIKE", null);
    }
    public static void sendPressSendFeedbackButtonEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("BUTTON_PRESSED_SEND_FEEDBACK", null);
    }
    /**
     * The rating-prompt helpers cover four outcomes: prompt displayed, declined, accepted and
     * remind later, each as its own event.
     */
    public static void sendRateDisplayAlertEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("RATE_DISPLAY_ALERT", null);
    }
    public static void sendRateDeclineToRateEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("RATE_DECLINE_TO_RATE", null);
    }
    public static void sendRateAcceptToRateEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("RATE_ACCEPT_TO_RATE", null);
    }
    public static void sendRateDidRemindLaterEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("RATE_DID_REMIND_LATER", null);
    }
    /**
     * The ad helpers record a presentation attempt, a load failure, a user dismissal and a user
     * click as four separate events.
     */
    public static void sendAdsShowSuccessEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("ADS_TRY_PRESENT", null);
    }
    public static void sendAdsShowFailEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("ADS_FAIL_LOAD", null);
    }
    public static void sendAdsDismissEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("ADS_USER_DISMISS", null);
    }
    public static void sendAdsClickEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("ADS_USER_CLICK", null);
    }
    /**
     * The signal name is the only parameter, so events can be grouped by which remote command was
     * sent.
     */
    public static void sendRemoteSignalSendEvent(FirebaseAnalytics mFirebaseAnalytics, String remote_signal_name){
        final Bundle params = new Bundle();
        params.putString("REMOTE_SIGNAL_NAME", remote_signal_name);
        mFirebaseAnalytics.logEvent("REMOTE_SIGNAL_SEND", params);
    }
    public static void sendPremiumPurchaseEvent(FirebaseAnalytics mFirebaseAnalytics){
        mFirebaseAnalytics.logEvent("PREMIUM_PURCHASE", null);
    }
    /**
     * As with the user id event, the event name and its single parameter key are the same string.
     */
    public static void sendManualPremiumActionEvent(FirebaseAnalytics mFirebaseAnalytics, String temporary_premium_user){
        final Bundle params = new Bundle();
        params.putString("TEMPORARY_PREMIUM_USER", temporary_premium_user);
        mFirebaseAnalytics.logEvent("TEMPORARY_PREMIUM_USER", params);
    }
}
