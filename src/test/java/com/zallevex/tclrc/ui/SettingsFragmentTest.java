/*
 * Walks the settings tab: the feedback page and the intents started by its rate, like and feedback
 * buttons, then the store page, then the disconnect button. Disconnect clears the remembered
 * device and starts DiscoverActivity. With checkActivities(true), Robolectric rejects intents that
 * no activity takes, so handled registers a resolver for each intent the test expects to go
 * through.
 */
package com.zallevex.tclrc.ui;

import static com.zallevex.tclrc.ui.AppRun.connect;
import static com.zallevex.tclrc.ui.AppRun.idle;
import static com.zallevex.tclrc.ui.AppRun.nextStarted;
import static com.zallevex.tclrc.ui.AppRun.select;
import static com.zallevex.tclrc.ui.AppRun.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.zallevex.tclrc.Constants;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.TCLRCApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final AppRun run = new AppRun();

    @After
    public void stopTvs() {
        run.stop();
    }

    /** Lets an app on the device take this kind of intent. */
    private static void handled(Intent intent) {
        // A made-up package and class are enough, since the test only needs the intent to resolve.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler.app";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Intent click(NavigationActivity activity, int id) {
        activity.findViewById(R.id.content).findViewById(id).performClick();
        // Returns the intent that the click started, read from the activity's shadow, or null if
        // none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void feedbackStoreAndDisconnectForgettingTheTv() throws Exception {
        run.tv("127.0.0.21", "Living Room");
        NavigationActivity activity = connect().get();
        select(activity, R.id.navigation_settings);

        activity.findViewById(R.id.feedback_btn).performClick();
        idle();
        assertTrue(shown(activity) instanceof FeedbackFragment);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        Intent facebookApp = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.FACEBOOK_DEEP_LINK));
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.FACEBOOK_URL));
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        handled(browser);
        handled(store);
        handled(mail);

        assertEquals(store.getData(), click(activity, R.id.rate_btn).getData());
        // While only the browser URL resolves, like opens it; once the app deep link also
        // resolves, like opens that instead.
        assertEquals(browser.getData(), click(activity, R.id.like_btn).getData());
        handled(facebookApp);
        assertEquals(facebookApp.getData(), click(activity, R.id.like_btn).getData());
        // The mail intent must carry the feedback addresses as its EXTRA_EMAIL array.
        Intent sent = click(activity, R.id.send_feedback_btn);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(mail.getData(), sent.getData());
        assertArrayEquals(Constants.FEEDBACK_EMAILS, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Popping the back stack returns to settings, where the store button can be reached.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(shown(activity) instanceof SettingsFragment);
        activity.findViewById(R.id.store_btn).performClick();
        idle();
        assertTrue(shown(activity) instanceof StoreFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPremiumPrice).getVisibility());
        activity.getSupportFragmentManager().popBackStackImmediate();

        activity.findViewById(R.id.disconnect_btn).performClick();
        TCLRCApplication tclrc = (TCLRCApplication) app;
        // Disconnect stores empty strings rather than removing the keys: a lookup with a null
        // default returns "", not null.
        assertEquals("", tclrc.getSharedPreferenceString("RECENT_DEVICE_ID", null));
        assertEquals("", tclrc.getSharedPreferenceString("RECENT_DEVICE_FRIENDLY_NAME", null));
        assertEquals(DiscoverActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
