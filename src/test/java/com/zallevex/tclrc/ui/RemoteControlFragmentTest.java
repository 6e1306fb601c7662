/*
 * Presses every button of the remote tab against a TV object and checks the key each one sends. It
 * then checks the mode button, which swaps the arrow keys for channel and volume keys. shownKeys
 * encodes the visibility of eight buttons as one letter each, so a whole layout is compared as a
 * short string.
 */
package com.zallevex.tclrc.ui;

import static com.zallevex.tclrc.ui.AppRun.connect;
import static com.zallevex.tclrc.ui.AppRun.press;
import static com.zallevex.tclrc.ui.AppRun.received;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import com.zallevex.tclrc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.RokuTv;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlFragmentTest {
    private final AppRun run = new AppRun();

    @After
    public void stopTvs() {
        run.stop();
    }

    private static String shownKeys(View root) {
        StringBuilder keys = new StringBuilder();
        int[] ids = {R.id.btn_remote_channel_up, R.id.btn_remote_nav_up, R.id.btn_remote_vol_up, R.id.btn_remote_nav_left,
                R.id.btn_remote_nav_right, R.id.btn_remote_channel_down, R.id.btn_remote_nav_down, R.id.btn_remote_vol_down};
        for (int id : ids) {
            int visibility = root.findViewById(id).getVisibility();
            keys.append(visibility == View.VISIBLE ? "V" : visibility == View.INVISIBLE ? "I" : "-");
        }
        return keys.toString();
    }

    @Test
    public void everyButtonSendsItsKeyAndModeSwapsArrowsWithChannelAndVolume() throws Exception {
        RokuTv tv = run.tv("127.0.0.21", "Living Room");
        NavigationActivity activity = connect().get();
        View root = activity.findViewById(R.id.content);

        // Power asks the power status first: on, so PowerOff; then standby, so PowerOn.
        int start = tv.received.size();
        // The same button sends PowerOff while the TV reports on and PowerOn once it reports
        // standby, so the second click depends on the first.
        root.findViewById(R.id.btn_remote_power_off).performClick();
        assertEquals(List.of("key:PowerOff"), received(tv, start, 1));
        root.findViewById(R.id.btn_remote_power_off).performClick();
        assertEquals(List.of("key:PowerOff", "key:PowerOn"), received(tv, start, 2));

        // ids and keys are parallel arrays: ids[i] must send keys[i], so the two must change
        // together and keep the same length.
        int[] ids = {R.id.btn_remote_back, R.id.btn_remote_home, R.id.btn_remote_nav_up, R.id.btn_remote_nav_left,
                R.id.btn_remote_ok, R.id.btn_remote_nav_right, R.id.btn_remote_nav_down, R.id.btn_remote_mute,
                R.id.btn_remote_options, R.id.btn_remote_repeat, R.id.btn_remote_play_pause,
                R.id.btn_remote_play_rewind, R.id.btn_remote_play_fast_forward};
        String[] keys = {"Back", "Home", "Up", "Left", "Select", "Right", "Down", "VolumeMute", "Info", "InstantReplay",
                "Play", "Rev", "Fwd"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("key:" + keys[i], press(root, ids[i], tv));
        }

        Button mode = root.findViewById(R.id.btn_remote_switch_mode);
        // Arrow mode "-V-VV-V-" shows only the four arrows. After the tap, "V-V--VIV" shows
        // channel and volume up and down, with nav down invisible rather than gone, so it still
        // takes its space.
        assertEquals("-V-VV-V-", shownKeys(root));
        assertEquals("CH/VOL", mode.getText().toString());    // the mode that a tap switches to
        mode.performClick();
        assertEquals("V-V--VIV", shownKeys(root));
        assertEquals("Arrows", mode.getText().toString());
        assertEquals("key:ChannelUp", press(root, R.id.btn_remote_channel_up, tv));
        assertEquals("key:ChannelDown", press(root, R.id.btn_remote_channel_down, tv));
        assertEquals("key:VolumeUp", press(root, R.id.btn_remote_vol_up, tv));
        assertEquals("key:VolumeDown", press(root, R.id.btn_remote_vol_down, tv));
        mode.performClick();
        assertEquals("-V-VV-V-", shownKeys(root));
        assertEquals("CH/VOL", mode.getText().toString());
    }
}
