/*
 * Checks what NavigationActivity restores when it is opened again. The first run, connected
 * through AppRun, lands on the remote tab and ends on settings after the touchpad tab was picked.
 * The second run, with no TV handed over, reopens on the touchpad tab and reconnects to the
 * remembered TV. The third run, with that TV stopped, shows the reconnect view and moves on to
 * DiscoverActivity after ten seconds.
 */
package com.zallevex.tclrc.ui;

import static com.zallevex.tclrc.ui.AppRun.connect;
import static com.zallevex.tclrc.ui.AppRun.nextStarted;
import static com.zallevex.tclrc.ui.AppRun.open;
import static com.zallevex.tclrc.ui.AppRun.select;
import static com.zallevex.tclrc.ui.AppRun.shown;
import static com.zallevex.tclrc.ui.AppRun.title;
import static com.zallevex.tclrc.ui.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zallevex.tclrc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.RokuTv;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
    private final AppRun run = new AppRun();

    @After
    public void stopTvs() {
        run.stop();
    }

    @Test
    public void reopensLastTabNotSettingsReconnectsAndFallsBackToDiscovery() throws Exception {
        RokuTv tv = run.tv("127.0.0.21", "Living Room");
        ActivityController<NavigationActivity> first = connect();
        assertTrue(shown(first.get()) instanceof RemoteControlFragment);
        assertEquals("Remote", title(first.get()));
        select(first.get(), R.id.navigation_interaction);
        // Settings is picked last, yet the next run expects the touchpad tab, so settings is not
        // the tab that is remembered.
        select(first.get(), R.id.navigation_settings);
        assertTrue(shown(first.get()) instanceof SettingsFragment);
        first.pause().stop().destroy();

        // Reopened without a TV: the reconnect view until the remembered TV is found again.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class);
        ActivityController<NavigationActivity> second = open(intent);
        NavigationActivity activity = second.get();
        assertTrue(shown(activity) instanceof InteractionFragment);
        // The content view turns visible only once the remembered TV is found again, so the test
        // waits for that before checking the other views.
        waitFor(() -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.reconnect_content).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());
        assertEquals("Touchpad", title(activity));
        assertTrue(shown(activity) instanceof InteractionFragment);
        assertTrue(((InteractionFragment) shown(activity)).getKeyControl() != null);
        second.pause().stop().destroy();

        // With the TV stopped, the remembered device is not found, so the reconnect view stays up
        // and the tab bar is hidden.
        tv.stop();
        ActivityController<NavigationActivity> third = open(intent);
        NavigationActivity lost = third.get();
        assertEquals(View.VISIBLE, lost.findViewById(R.id.reconnect_content).getVisibility());
        assertEquals(View.GONE, lost.findViewById(R.id.navigation).getVisibility());
        assertEquals("Discovered devices", title(lost));
        assertEquals("Living Room", ((TextView) lost.findViewById(R.id.txt_reconnect_to_device_name)).getText().toString());
        // Idling 9 seconds and then 1 more pins the fallback between 9 and 10 seconds: nothing has
        // started after 9 seconds, and DiscoverActivity has started after 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(lost).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DiscoverActivity.class.getName(), nextStarted(lost).getComponent().getClassName());
    }
}
