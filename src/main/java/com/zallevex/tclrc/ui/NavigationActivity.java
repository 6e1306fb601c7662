/*
 * Hosts the app's main screen: a bottom navigation bar swaps content fragments, while the activity
 * holds one connected TV device and schedules interstitial ads. When no device is held, the
 * activity shows a reconnect panel and searches for the last used device. onCreate sets up
 * billing, listeners, views, remote config, the rate prompt and the ad SDK in that order, because
 * later steps read what earlier ones set. Each pause disconnects and drops the device, so a resume
 * starts in discovery mode until the device listener reports the remembered device ready, or until
 * a timeout calls startDiscoveryActivity. Firebase Remote Config supplies the ad switch, ad delays
 * and rate-prompt thresholds. The isForeground, isAdsActive and isAdsLoading flags stop delayed
 * callbacks from acting after the screen is left and stop ads from stacking.
 */
package com.zallevex.tclrc.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.utils.PermissionsHelper;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zallevex.tclrc.BaseActivity;
import com.zallevex.tclrc.BaseFragment;
import com.zallevex.tclrc.Constants;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.billing.BillingManager;
import com.zallevex.tclrc.billing.BillingProvider;
import com.zallevex.tclrc.tools.FirebaseEventsHelper;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;
import hotchemi.android.rate.StoreType;

import java.util.List;

import static com.zallevex.tclrc.tools.LogUtils.LOGD;

/**
 * Implements BillingProvider by delegating premium state and price to MainViewController, which
 * also receives the billing manager's updates.
 */
public class NavigationActivity extends BaseActivity implements BillingProvider {

    private MainViewController mViewController;
    /**
     * True between onResume and onPause. Each delayed task and the disconnect handler check it, so
     * no screen opens and no ad shows while the activity is hidden.
     */
    private boolean isForeground = false;
    /**
     * Title of the current tab. It is reset on each navigation and put back on the toolbar when
     * switchStateToDiscover leaves discovery mode.
     */
    private String activeScreenTitle = "";
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Set just before an interstitial is shown and cleared when it closes or fails to show; it
     * blocks a second show while one is on screen.
     */
    private boolean isAdsActive = false;
    private boolean isAdsLoading = false;
    /**
     * Makes getAdsPeriod use the first-interval key once per activity instance and the
     * second-interval key afterwards.
     */
    private boolean isFirstCall = true;
    // Billing
    private BillingManager mBillingManager;
    /**
     * Created in initAppodeal on the thread running onCreate; it posts the delayed ad shows.
     */
    private Handler handler;

    /// Device discovery
    private DiscoveryManagerListener discoveryManagerListener;
    private ConnectableDeviceListener deviceListener;
    /**
     * The device this screen controls. It is handed to each new BaseFragment and set to null on
     * pause and on disconnect.
     */
    private ConnectableDevice activeDevice;

    // Reconnect view
    private View content;
    private View reconnect_content;
    private View toolbarProgressBar;

    private TextView txtReconnectDeviceName;
    /**
     * Id of the last used device, read from shared preferences. Discovery connects only to a
     * device whose id matches it, ignoring case.
     */
    private String mRecentDeviceId;
    private boolean discoveringMode = false;

    BottomNavigationView navigation;
    /**
     * Last created fragment that implements FragmentDataCommunicator; it is told when discovery
     * finishes.
     */
    public FragmentDataCommunicator fragmentCommunicator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of the saved state, so the base class restores no fragments from it.
        super.onCreate(null);
        LOGD("NavigationActivity: onCreate");

        mViewController = new MainViewController(this);
        // Needs the view controller first, because the controller's update listener receives the
        // billing results.
        mBillingManager = new BillingManager(this, mViewController.getUpdateListener());

        // The listeners must exist before setupUI and onResume, which pass them to discovery and
        // to the device.
        initDeviceListener();
        // Read before setupUI, so a fragment created there can receive a device already handed
        // over through the application.
        activeDevice = getApp().getConnectableDevice();
        setupUI();
        // Defaults are set here, before initRatePopup and the ad code read the config. The fetch
        // that follows is asynchronous, so reads in this onCreate still see defaults or earlier
        // activated values.
        initFirebaseRemoteConfig();
        fetchFirebaseRemoteConfig();
        initRatePopup();
        initAppodeal();
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        LOGD("NavigationActivity: onResume(). activeDevice: " + activeDevice);
        LOGD("NavigationActivity: onResume(). isAdsActive -> " + isAdsActive);
        // Purchases are queried only once the billing client reports an OK response; before that
        // the call is skipped.
        if(mBillingManager != null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK){
            mBillingManager.queryPurchases();
        }
        // Shows the reconnect panel when no device is held, as after any onPause, which drops the
        // device.
        switchStateToDiscover(activeDevice == null);
        if (activeDevice == null) {
            startDeviceDiscovery(discoveryManagerListener);
        } else {
            activeDevice.addListener(deviceListener);
            // The activity now holds the device, so the application's hand-over reference is
            // cleared. onDeviceAdded only connects while that reference is null.
            getApp().setConnectableDevice(null);
        }

        // After RECONNECT_TIMEOUT_MILLISECONDS, if the screen is still visible and no device has
        // become ready, the discovery activity is opened instead of waiting longer.
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isForeground && activeDevice == null)
                    startDiscoveryActivity();
            }
        }, Constants.RECONNECT_TIMEOUT_MILLISECONDS);

        // Schedules an interstitial after the remote-configured delay. showAds drops the call when
        // ads are off, premium is owned or a show is already pending.
        showAds(3);
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
        LOGD("NavigationActivity: onPause()");
        // Discovery stops and the device is disconnected on each pause, so nothing stays connected
        // in the background and onResume has to reconnect.
        stopDeviceDiscovery(discoveryManagerListener);
        if (activeDevice != null) {
            activeDevice.disconnect();
            activeDevice = null;
        }
    }

    private void setupUI() {
        setContentView(R.layout.activity_navigation);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Opens the last remembered tab, or the remote control screen when none is stored.
        navigation.setSelectedItemId(getApp().getSharedPreferenceInt(Constants.RECENT_MENU_ID, R.id.navigation_remote_control));
        content = findViewById(R.id.content);
        reconnect_content = findViewById(R.id.reconnect_content);
        toolbarProgressBar = findViewById(R.id.tbProgressAction);
        txtReconnectDeviceName = findViewById(R.id.txt_reconnect_to_device_name);
        // Read once here; discovery compares each found device against it.
        mRecentDeviceId = getApp().getSharedPreferenceString(Constants.RECENT_DEVICE_ID, "");
    }

    public String getPremiumPrice() {
        return mViewController.getPremiumPrice();
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    @Override
    public boolean isPremiumPurchased() {
        return mViewController.isPremiumPurchased();
    }

    public void initRatePopup() {
        // AppRate counts install days and launches against thresholds taken from remote config and
        // uses a remind interval of 2. The monitor() call records this launch.
        AppRate.with(this)
                .setInstallDays(getRatePopupValue(Constants.PROD_RATE_DAYS_UNTIL_PROMPT))
                .setLaunchTimes(getRatePopupValue(Constants.PROD_RATE_USES_UNTIL_PROMPT))
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setStoreType(StoreType.GOOGLEPLAY)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { //callback listener.
                    @Override
                    public void onClickButton(int which) {
                        switch (which) {
                            // Each dialog button maps to one analytics event: neutral is remind
                            // later, negative is decline, positive is accept.
                            case DialogInterface.BUTTON_NEUTRAL:
                                LOGD("Remind me later pressed");
                                FirebaseEventsHelper.sendRateDidRemindLaterEvent(mFirebaseAnalytics);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                LOGD("No, Thanks pressed");
                                FirebaseEventsHelper.sendRateDeclineToRateEvent(mFirebaseAnalytics);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                LOGD("Rate it now pressed");
                                FirebaseEventsHelper.sendRateAcceptToRateEvent(mFirebaseAnalytics);
                                break;
                        }
                    }
                })
                .monitor();

        // The display event is sent whenever the remote flag is on, before AppRate checks its own
        // thresholds, so the event can be logged without the dialog appearing.
        if (mFirebaseRemoteConfig.getBoolean(Constants.PROD_RATE_ENABLE)) {
            FirebaseEventsHelper.sendRateDisplayAlertEvent(mFirebaseAnalytics);
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    /**
     * Narrows a remote long to int and falls back to 10 when it does not fit. For example, 7 gives
     * 7, while 3000000000 is above Integer.MAX_VALUE and gives 10.
     */
    private int getRatePopupValue(String firebaseKey) {
        int value;
        long longValue = mFirebaseRemoteConfig.getLong(firebaseKey);
        if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
            value = 10;
        } else {
            value = (int) longValue;
        }
        LOGD("getRatePopupValue: key = " + firebaseKey + ", value = " + value);
        return value;
    }

    /**
     * Rebuilds the content on each tab tap: a new fragment, its analytics event and title, and the
     * remembered tab id. Returning false leaves the tapped item unselected, which happens when
     * Channels is tapped while it is already shown.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Fragment selectedFragment = null;
            activeScreenTitle = "";
            int recentMenuId = -1;

            // Clears the whole back stack first, including a store fragment pushed by
            // openStoreFragment, so the replacement below starts from a tab screen.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            switch (item.getItemId()) {
                case R.id.navigation_remote_control:
                    FirebaseEventsHelper.sendRemoteControlScreenEvent(mFirebaseAnalytics);
                    selectedFragment = RemoteControlFragment.newInstance();
                    activeScreenTitle = getResources().getString(R.string.title_remote_control);
                    recentMenuId = R.id.navigation_remote_control;
                    break;
                case R.id.navigation_interaction:
                    FirebaseEventsHelper.sendInteractionScreenEvent(mFirebaseAnalytics);
                    selectedFragment = InteractionFragment.newInstance();
                    activeScreenTitle = getResources().getString(R.string.title_interaction);
                    recentMenuId = R.id.navigation_interaction;
                    break;
                case R.id.navigation_channels:
                    FirebaseEventsHelper.sendChannelsScreenEvent(mFirebaseAnalytics);
                    selectedFragment = ChannelsFragment.newInstance();
                    activeScreenTitle = getResources().getString(R.string.title_channels);
                    recentMenuId = R.id.navigation_channels;
                    break;
                case R.id.navigation_settings:
                    FirebaseEventsHelper.sendSettingsScreenEvent(mFirebaseAnalytics);
                    selectedFragment = SettingsFragment.newInstance();
                    activeScreenTitle = getResources().getString(R.string.title_settings);
                    recentMenuId =  R.id.navigation_settings;
                    break;
            }

            // Settings is never stored as the recent tab, so relaunching or reconnecting returns
            // to the last screen other than settings.
            if(recentMenuId != R.id.navigation_settings){
                getApp().setSharedPreferenceInt(Constants.RECENT_MENU_ID, recentMenuId);
            }

            boolean fragmentSet = false;

            Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.content);
            if (selectedFragment != null) {
                // Fragments that extend BaseFragment get the current device, which is null while
                // discovery is running.
                if(selectedFragment instanceof  BaseFragment){
                    ((BaseFragment)selectedFragment).setDevice(activeDevice);
                }
                // Reselecting Channels keeps the instance already shown, and the newly created one
                // is discarded.
                if(activeFragment instanceof ChannelsFragment && selectedFragment instanceof ChannelsFragment) {
                    LOGD("Active ChannelsFragment");
                }else {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content, selectedFragment, selectedFragment.getTag());
                    // commitAllowingStateLoss lets the switch go through even after the state has
                    // been saved, where commit would throw.
                    ft.commitAllowingStateLoss();
                    if (selectedFragment instanceof FragmentDataCommunicator) {
                        fragmentCommunicator = (FragmentDataCommunicator) selectedFragment;
                    }
                    updateToolbarText(activeScreenTitle);
                    fragmentSet = true;
                }
            }
            return fragmentSet;
        }
    };

    /**
     * The support action bar may be absent, so the title is set only when it exists.
     */
    public void updateToolbarText(CharSequence text) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(text);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOGD("NavigationActivity: onDestroy");
        if(mBillingManager != null) {
            // Releases the billing manager created in onCreate.
            mBillingManager.destroy();
        }
    }

    private void initDeviceListener() {

        // Discovery acts only on added devices; updates, removals and failures are just logged.
        discoveryManagerListener = new DiscoveryManagerListener() {

            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                LOGD("NavigationActivity: discoveryManagerListener.onDeviceAdded: " + device.getFriendlyName());
                if (mRecentDeviceId != null) {
                    // Connects only to the remembered device, and only while the application holds
                    // no device, so a device already being handed over is not replaced.
                    // setupDevice gets deviceListener, whose onDeviceReady completes the
                    // reconnect.
                    if (getApp().getConnectableDevice() == null && device.getId().equalsIgnoreCase(mRecentDeviceId)) {
                        // Save device
                        setupDevice(device, deviceListener);
                    }
                }
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
                LOGD("NavigationActivity: discoveryManagerListener.onDeviceUpdated: " + device.getFriendlyName());
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                LOGD("NavigationActivity: discoveryManagerListener.onDeviceRemoved: " + device.getFriendlyName());
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
                LOGD("NavigationActivity: discoveryManagerListener.onDiscoveryFailed: " + error.getLocalizedMessage());
            }
        };

        deviceListener = new ConnectableDeviceListener() {
            @Override
            public void onDeviceReady(ConnectableDevice device) {
                // Prefers the device held by the application over the one passed in. The listener
                // is removed from it first, so the addListener call below does not register it
                // twice.
                LOGD("NavigationActivity: onPairingSuccess");
                if (getApp().getConnectableDevice() != null) {
                    getApp().getConnectableDevice().removeListener(deviceListener);
                    activeDevice = getApp().getConnectableDevice();
                } else {
                    activeDevice = device;
                }
                activeDevice.addListener(deviceListener);
                // Clears the hand-over reference as onResume does, leaving the activity as the
                // only holder.
                getApp().setConnectableDevice(null);
                // Selects the remembered tab again; -1 means no tab was stored, and the current
                // screen stays.
                int menuId = getApp().getSharedPreferenceInt(Constants.RECENT_MENU_ID, -1);
                if(menuId != -1) {
                    navigation.setSelectedItemId(menuId);
                }
                // Leaves discovery mode to show the content again, then schedules an ad as
                // onResume does.
                switchStateToDiscover(false);
                showAds(3);
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice device, Error error) {
                // Drops every reference to the lost device. The discovery activity opens only
                // while this screen is visible; otherwise the next onResume restarts discovery.
                LOGD("NavigationActivity: Device Disconnected");
                device.removeListener(deviceListener);
                getApp().setConnectableDevice(null);
                activeDevice = null;
                if (isForeground) startDiscoveryActivity();
            }

            @Override
            public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {}

            @Override
            public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
                LOGD("NavigationActivity: onConnectFailed");
            }

            @Override
            public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
                LOGD("NavigationActivity: Connected to " + getApp().getConnectableDevice().getIpAddress());
            }

        };
    }

    /**
     * Switches between two states. Discovery shows the reconnect panel, the toolbar spinner and
     * the stored device name ("DEVICE" if none) and hides content and navigation. Leaving
     * discovery restores them, puts back the tab title and calls onDiscoveryFinished on the
     * current communicator.
     */
    private void switchStateToDiscover(boolean enableDiscovering) {
        setDiscoveringMode(enableDiscovering);
        content.setVisibility(enableDiscovering ? View.GONE : View.VISIBLE);
        navigation.setVisibility(enableDiscovering ? View.GONE : View.VISIBLE);
        reconnect_content.setVisibility(enableDiscovering ? View.VISIBLE : View.GONE);
        toolbarProgressBar.setVisibility(enableDiscovering ? View.VISIBLE : View.GONE);
        getSupportActionBar().setTitle(enableDiscovering ? getString(R.string.discovered_devices) : activeScreenTitle);
        String deviceTitle = getApp().getSharedPreferenceString(Constants.RECENT_DEVICE_FRIENDLY_NAME, "DEVICE");
        txtReconnectDeviceName.setText(enableDiscovering ? deviceTitle : "");
        if(fragmentCommunicator != null && !enableDiscovering) {
            fragmentCommunicator.onDiscoveryFinished();
        }
    }

    private void initFirebaseRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode stays off, and the XML defaults supply values until a fetch is activated.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

    }

    private void fetchFirebaseRemoteConfig() {
        // Fetches at most once per cache period. The result takes effect only after
        // activateFetched, and a failed fetch leaves the current values in place.
        if (isRemoteConfigFetchAllowed()) {
            Task<Void> fetchTask = mFirebaseRemoteConfig.fetch();
            // The listener is registered with this activity, so the callback is dropped if the
            // activity stops first.
            fetchTask.addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        LOGD("NavigationActivity: Fetch Succeeded");
                        mFirebaseRemoteConfig.activateFetched();
                    } else {
                        LOGD("NavigationActivity: Fetch Failed");
                    }
                }
            });
        }
    }

    /**
     * Allows a fetch when none has been recorded (-1) or the last one is older than
     * REMOTE_CONFIG_CACHE_PERIOD, which is 12 hours.
     */
    private boolean isRemoteConfigFetchAllowed() {
        boolean isAllowed = false;
        // Compared against the device clock in milliseconds. If that clock is set earlier than the
        // last fetch, the difference is negative and fetching is skipped.
        long lastSuccessfulFetchTime = mFirebaseRemoteConfig.getInfo().getFetchTimeMillis();
        if (lastSuccessfulFetchTime == -1) {
            LOGD("NavigationActivity: No fetch attempt has been made yet. Start fetching");
            isAllowed = true;
        } else if ((System.currentTimeMillis() - lastSuccessfulFetchTime) > Constants.REMOTE_CONFIG_CACHE_PERIOD) {
            LOGD("NavigationActivity: Fetched data is outdated... Start fetching");
            isAllowed = true;
        } else {
            LOGD("NavigationActivity: Fetched data is OK... Skip fetching");
        }
        return isAllowed;
    }

    private void initAppodeal() {
        handler = new Handler();
        Appodeal.disableWriteExternalStoragePermissionCheck();
        // On API 23 and later, coarse location is requested only when it is not yet granted. Both
        // results are only logged and do not hold back initialization.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Appodeal.requestAndroidMPermissions(this, new PermissionsHelper.AppodealPermissionCallbacks() {
                    @Override
                    public void writeExternalStorageResponse(int result) {

                    }

                    @Override
                    public void accessCoarseLocationResponse(int result) {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            LOGD("AppodealPermissionCallbacks, ACCESS_COARSE_LOCATION permission was granted");
                        } else {
                            LOGD("AppodealPermissionCallbacks, ACCESS_COARSE_LOCATION permission was NOT granted");
                        }
                    }
                });
            }
        }
        // Initializes with the key from resources and the same ad type value that showAds and the
        // load callback pass to Appodeal.show.
        Appodeal.initialize(this, getString(R.string.appodeal_sdk_key), 3);

        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {

            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                LOGD("NavigationActivity: onInterstitialLoaded");
                LOGD("NavigationActivity: isAdsActive -> " + isAdsActive);
                LOGD("NavigationActivity: isForeground -> " + isForeground);
                boolean isStoreFragmentActive = false;
                Fragment active = getSupportFragmentManager().findFragmentById(R.id.content);
                if (active != null) {
                    if (active instanceof StoreFragment) {
                        isStoreFragmentActive = true;
                    }
                }
                if (!isStoreFragmentActive && isAdsEnabled() && !isAdsActive && isForeground) {
                    if (!isPremiumPurchased()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LOGD("NavigationActivity: showAds() showing");
                                // Checked again after the delay, because the activity may have
                                // been paused during the wait.
                                if (isForeground) {
                                    isAdsActive = true;
                                    Appodeal.show(NavigationActivity.this, 3);
                                } else {
                                    isAdsActive = false;
                                }
                            }
                        }, getAdsPeriod());
                    }
                }
            }

            @Override
            public void onInterstitialFailedToLoad() {
                LOGD("NavigationActivity: onInterstitialFailedToLoad");
                FirebaseEventsHelper.sendAdsShowFailEvent(mFirebaseAnalytics);
            }

            @Override
            public void onInterstitialShown() {
                LOGD("NavigationActivity: onInterstitialShown");
                FirebaseEventsHelper.sendAdsShowSuccessEvent(mFirebaseAnalytics);
                isAdsActive = true;
            }

            @Override
            public void onInterstitialClicked() {
                LOGD("NavigationActivity: onInterstitialClicked");
                FirebaseEventsHelper.sendAdsClickEvent(mFirebaseAnalytics);
            }

            @Override
            public void onInterstitialClosed() {
                LOGD("NavigationActivity: onInterstitialClosed");
                FirebaseEventsHelper.sendAdsDismissEvent(mFirebaseAnalytics);
                // Closing clears both flags, which lets the next showAds schedule another
                // interstitial.
                isAdsActive = false;
                isAdsLoading = false;
            }

        });
    }

    /**
     * Schedules at most one pending interstitial. The checks run once when called and again when
     * the delayed task runs, because the user may open the store, leave or buy premium during the
     * wait. Example: with a first interval of 30 seconds, the first call waits 30000 ms.
     */
    public void showAds(final int adsType) {
        LOGD("NavigationActivity: showAds() ");
        LOGD("NavigationActivity: isAdsActive -> " + isAdsActive);
        LOGD("NavigationActivity: isForeground -> " + isForeground);

        // isAdsLoading stops repeated resumes or device-ready events from stacking several delayed
        // shows. It is reset only on close or when the show is skipped or fails.
        if (isAdsEnabled() && !isPremiumPurchased() && isForeground && !isAdsLoading) {
            isAdsLoading = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isStoreFragmentActive = false;
                    Fragment active = getSupportFragmentManager().findFragmentById(R.id.content);
                    if(active != null){
                        if(active instanceof StoreFragment){
                            isStoreFragmentActive = true;
                        }
                    }
                    LOGD("NavigationActivity: isStoreFragmentActive -> " + isStoreFragmentActive);
                    if (!isStoreFragmentActive && isForeground && !isAdsActive  && !isPremiumPurchased()) {
                        LOGD("NavigationActivity: showAds() showing INTERSTITIAL");
                        isAdsActive = true;
                        // Appodeal.show returns false when nothing can be shown; both flags are
                        // then cleared so a later call can try again.
                        if (!Appodeal.show(NavigationActivity.this, adsType)) {
                            isAdsActive = false;
                            isAdsLoading = false;
                        }
                    } else {
                        isAdsLoading = false;
                    }
                }
            }, getAdsPeriod());
        }
    }

    /**
     * Returns milliseconds. The first call in this activity's life uses the first-interval key and
     * every later call uses the second; each value counts seconds and is multiplied by 1000, so 45
     * becomes 45000.
     */
    private long getAdsPeriod() {
        long seconds;
        if (isFirstCall) {
            seconds = mFirebaseRemoteConfig.getLong(Constants.PROD_AD_FIRST_INTERVAL_KEY);
            isFirstCall = false;
        } else {
            seconds = mFirebaseRemoteConfig.getLong(Constants.PROD_AD_SECOND_INTERVAL_KEY);
        }
        LOGD("NavigationActivity: ADS PERIOD, SECONDS: " + seconds);
        return seconds * 1000;
    }

    /**
     * Read from remote config on each call, so an activated fetch changes the answer without a
     * restart.
     */
    private boolean isAdsEnabled() {
        LOGD("NavigationActivity: isAdsEnabled: " + mFirebaseRemoteConfig.getBoolean(Constants.PROD_AD_ENABLE_KEY));
        return mFirebaseRemoteConfig.getBoolean(Constants.PROD_AD_ENABLE_KEY);
    }

    /**
     * Pushes the store over the current tab with a back stack entry, so Back returns to the tab.
     * While the store is shown, both ad paths skip showing. Unlike tab switches, this uses commit.
     */
    public void openStoreFragment() {
        Fragment selectedFragment = StoreFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(selectedFragment.getTag());
        ft.replace(R.id.content, selectedFragment, selectedFragment.getTag());
        ft.commit();
    }

    /**
     * Within this class, only switchStateToDiscover sets the flag, so it is true while the
     * reconnect panel is shown.
     */
    public boolean isDiscoveringMode() {
        return discoveringMode;
    }

    public void setDiscoveringMode(boolean discoveringMode) {
        this.discoveringMode = discoveringMode;
    }
}
