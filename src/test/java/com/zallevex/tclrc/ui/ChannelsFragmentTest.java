/*
 * Checks the channels tab against one TV with three apps, reached through AppRun.connect. The grid
 * must show one cell per app with its icon loaded. Taps must reach the TV as launch lines, with a
 * Home key sent before a second launch.
 */
package com.zallevex.tclrc.ui;

import static com.zallevex.tclrc.ui.AppRun.connect;
import static com.zallevex.tclrc.ui.AppRun.received;
import static com.zallevex.tclrc.ui.AppRun.select;
import static com.zallevex.tclrc.ui.AppRun.settle;
import static com.zallevex.tclrc.ui.AppRun.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.tclrc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.RokuTv;

@RunWith(RobolectricTestRunner.class)
public class ChannelsFragmentTest {
    /**
     * Constructing AppRun already limits discovery to loopback; stopTvs frees the TVs' ports after
     * each test.
     */
    private final AppRun run = new AppRun();

    @After
    public void stopTvs() {
        run.stop();
    }

    @Test
    public void gridShowsTheTvsAppsWithIconsAndATapLaunchesAfterClosingThePrevious() throws Exception {
        RokuTv tv = run.tv("127.0.0.21", "Living Room", "12:Netflix", "837:YouTube", "2213:Roku Media Player");
        NavigationActivity activity = connect().get();
        select(activity, R.id.navigation_channels);
        GridView grid = activity.findViewById(R.id.channels_grid);
        waitFor(() -> grid.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            int n = i;
            // Icons arrive after the cells exist, so each cell's drawable is awaited separately.
            waitFor(() -> ((ImageView) grid.getChildAt(n).findViewById(R.id.img_channel_icon)).getDrawable() != null);
        }
        View cell = grid.getChildAt(1);
        assertEquals("YouTube", ((TextView) cell.findViewById(R.id.txt_channel_name)).getText().toString());

        // Marks the log position so that received returns only the lines the taps cause.
        int start = tv.received.size();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(List.of("launch:12"), received(tv, start, 1));
        settle(300); // the launch's answer reaches the fragment
        grid.performItemClick(cell, 1, 1);
        // Counted from start: the first launch, then key:Home closing it, then the launch of 837.
        assertEquals(List.of("launch:12", "key:Home", "launch:837"), received(tv, start, 3));
    }
}
