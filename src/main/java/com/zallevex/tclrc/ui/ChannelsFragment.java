/*
 * Shows the connected TV's installed apps in a grid and launches the one the user taps. Once the
 * view exists, it asks the launcher for the app list, builds the adapter on the first successful
 * reply and attaches it to the grid. Each tap closes the session from the previous launch, then
 * launches the chosen app and keeps the new session. Whether the store menu item shows follows
 * NavigationActivity's premium state on resume and when discovery finishes, and it is hidden on
 * pause.
 */
package com.zallevex.tclrc.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;
import com.zallevex.tclrc.BaseFragment;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.tools.ChannelsAdapter;
import com.zallevex.tclrc.tools.LogUtils;

import java.util.List;

public class ChannelsFragment extends BaseFragment implements FragmentDataCommunicator {


    private GridView channelGridView;
    private ChannelsAdapter channelsAdapter;
    /**
     * Session from the last successful launch, null until one succeeds; it is closed before the
     * next launch so only one is held at a time.
     */
    private LaunchSession runningAppSession;

    public static Fragment newInstance() {
        return new ChannelsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is only created when the store button is required
        setHasOptionsMenu(getApp().getSharedPreferenceBoolean("store_button_required", true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hidden while paused; onResume or onDiscoveryFinished sets it again.
        setMenuVisibility(false);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        super.onResume();
        // Casts the host to NavigationActivity, so hosting this fragment in any other activity
        // throws ClassCastException here.
        if (((NavigationActivity) getActivity()).isPremiumPurchased()) {
            // this code is to hide store button
            setMenuVisibility(false);
        } else {
            setMenuVisibility(true);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Here we inflate the menu from the menu xml
        inflater.inflate(R.menu.interaction_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returning true marks the click as handled, so it is not passed on to other handlers.
            case R.id.action_store:
                ((NavigationActivity) getActivity()).openStoreFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        channelGridView = view.findViewById(R.id.channels_grid);

        // Without a launcher the grid gets neither an adapter nor a click listener and stays
        // empty.
        if (getLauncher() != null) {
            getLauncher().getAppList(new Launcher.AppListListener() {
                @Override
                public void onSuccess(List<AppInfo> list) {
                    // Built only on the first successful reply, with that list and the device's IP
                    // address; later replies reuse this adapter.
                    if (channelsAdapter == null) {
                        channelsAdapter = new ChannelsAdapter(ChannelsFragment.this, list, getDevice().getIpAddress());
                    }
                    // The first reply attaches the adapter; later replies only ask the existing
                    // one to redraw.
                    if (channelGridView.getAdapter() == null) {
                        channelGridView.setAdapter(channelsAdapter);
                    } else {
                        channelsAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(ServiceCommandError serviceCommandError) {

                }
            });
            channelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Closed with no listener, so the outcome of the close is not observed before
                    // the new launch starts.
                    if (runningAppSession != null) {
                        runningAppSession.close(null);
                    }
                    // Clicks come only from items the adapter is showing, so channelsAdapter is
                    // set by the time this runs.
                    final AppInfo appInfo = (AppInfo) channelsAdapter.getItem(position);
                    getLauncher().launchAppWithInfo(appInfo, null, new Launcher.AppLaunchListener() {
                        @Override
                        public void onSuccess(LaunchSession launchSession) {
                            // Kept so the next tap can close this session first.
                            setRunningAppInfo(launchSession);
                        }

                        @Override
                        public void onError(ServiceCommandError serviceCommandError) {

                        }
                    });
                }
            });
        }
    }

    /**
     * Also called from the launch callback to record the newly started session.
     */
    public void setRunningAppInfo(LaunchSession launchSession) {
        runningAppSession = launchSession;
    }

    @Override
    public void onDiscoveryFinished() {
        LogUtils.LOGD("ChannelsFragment - onDiscoveryFinished()");
        // Same rule as onResume: the store menu is visible only when premium has not been
        // purchased. Discovery can finish after the fragment has been detached.
        if (getActivity() != null) {
            setMenuVisibility(!((NavigationActivity) getActivity()).isPremiumPurchased());
        }
    }

}
