/*
 * Tests the discovery screen. The first two tests run RokuTv instances from AppRun: listing,
 * dropping a TV that stops, tapping through to navigation and storing the recent device, then
 * reconnecting to a recent device. The third reads the private discoveryManagerListener field by
 * reflection and feeds it devices built by device(). The preference keys RECENT_DEVICE_ID and
 * RECENT_DEVICE_FRIENDLY_NAME link what a tap stores to what the activity reads at start.
 */
package com.zallevex.tclrc.ui;

import static com.zallevex.tclrc.ui.AppRun.idle;
import static com.zallevex.tclrc.ui.AppRun.list;
import static com.zallevex.tclrc.ui.AppRun.nextStarted;
import static com.zallevex.tclrc.ui.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.config.ServiceDescription;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.TCLRCApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.RokuTv;

@RunWith(RobolectricTestRunner.class)
public class DiscoverActivityTest {
    private final AppRun run = new AppRun();

    @After
    public void stopTvs() {
        run.stop();
    }

    /** Each row as "name | ip", as the screen shows it. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txt_device_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txt_device_ip)).getText());
        }
        return rows;
    }

    private static TCLRCApplication app() {
        return (TCLRCApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsTvsByNameDropsOneThatGoesAndTapOpensNavigation() throws Exception {
        RokuTv living = run.tv("127.0.0.21", "Living Room", "12:Netflix");
        RokuTv bedroom = run.tv("127.0.0.22", "bedroom");
        ActivityController<DiscoverActivity> discover = Robolectric.buildActivity(DiscoverActivity.class).setup();
        ListView list = list(discover.get());
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Rows are ordered ignoring case: "bedroom" precedes "Living Room", although 'b' (98)
        // sorts after 'L' (76) in plain string order.
        assertEquals(List.of("bedroom | 127.0.0.22", "Living Room | 127.0.0.21"), rows(list));
        assertEquals(View.VISIBLE, discover.get().findViewById(R.id.content).getVisibility());
        assertEquals("Discovered devices", discover.get().getSupportActionBar().getTitle());

        bedroom.stop();
        // Stopping a TV removes its row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("Living Room | 127.0.0.21"), rows(list));

        // The adapter count can change before the ListView lays out its rows, so the tap waits for
        // a child row.
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(NavigationActivity.class.getName(), nextStarted(discover.get()).getComponent().getClassName());
        // The tap stores the device in the application and its name and id in preferences.
        assertEquals("Living Room", app().getConnectableDevice().getFriendlyName());
        assertEquals("Living Room", app().getSharedPreferenceString("RECENT_DEVICE_FRIENDLY_NAME", null));
        assertEquals(app().getConnectableDevice().getId(), app().getSharedPreferenceString("RECENT_DEVICE_ID", null));
    }

    @Test
    public void recentTvIsReconnectedByItselfElseTheListShowsAfter10s() throws Exception {
        run.tv("127.0.0.21", "Kitchen");
        // An id no running TV has, with a name the reconnect screen shows meanwhile.
        app().setSharedPreferenceString("RECENT_DEVICE_ID", "uuid:gone");
        app().setSharedPreferenceString("RECENT_DEVICE_FRIENDLY_NAME", "Old TV");
        ActivityController<DiscoverActivity> first = Robolectric.buildActivity(DiscoverActivity.class).setup();
        DiscoverActivity activity = first.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reconnect_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content).getVisibility());
        assertEquals("Old TV", ((TextView) activity.findViewById(R.id.txt_reconnect_to_device_name)).getText().toString());
        assertEquals("Connecting…", activity.getSupportActionBar().getTitle());
        ListView list = list(activity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Advances the main looper's clock by 10 s, firing the timeout without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.reconnect_content).getVisibility());
        assertEquals("Discovered devices", activity.getSupportActionBar().getTitle());
        // No TV matched "uuid:gone", so nothing was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        String kitchenId = ((ConnectableDevice) list.getAdapter().getItem(0)).getId();
        first.pause().stop().destroy();

        // The lowercased id still matches Kitchen, so the comparison ignores case. The second
        // activity opens navigation without any tap.
        app().setSharedPreferenceString("RECENT_DEVICE_ID", kitchenId.toLowerCase());
        ActivityController<DiscoverActivity> second = Robolectric.buildActivity(DiscoverActivity.class).setup();
        assertEquals(NavigationActivity.class.getName(), nextStarted(second.get()).getComponent().getClassName());
        assertEquals(kitchenId, app().getConnectableDevice().getId());
        assertEquals(View.VISIBLE, second.get().findViewById(R.id.reconnect_content).getVisibility());
    }

    private static ConnectableDevice device(String ip, String friendlyName, String modelName) {
        ServiceDescription description = new ServiceDescription();
        description.setIpAddress(ip);
        description.setUUID("uuid:" + ip + friendlyName);
        description.setFriendlyName(friendlyName);
        description.setModelName(modelName);
        return new ConnectableDevice(description);
    }

    @Test
    public void listKeepsNameOrderWithModelNameAndReplacesTheSameIp() throws Exception {
        ActivityController<DiscoverActivity> discover = Robolectric.buildActivity(DiscoverActivity.class).setup();
        // Reads the private field by name, so renaming it in DiscoverActivity breaks this test.
        Field field = DiscoverActivity.class.getDeclaredField("discoveryManagerListener");
        field.setAccessible(true);
        DiscoveryManagerListener listener = (DiscoveryManagerListener) field.get(discover.get());
        DiscoveryManager manager = DiscoveryManager.getInstance();
        listener.onDeviceAdded(manager, device("127.0.1.1", "Kitchen", "Roku TV"));
        // With no friendly name, the row shows the model name and sorts by it.
        listener.onDeviceAdded(manager, device("127.0.1.2", null, "Model B"));
        listener.onDeviceAdded(manager, device("127.0.1.3", "attic", "Roku TV"));
        ConnectableDevice den = device("127.0.1.4", "Den", "Roku TV");
        listener.onDeviceAdded(manager, den);
        idle();
        ListView list = list(discover.get());
        assertEquals(List.of("attic | 127.0.1.3", "Den | 127.0.1.4", "Kitchen | 127.0.1.1", "Model B | 127.0.1.2"), rows(list));

        // Same IP as Kitchen: Zoo takes Kitchen's place in the list rather than sorting after
        // Model B. Both changes show without an idle() call.
        listener.onDeviceAdded(manager, device("127.0.1.1", "Zoo", "Roku TV"));
        listener.onDeviceRemoved(manager, den);
        assertEquals(List.of("attic | 127.0.1.3", "Zoo | 127.0.1.1", "Model B | 127.0.1.2"), rows(list));
    }
}
