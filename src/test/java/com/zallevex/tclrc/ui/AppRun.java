package com.zallevex.tclrc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.zallevex.tclrc.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.RokuTv;

/**
 * Runs the app as a user does, against stand-in Roku TVs on loopback that discovery is pointed
 * at. stop() ends the TVs (their ports are reused by the next test).
 */
class AppRun {
    private final List<RokuTv> tvs = new ArrayList<>();
    private final List<String> targets = new ArrayList<>();

    /**
     * Every test's AppRun resets the target, so hosts from an earlier test never carry over.
     */
    AppRun() {
        // Discovery never searches beyond loopback, even in a test without a TV.
        System.setProperty("connectsdk.ssdp.target", "127.0.0.20:1900");
    }

    /** Starts a TV; call before the app starts, since discovery reads its targets once. */
    RokuTv tv(String host, String name, String... apps) throws IOException {
        RokuTv tv = new RokuTv(host, name, apps);
        tv.start();
        tvs.add(tv);
        // Every TV uses port 1900, so each needs its own loopback address.
        targets.add(host + ":1900");
        System.setProperty("connectsdk.ssdp.target", String.join(",", targets));
        return tv;
    }

    void stop() {
        for (RokuTv tv : tvs) tv.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails after 10 s. It idles once more after success so follow-up posts run before the caller
     * checks.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Lets answers on the way arrive for a while. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Unlike a plain sleep, this keeps idling the looper, so answers posted meanwhile are
        // handled.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static ListView list(Activity discover) {
        return discover.findViewById(R.id.list);
    }

    /** Opens discovery, taps the first TV listed and opens the screen that tap leads to. */
    static ActivityController<NavigationActivity> connect() {
        ActivityController<DiscoverActivity> discover = Robolectric.buildActivity(DiscoverActivity.class).setup();
        ListView list = list(discover.get());
        waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = nextStarted(discover.get());
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        // The discover activity ends its lifecycle before the next screen is built.
        discover.pause().stop().destroy();
        return open(next);
    }

    static ActivityController<NavigationActivity> open(Intent intent) {
        ActivityController<NavigationActivity> navigation = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        idle();
        return navigation;
    }

    static void select(Activity navigation, int menuId) {
        ((BottomNavigationView) navigation.findViewById(R.id.navigation)).setSelectedItemId(menuId);
        idle();
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static CharSequence title(NavigationActivity activity) {
        return activity.getSupportActionBar().getTitle();
    }

    /** Clicks the view and returns what the TV received next. */
    static String press(View root, int id, RokuTv tv) {
        int before = tv.received.size();
        root.findViewById(id).performClick();
        waitFor(() -> tv.received.size() > before);
        // Returns only the first new line, even if more arrived.
        return tv.received.get(before);
    }

    /** Waits until the TV received this many more lines, and returns them. */
    static List<String> received(RokuTv tv, int from, int count) {
        waitFor(() -> tv.received.size() >= from + count);
        // Returns everything from `from` onward, which may be more than count. An equality check
        // then also catches extra lines.
        return new ArrayList<>(tv.received.subList(from, tv.received.size()));
    }
}
