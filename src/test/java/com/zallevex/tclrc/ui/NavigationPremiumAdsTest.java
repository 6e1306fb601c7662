/*
 * Runs NavigationActivity with a device already set on the application, as DiscoverActivity would.
 * It checks premium state, store access, interstitial timing and analytics events by reading what
 * the billing, ad, analytics and remote-config classes log under their tags. Time moves only as
 * the tests idle the main looper, so each ad interval can be waited out to the millisecond. The
 * interval helper reads the remote-config values in seconds, and start must run before any
 * activity check because it hands over the TV.
 */
package com.zallevex.tclrc.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.appodeal.ads.Appodeal;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.config.ServiceDescription;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.TCLRCApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Store and premium (job 6), ads and remote config (job 7) and analytics (job 9), through
 * NavigationActivity holding a TV handed over by the app, as DiscoverActivity does. The billing,
 * ad, analytics and remote-config stand-ins write what they were asked to the log.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationPremiumAdsTest {
    /**
     * Cast to the app class so the test can call setConnectableDevice before the activity is
     * built.
     */
    private final TCLRCApplication app = (TCLRCApplication) RuntimeEnvironment.getApplication();
    /**
     * Holds the activity from the latest start, so a test can pause, resume and destroy that same
     * screen.
     */
    private ActivityController<NavigationActivity> controller;

    @Before
    public void keepDiscoveryOnLoopback() {
        // Set before each test, ahead of any activity being built by start.
        System.setProperty("connectsdk.ssdp.target", "127.0.0.1:9");
    }

    /** Starts the screen with a TV held by the app, then lets the billing stand-in answer. */
    private NavigationActivity start() {
        ServiceDescription description = new ServiceDescription();
        description.setUUID("tv-1");
        description.setIpAddress("127.0.0.1");
        description.setFriendlyName("Test TV");
        app.setConnectableDevice(new ConnectableDevice(description));
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        // The billing client posts its connection answer to the main looper, so idling for zero
        // time delivers that answer before premium state is read.
        idle(0);
        return controller.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static long interval(String key) {
        // Remote config holds the intervals in seconds; multiplying by 1000 gives the milliseconds
        // that idle takes, so a value of 30 becomes 30000.
        return FirebaseRemoteConfig.getInstance().getLong(key) * 1000;
    }

    private static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static int adsRequested() {
        int count = 0;
        for (String line : log(Appodeal.TAG)) {
            // Only requests are counted, so other ad log lines do not raise the count.
            if (line.startsWith("show: interstitial requested")) count++;
        }
        return count;
    }

    /** The store action in the toolbar once the tab is selected again, or null. */
    private static MenuItem storeAction(NavigationActivity activity) {
        // Selecting the remote tab rebuilds the toolbar, and the item is read after 100 ms of
        // idling; for a premium user it is absent.
        activity.navigation.setSelectedItemId(R.id.navigation_remote_control);
        idle(100);
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        return toolbar.getMenu().findItem(R.id.action_store);
    }

    private static void openStoreFromSettings(NavigationActivity activity) {
        activity.navigation.setSelectedItemId(R.id.navigation_settings);
        idle(0);
        activity.findViewById(R.id.store_btn).performClick();
        idle(0);
    }

    @Test
    public void storeStaysUnpaidUntilTheTestRecordsAPurchase() {
        String sku = app.getString(R.string.billing_pro_sku);
        // Recorded before start, so the details query that the screen makes reports this price on
        // the button.
        BillingClient.recordSkuDetailsForTest(app, sku, "2,49 EUR");
        NavigationActivity activity = start();
        assertFalse(activity.isPremiumPurchased());

        MenuItem store = storeAction(activity);
        assertNotNull(store);
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_store, 0);
        idle(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof StoreFragment);
        Button price = activity.findViewById(R.id.btnPremiumPrice);
        View purchased = activity.findViewById(R.id.txtPurchased);
        assertEquals(View.VISIBLE, price.getVisibility());
        assertEquals("2,49 EUR", price.getText().toString());
        assertEquals(View.GONE, purchased.getVisibility());

        // The purchase flow starts and ends unpaid.
        price.performClick();
        idle(0);
        // launchBillingFlow only logs this line and posts USER_CANCELED, so exactly one line is
        // logged and premium stays false.
        assertEquals(asList("launchBillingFlow: inapp " + sku + "; no store here, nothing is bought"), log(BillingClient.TAG));
        assertFalse(activity.isPremiumPurchased());
        assertEquals(View.GONE, purchased.getVisibility());

        // A purchase recorded by the test is found when the screen comes back.
        BillingClient.recordPurchaseForTest(app, sku);
        // Pausing and then resuming is what makes the screen see the purchase, which
        // queryPurchases returns once the client is connected.
        controller.pause();
        idle(0);
        controller.resume();
        idle(0);
        assertTrue(activity.isPremiumPurchased());
        assertEquals(View.VISIBLE, purchased.getVisibility());
        assertEquals(View.GONE, price.getVisibility());
        assertTrue(log(FirebaseAnalytics.TAG).contains("PREMIUM_PURCHASE"));
        controller.pause().stop().destroy();

        // Started again: premium, so no store action and no ads.
        NavigationActivity again = start();
        assertTrue(again.isPremiumPurchased());
        assertNull(storeAction(again));
        // Waiting out both ad intervals together covers the times when a non-premium user would
        // get a request, and here none is made.
        idle(interval("prod_ad_first_interval") + interval("prod_ad_second_interval"));
        assertEquals(0, adsRequested());
    }

    @Test
    public void interstitialIsRequestedAfterTheFirstIntervalFromTheDefaults() {
        start();
        // No fetch has ever succeeded (-1), so the start fetches; it fails and the defaults stand,
        // with the rate prompt enabled.
        assertEquals(1, log(FirebaseRemoteConfig.TAG).size());
        assertTrue(log(FirebaseAnalytics.TAG).contains("RATE_DISPLAY_ALERT"));
        long first = interval("prod_ad_first_interval");
        // Idling 100 ms short of the first interval, then the last 100 ms, pins the request to
        // exactly that interval.
        idle(first - 100);
        assertEquals(0, adsRequested());
        idle(100);
        assertEquals(1, adsRequested());
        assertTrue(log(FirebaseAnalytics.TAG).containsAll(asList("ADS_TRY_PRESENT", "ADS_USER_DISMISS")));
    }

    @Test
    public void noInterstitialOnTheStoreScreenOrInTheBackgroundAndTheSecondIntervalAfter() {
        NavigationActivity activity = start();
        openStoreFromSettings(activity);
        // The whole first interval passes on the store screen without a request.
        idle(interval("prod_ad_first_interval"));
        assertEquals(0, adsRequested());

        // Leaving the store screen asks again, now after the second interval.
        long second = interval("prod_ad_second_interval");
        // Going back from the store starts a new wait of the second interval rather than the
        // first.
        activity.onBackPressed();
        idle(second - 100);
        assertEquals(0, adsRequested());
        idle(100);
        assertEquals(1, adsRequested());

        // Asked again, but the app goes to the background before the interval ends.
        openStoreFromSettings(activity);
        activity.onBackPressed();
        idle(0);
        // Pausing before the interval ends means no request follows, so the count stays at the
        // earlier one.
        controller.pause();
        idle(second);
        assertEquals(1, adsRequested());
    }

    @Test
    public void screensAndButtonsAreLogged() {
        NavigationActivity activity = start();
        // The expected order is the remote container page from start, then settings, the feedback
        // page and the rate button press.
        activity.navigation.setSelectedItemId(R.id.navigation_settings);
        idle(0);
        activity.findViewById(R.id.feedback_btn).performClick();
        idle(0);
        activity.findViewById(R.id.rate_btn).performClick();
        idle(0);
        List<String> events = new ArrayList<>();
        // Only page-view and button events are kept, so other events logged along the way, such as
        // the rate prompt, do not change the list.
        for (String event : log(FirebaseAnalytics.TAG)) {
            if (event.startsWith("PAGE_VIEW") || event.startsWith("BUTTON")) events.add(event);
        }
        assertEquals(asList("PAGE_VIEW_REMOTE_CONTAINER", "PAGE_VIEW_SETTIGS", "PAGE_VIEW_FEEDBACK",
                "BUTTON_PRESSED_RATE_APP"), events);
    }
}
