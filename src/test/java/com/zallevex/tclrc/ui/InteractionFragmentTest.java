/*
 * Drives the touchpad tab against a TV object started by AppRun and checks which messages that TV
 * receives. The inputs are swipes and taps on the touch area, the tab's buttons, the on-screen
 * text field, and the two-step showcase dialog that appears on the first visit. Each check notes
 * the size of tv.received before acting and reads the new messages from that index on, so messages
 * sent while connecting are not counted. Both tests share one AppRun field, and run.stop is called
 * after each test.
 */
package com.zallevex.tclrc.ui;

import static com.zallevex.tclrc.ui.AppRun.connect;
import static com.zallevex.tclrc.ui.AppRun.idle;
import static com.zallevex.tclrc.ui.AppRun.press;
import static com.zallevex.tclrc.ui.AppRun.received;
import static com.zallevex.tclrc.ui.AppRun.select;
import static com.zallevex.tclrc.ui.AppRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zallevex.tclrc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import standin.RokuTv;

@RunWith(RobolectricTestRunner.class)
public class InteractionFragmentTest {
    private final AppRun run = new AppRun();

    @After
    public void stopTvs() {
        run.stop();
    }

    /**
     * Looks through the fragments held by the support fragment manager. It returns null once the
     * showcase is dismissed, which the test uses to see that the dialog closed and that it does
     * not come back on a later visit.
     */
    private static ShowcaseDialog showcase(NavigationActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ShowcaseDialog) return (ShowcaseDialog) fragment;
        }
        return null;
    }

    /** A finger from (x1, y1) to (x2, y2) in 20 ms; the same point twice is a tap. */
    private static String touch(View area, RokuTv tv, float x1, float y1, float x2, float y2) {
        // Counting from here means only the message this gesture produced is returned, since
        // received is asked for one message from that index.
        int before = tv.received.size();
        // All three events share the down time t and differ only in event time, so they form one
        // 20 ms stroke.
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // A move is sent only for swipes, at the midpoint; for (300, 200) to (100, 210) it lands
        // at (200, 205).
        if (x1 != x2 || y1 != y2) {
            area.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        }
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
        return received(tv, before, 1).get(0);
    }

    @Test
    public void touchpadButtonsKeyboardAndTheShowcaseOnFirstVisitOnly() throws Exception {
        RokuTv tv = run.tv("127.0.0.21", "Living Room");
        NavigationActivity activity = connect().get();
        select(activity, R.id.navigation_interaction);

        ShowcaseDialog showcase = showcase(activity);
        assertNotNull(showcase);
        View step1 = showcase.getView().findViewById(R.id.showcase1);
        View step2 = showcase.getView().findViewById(R.id.showcase2);
        // At first only the first step shows. Clicking it swaps to the second step, and clicking
        // the second closes the dialog once the looper is idled.
        assertEquals(View.GONE, step2.getVisibility());
        step1.performClick();
        assertEquals(View.GONE, step1.getVisibility());
        assertEquals(View.VISIBLE, step2.getVisibility());
        step2.performClick();
        idle();
        assertNull(showcase(activity));

        View root = activity.findViewById(R.id.content);
        View area = root.findViewById(R.id.touch_area);
        // Each swipe travels 200 pixels along one axis and only 10 along the other, so the
        // expected key follows the main axis; 300 to 100 in x gives Left.
        assertEquals("key:Left", touch(area, tv, 300, 200, 100, 210));
        assertEquals("key:Right", touch(area, tv, 100, 200, 300, 190));
        assertEquals("key:Up", touch(area, tv, 200, 300, 210, 100));
        assertEquals("key:Down", touch(area, tv, 200, 100, 190, 300));
        assertEquals("key:Select", touch(area, tv, 200, 200, 200, 200));
        assertEquals("key:Back", press(root, R.id.btn_interaction_back, tv));
        assertEquals("key:Home", press(root, R.id.btn_interaction_home, tv));
        assertEquals("key:InstantReplay", press(root, R.id.btn_interaction_repeat, tv));
        assertEquals("key:Info", press(root, R.id.btn_interaction_options, tv));

        EditText field = root.findViewById(R.id.editField);
        // The field stays hidden until the keyboard button is tapped.
        assertEquals(View.GONE, field.getVisibility());
        root.findViewById(R.id.btn_interaction_keyboard).performClick();
        idle();
        assertEquals(View.VISIBLE, field.getVisibility());
        int start = tv.received.size();
        field.append("h");
        field.append("i");
        // Each append sends its one new character, the send action sends Enter, and setText("h")
        // then shortens "hi" by one character, so a single Backspace follows.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        field.setText("h");
        assertEquals(List.of("text:h", "text:i", "key:Enter", "key:Backspace"), received(tv, start, 4));

        // Leaving the tab and coming back must not bring the showcase up again.
        select(activity, R.id.navigation_remote_control);
        select(activity, R.id.navigation_interaction);
        assertNull(showcase(activity));
    }

    @Test
    public void textFieldChangesReachTheTvAsTheirDifference() throws Exception {
        RokuTv tv = run.tv("127.0.0.21", "Living Room");
        NavigationActivity activity = connect().get();
        select(activity, R.id.navigation_interaction);
        EditText field = activity.findViewById(R.id.content).findViewById(R.id.editField);
        // Shown directly rather than through the keyboard button, so this test looks only at how
        // edits become messages.
        field.setVisibility(View.VISIBLE);

        int start = tv.received.size();
        field.setText("abc");      // pasted: each character
        field.setText("abd");      // last one changed: delete it, send the new one
        field.append("ef");        // pasted after it: only the new characters
        assertEquals(List.of("text:a", "text:b", "text:c", "key:Backspace", "text:d", "text:e", "text:f"), received(tv, start, 7));

        start = tv.received.size();
        // On a non-empty field the key edits the text itself, so "abdef" becomes "abde". Only one
        // Backspace may reach the TV here, not one for the key and another for the change.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));    // one press: one delete
        field.setText("");         // cleared: a delete for each of "abde"
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));  // empty: the key deletes on the TV
        // The six expected Backspaces are one from the press, four from clearing "abde" and one
        // from the key on the empty field.
        settle(500);
        assertEquals(Collections.nCopies(6, "key:Backspace"), received(tv, start, 6));
    }
}
