/*
 * Base for the app's activities. onCreate creates a Firebase Analytics instance, and the class
 * offers shared helpers for discovery, connection and switching screens. startDeviceDiscovery
 * attaches a listener to the shared DiscoveryManager and starts a Roku-over-SSDP scan the first
 * time. setupDevice stores the chosen device on the application object, connects it and saves its
 * id and name in preferences. The two start...Activity methods replace this activity with another
 * screen.
 */
package com.zallevex.tclrc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.RokuService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.tclrc.ui.DiscoverActivity;
import com.zallevex.tclrc.ui.NavigationActivity;

public class BaseActivity extends AppCompatActivity {

    public FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public void startDeviceDiscovery(DiscoveryManagerListener discoveryManagerListener) {
        DiscoveryManager.getInstance().addListener(discoveryManagerListener);
        // An empty provider list means discovery was never set up; later calls only add their
        // listener instead of registering and starting a second time.
        if (DiscoveryManager.getInstance().getDiscoveryProviders().size() == 0) {
            DiscoveryManager.getInstance().registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
            DiscoveryManager.getInstance().start();
        }
    }

    /**
     * Only detaches the listener; discovery itself keeps running.
     */
    public void stopDeviceDiscovery(DiscoveryManagerListener discoveryManagerListener) {
        DiscoveryManager.getInstance().removeListener(discoveryManagerListener);
    }

    /**
     * The device is stored on the application first, so the listener, pairing and connect calls
     * below act on that shared instance. The listener is added before connect() so it can receive
     * the connection events. The saved id and name are later reset by
     * clearRecentDeviceSharedPreference.
     */
    public void setupDevice(ConnectableDevice device, ConnectableDeviceListener connectableDeviceListener) {
        getApp().setConnectableDevice(device);
        getApp().getConnectableDevice().addListener(connectableDeviceListener);
        getApp().getConnectableDevice().setPairingType(null);
        getApp().getConnectableDevice().connect();

        getApp().setSharedPreferenceString(Constants.RECENT_DEVICE_ID, device.getId());
        getApp().setSharedPreferenceString(Constants.RECENT_DEVICE_FRIENDLY_NAME, device.getFriendlyName());
    }

    public void startDiscoveryActivity() {
        Intent i = new Intent(this, DiscoverActivity.class);
        // CLEAR_TOP removes any activities above an existing instance of the target, and finish()
        // closes this one, so pressing back does not return here.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public void startNavigationActivity() {
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public FirebaseAnalytics getmFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    /**
     * The cast holds only while the app's Application class is TCLRCApplication.
     */
    public TCLRCApplication getApp() {
        return (TCLRCApplication) getApplication();
    }
}
