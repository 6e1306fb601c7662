/*
 * Walks the app through its screens in one test, each step waiting through waitFor for the state
 * the next step needs. The TV and the connectsdk.ssdp.target property are set up before the
 * launcher activity is built. The TV is stopped in finally, so a failed wait still frees it.
 * show() prints, renders and saves each screen, and print() and rowText() walk the view tree to
 * produce its text dump.
 */
package com.zallevex.tclrc.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.RokuTv;

/**
 * The app's start here: Robolectric hosts it. Starts the Roku TV stand-in on loopback with the
 * name and apps given (-Dtv.name, -Dtv.apps "id:Name,id:Name"), points discovery at it, launches
 * the launcher activity, taps the TV in the list and lands on the remote-control tab, presses OK
 * there and opens the other tabs. Prints each screen and what the TV received, and saves each
 * screen as a PNG under target/. Run it with -Dtest=AppStart (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("tv.name", "Living Room TV");
        // Each entry has the form "id:Name". The entry count is later the expected number of cells
        // on the channels tab: three with the default.
        final String[] apps = System.getProperty("tv.apps", "12:Netflix,837:YouTube,2213:Roku Media Player").split(",");
        RokuTv tv = new RokuTv("127.0.0.1", name, apps);
        tv.start();
        // Set after the TV has started and before any activity is built, so discovery searches
        // this address.
        System.setProperty("connectsdk.ssdp.target", "127.0.0.1:1900");
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The launcher class is resolved from the manifest's launch intent instead of being
            // named here.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity discover = Robolectric.buildActivity(launcher, launch).setup().get();
            final ListView list = discover.findViewById(com.zallevex.tclrc.R.id.list);
            waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
            show("discover", discover);

            // Taps row 0, the first TV in the list's order.
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            final Activity from = discover;
            // Robolectric only records the started intent, so the test builds the next activity
            // itself from it.
            waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
            Intent next = shadowOf(discover).getNextStartedActivity();
            Class<? extends Activity> target =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity navigation = Robolectric.buildActivity(target, next).setup().get();
            final View remote = navigation.findViewById(com.zallevex.tclrc.R.id.btn_remote_ok);
            waitFor(() -> remote != null && remote.isShown());
            show("remote-control", navigation);

            // A key as a user presses it, then the other tabs.
            int before = tv.received.size();
            remote.performClick();
            // Waits for at least one new line; everything from before onward is printed.
            waitFor(() -> tv.received.size() > before);
            System.out.println("== OK pressed; the TV received: " + tv.received.subList(before, tv.received.size()));
            BottomNavigationView tabs = navigation.findViewById(com.zallevex.tclrc.R.id.navigation);
            tabs.setSelectedItemId(com.zallevex.tclrc.R.id.navigation_interaction);
            // Each tab counts as shown once one of its own views is found.
            waitFor(() -> navigation.findViewById(com.zallevex.tclrc.R.id.touch_area) != null);
            show("interaction", navigation);
            tabs.setSelectedItemId(com.zallevex.tclrc.R.id.navigation_channels);
            waitFor(() -> {
                GridView grid = navigation.findViewById(com.zallevex.tclrc.R.id.channels_grid);
                // One grid cell per app given in tv.apps.
                return grid != null && grid.getChildCount() == apps.length;
            });
            // Half a second passes before capture; main-looper tasks posted meanwhile are not run
            // first, since show does not idle.
            Thread.sleep(500);
            show("channels", navigation);
            tabs.setSelectedItemId(com.zallevex.tclrc.R.id.navigation_settings);
            waitFor(() -> navigation.findViewById(com.zallevex.tclrc.R.id.disconnect_btn) != null);
            show("settings", navigation);
        } finally {
            tv.stop();
        }
    }

    /**
     * Times out after 20 s with an AssertionError. It idles once more after success, so tasks
     * posted by whatever made the condition true run before the next step.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("screen did not reach its state");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Requires an AppCompatActivity with a support action bar. It measures and lays out the decor
     * view at exactly 480×800 so the drawing has a fixed size, and creates target/ if needed.
     */
    private static void show(String screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName() + ", title \"" + title + "\"");
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + screen + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file.getPath());
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) return;
        // Prints only the rows currently laid out as children, not every adapter item, and does
        // not descend into them.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("   row " + i + ": " + rowText(list.getChildAt(i)));
            }
            return;
        }
        // Button is tested before TextView because it is a TextView subclass; empty TextViews
        // print nothing.
        if (view instanceof Button) {
            System.out.println("   button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }

    private static String rowText(View row) {
        if (row instanceof TextView) return ((TextView) row).getText().toString();
        StringBuilder text = new StringBuilder();
        if (row instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = rowText(group.getChildAt(i));
                if (part.length() > 0) text.append(text.length() > 0 ? " | " : "").append(part);
            }
        }
        return text.toString();
    }
}
