/*
 * Lists TVs found by device discovery and connects to the one the user taps, or connects without
 * asking when the recently used device is found. Discovery runs from onResume to onPause through
 * discoveryManagerListener, which keeps discoveredDevicesList sorted and free of IP duplicates and
 * refreshes the list view through updateUI. When a recent device id is stored, the screen opens in
 * a connecting state and switches to the list after a delay. Connection events arrive on
 * deviceListener: when the device is ready it starts NavigationActivity, and on failure it
 * disconnects and clears the app's stored device.
 */
package com.zallevex.tclrc.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.zallevex.tclrc.BaseActivity;
import com.zallevex.tclrc.Constants;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.tools.DiscoveredDevicesAdapter;
import com.zallevex.tclrc.tools.FirebaseEventsHelper;
import com.zallevex.tclrc.tools.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class DiscoverActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private DiscoveredDevicesAdapter discoveredDevicesAdapter;
    private View reconnect_content, content, toolbarProgressBar;
    private TextView txtReconnectDeviceName;
    /**
     * Read once from preferences in initViews and compared case-insensitively with the id of each
     * added device.
     */
    private String mRecentDeviceId;

    /**
     * The adapter is given this same list object, so every change here shows after updateUI
     * notifies it.
     */
    private List<ConnectableDevice> discoveredDevicesList = new ArrayList<>();
    /**
     * Both listeners are built in initDeviceListener during onCreate, before onResume first starts
     * discovery with them.
     */
    private DiscoveryManagerListener discoveryManagerListener;
    private ConnectableDeviceListener deviceListener;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        initViews();
        initDeviceListener();
        FirebaseEventsHelper.sendDiscoveryDeviceScreenEvent(mFirebaseAnalytics);
        sendUserIdEvent();
    }

    private void sendUserIdEvent() {
        String userId = getApp().getAppUserId();
        LogUtils.LOGD("DiscoverActivity, USED_ID: " + userId);
        FirebaseEventsHelper.sendUserIdEvent(mFirebaseAnalytics, userId);
    }

    private void initDeviceListener() {
        discoveryManagerListener = new DiscoveryManagerListener() {
            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
                // A failed discovery empties the list, and the view is refreshed to match.
                LogUtils.LOGD("DiscoverActivity, discoveryManagerListener.onDiscoveryFailed: " + error.getLocalizedMessage());
                discoveredDevicesList.clear();
                updateUI();
            }

            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                LogUtils.LOGD("DiscoverActivity, discoveryManagerListener.onDeviceAdded: " + device.getFriendlyName());
                // Connects automatically only when a recent id exists, the app holds no device yet
                // and the ids match ignoring case; otherwise the device goes into the list.
                if (mRecentDeviceId != null
                        && getApp().getConnectableDevice() == null
                        && device.getId().equalsIgnoreCase(mRecentDeviceId)) {
                    // Don't notify user about available device. just try to connect lastly used device
                    setupDevice(device, deviceListener);
                } else {
                    // Keeps the list ordered by name, case-insensitively, falling back to model
                    // name when the friendly name is null. A device whose IP is already listed
                    // replaces that entry (in place, or at its name's place when that comes
                    // first) instead of being added twice. Example: with
                    // [Bedroom, Kitchen], adding "Den" goes in at index 1.
                    int index = -1;
                    for (int i = 0; i < discoveredDevicesList.size(); i++) {
                        ConnectableDevice d = discoveredDevicesList.get(i);

                        String newDeviceName = device.getFriendlyName();
                        String dName = d.getFriendlyName();

                        if (newDeviceName == null) newDeviceName = device.getModelName();
                        if (dName == null) dName = d.getModelName();

                        // The IP is checked before the name, so an entry with the same IP is
                        // replaced in place even if its name now sorts differently, and the early
                        // return skips the append below.
                        if (d.getIpAddress().equals(device.getIpAddress())) {
                            discoveredDevicesList.remove(d);
                            discoveredDevicesList.add(i, device);
                            updateUI();
                            return;
                        } else if (newDeviceName.compareToIgnoreCase(dName) < 0) {
                            index = i;
                            discoveredDevicesList.add(i, device);
                            for (int j = discoveredDevicesList.size() - 1; j > i; j--) {
                                if (discoveredDevicesList.get(j).getIpAddress().equals(device.getIpAddress())) discoveredDevicesList.remove(j);
                            }
                            updateUI();
                            // The list was just changed, so the loop stops here rather than keep
                            // iterating over it.
                            break;
                        }
                    }
                    // No IP match and no larger name, so the device is appended; "Zeta" added to
                    // [Bedroom, Kitchen] lands at the end.
                    if (index == -1) {
                        discoveredDevicesList.add(device);
                        updateUI();
                    }
                }
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
                LogUtils.LOGD("DiscoverActivity, discoveryManagerListener.onDeviceUpdated: " + device.getFriendlyName());
                // The updated device is already in the list by reference, so only a redraw is
                // needed.
                updateUI();
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                LogUtils.LOGD("DiscoverActivity, discoveryManagerListener.onDeviceRemoved: " + device.getFriendlyName());
                // Removal relies on ConnectableDevice equality; a device not in the list leaves it
                // unchanged.
                discoveredDevicesList.remove(device);
                updateUI();
            }
        };
        deviceListener = new ConnectableDeviceListener() {
            @Override
            public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
                LogUtils.LOGD("DiscoverActivity, Connected to " + getApp().getConnectableDevice().getIpAddress());
            }

            @Override
            public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
                LogUtils.LOGD("DiscoverActivity, onConnectFailed");

                if (device != null) {
                    LogUtils.LOGD("DiscoverActivity, Failed to connect to " + device.getIpAddress());
                }

                // Detaching, disconnecting and clearing the app's device lets a later
                // onDeviceAdded for the recent id try again, since that path requires no stored
                // device.
                if (getApp().getConnectableDevice() != null) {
                    getApp().getConnectableDevice().removeListener(deviceListener);
                    getApp().getConnectableDevice().disconnect();
                    getApp().setConnectableDevice(null);
                }
            }

            @Override
            public void onDeviceReady(ConnectableDevice device) {
                LogUtils.LOGD("DiscoverActivity, onPairingSuccess");

                ConnectableDevice storedDevice = getApp().getConnectableDevice();

                if (storedDevice != null) {
                    // Stops listening to the stored device before handing over to
                    // NavigationActivity.
                    getApp().getConnectableDevice().removeListener(deviceListener);
                }
                startNavigationActivity();
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice device, Error error) {
                LogUtils.LOGD("DiscoverActivity, Device Disconnected");
            }

            @Override
            public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Discovery runs only while the activity is in the foreground and is stopped with the same
        // listener in onPause.
        startDeviceDiscovery(discoveryManagerListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopDeviceDiscovery(discoveryManagerListener);
    }

    private void initViews() {
        content = findViewById(R.id.content);
        reconnect_content = findViewById(R.id.reconnect_content);
        toolbarProgressBar = findViewById(R.id.tbProgressAction);
        mListView = findViewById(R.id.list);
        mListView.setOnItemClickListener(this);

        txtReconnectDeviceName = findViewById(R.id.txt_reconnect_to_device_name);

        // Defaults to an empty string, which opens the discovery list at once; any stored id shows
        // the reconnect panel first.
        mRecentDeviceId = getApp().getSharedPreferenceString(Constants.RECENT_DEVICE_ID, "");
        switchStateToDiscover(TextUtils.isEmpty(mRecentDeviceId));
        // Fall back to the discovery list after 10 seconds
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Also runs when the list was shown from the start, where it just applies the same
                // state again.
                switchStateToDiscover(true);
            }
        }, Constants.RECONNECT_TIMEOUT_MILLISECONDS);
    }

    /**
     * true shows the list with the toolbar progress bar and the discovered_devices title and
     * clears the name; false shows the reconnect panel titled conecting with the stored friendly
     * name, or "DEVICE" when none is saved.
     */
    private void switchStateToDiscover(boolean enableDiscovering) {
        content.setVisibility(enableDiscovering ? View.VISIBLE : View.GONE);
        reconnect_content.setVisibility(enableDiscovering ? View.GONE : View.VISIBLE);
        toolbarProgressBar.setVisibility(enableDiscovering ? View.VISIBLE : View.GONE);
        getSupportActionBar().setTitle(enableDiscovering ? R.string.discovered_devices : R.string.conecting);
        String deviceName = getApp().getSharedPreferenceString(Constants.RECENT_DEVICE_FRIENDLY_NAME, "DEVICE");
        txtReconnectDeviceName.setText(enableDiscovering ? "" : deviceName);
    }

    private void updateUI() {
        // The adapter is created on the first call and set on the list view; later calls only
        // notify it.
        if (discoveredDevicesAdapter == null) {
            discoveredDevicesAdapter = new DiscoveredDevicesAdapter(this, discoveredDevicesList);
        }
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(discoveredDevicesAdapter);
        } else {
            discoveredDevicesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes discoveredDevicesList directly, which holds because the adapter is
        // backed by that same list.
        setupDevice(discoveredDevicesList.get(position), deviceListener);
    }
}
