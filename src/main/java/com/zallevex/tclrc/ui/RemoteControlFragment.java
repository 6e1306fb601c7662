/*
 * Shows a remote-control screen whose buttons all share one click listener. Each press sends a
 * key, media or power command to the connected device through the inherited getKeyControl,
 * getMediaControl and getPowerControl accessors, and logs an analytics event. A volume-mode flag
 * swaps the left, right and up arrows for channel and volume keys. The options menu holds a store
 * entry; a shared preference decides at creation whether the menu exists, and its visibility is
 * reset on pause, resume and end of discovery. The host activity must be a NavigationActivity and
 * a BaseActivity, since getActivity() is cast to both.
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
import android.widget.Button;

import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.zallevex.tclrc.BaseActivity;
import com.zallevex.tclrc.BaseFragment;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.tools.FirebaseEventsHelper;
import com.zallevex.tclrc.tools.LogUtils;

/**
 * Fragment to control a connected device with Play, Menu, Back and other buttons
 */
public class RemoteControlFragment extends BaseFragment implements FragmentDataCommunicator {

  /**
   * Flipped only by the switch-mode button, and read by switchMode to pick the visible button set:
   * false means the navigation arrows, true means the channel and volume keys.
   */
  boolean isVolumeModeOn = false;

    /**
     * Shared result listener for key and media commands. Success and failure are only logged, so a
     * failed command shows nothing to the user. Power commands pass null instead of this listener.
     */
    ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {
            LogUtils.LOGD("RemoteControlFragment, Remote Control. Success: ");
        }

        @Override
        public void onError(ServiceCommandError error) {
            LogUtils.LOGD("RemoteControlFragment, Remote Control. Error: " + error.getLocalizedMessage());
        }
    };

    public static Fragment newInstance() {
        return new RemoteControlFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The menu exists only when the preference "store_button_required" is true, and an unset
      // preference counts as true. onResume later reads this choice back through hasOptionsMenu().
      setHasOptionsMenu(getApp().getSharedPreferenceBoolean("store_button_required", true));
    }

  @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remote_control, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeContent(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides this fragment's menu items while it is not in the foreground; onResume decides
        // again whether to show them.
        setMenuVisibility(false);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        super.onResume();
        // Premium users never see the store item. Otherwise it shows only when the activity is not
        // discovering and the preference enabled the menu. For example, a non-premium user
        // resuming during discovery gets it hidden until onDiscoveryFinished shows it.
        if (((NavigationActivity)getActivity()).isPremiumPurchased())setMenuVisibility(false); //Always hidden in Premium
        else setMenuVisibility(!((NavigationActivity) getActivity()).isDiscoveringMode() && hasOptionsMenu());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.interaction_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // The store item opens the store through the activity and consumes the event; every
            // other item goes to the default handling.
            case R.id.action_store:
                ((NavigationActivity)getActivity()).openStoreFragment();
                retValue=true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    private void initializeContent(View view) {
    // One listener serves all nineteen buttons registered below and dispatches on the pressed
    // view's id.
    View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only play/pause, rewind and fast-forward count as media buttons. Every other
                // button, including power, repeat and switch-mode, needs key control, so without
                // key control those presses do nothing at all.
                boolean isMediaButton=(v.getId() == R.id.btn_remote_play_pause || v.getId() == R.id.btn_remote_play_rewind || v.getId() == R.id.btn_remote_play_fast_forward);
                if (isMediaButton ? getMediaControl() != null : getKeyControl() != null) {
                    switch (v.getId()) {
                        case R.id.btn_remote_power_off:
                            // Power control can be absent even when key control is present; the
                            // press is then ignored.
                            if (getPowerControl() == null)
                                break;
                            //Firebase
                            getPowerControl().powerStatus(new ResponseListener<PowerControl.PowerStatus>() {
                                @Override
                                public void onSuccess(PowerControl.PowerStatus object) {
                                    // Only ActivePowerStatus leads to power off; any other
                                    // reported status sends power on.
                                    if (PowerControl.PowerStatus.ActivePowerStatus==object) {
                                        FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(),"PowerOff");
                                        getPowerControl().powerOff(null);
                                    } else{
                                        FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(),"PowerOn");
                                        getPowerControl().powerOn(null);
                                    }
                                }

                                @Override
                                public void onError(ServiceCommandError error) {
                                    // If the status query fails, the code falls back to power off.
                                    FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(),"PowerOff");
                                    getPowerControl().powerOff(null);
                                }
                            });
                            break;
                        case R.id.btn_remote_back:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Back");
                            getKeyControl().back(responseListener);
                            break;
                        case R.id.btn_remote_home:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Home");
                            getKeyControl().home(responseListener);
                            break;
                        case R.id.btn_remote_nav_up:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Up");
                            getKeyControl().up(responseListener);
                            break;
                        case R.id.btn_remote_channel_up:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "ChannelUp");
                            getKeyControl().channelUp(responseListener);
                            break;
                        case R.id.btn_remote_ok:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Select");
                            getKeyControl().ok(responseListener);
                            break;
                        case R.id.btn_remote_nav_left:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Left");
                            getKeyControl().left(responseListener);
                            break;
                        case R.id.btn_remote_vol_down:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "VolumeDown");
                            getKeyControl().volumeDown(responseListener);
                            break;
                        case R.id.btn_remote_nav_right:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Right");
                            getKeyControl().right(responseListener);
                            break;
                        case R.id.btn_remote_vol_up:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "VolumeUp");
                            getKeyControl().volumeUp(responseListener);
                            break;
                        case R.id.btn_remote_mute:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "VolumeMute");
                            getKeyControl().volumeMute(responseListener);
                            break;
                        case R.id.btn_remote_nav_down:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Down");
                            getKeyControl().down(responseListener);
                            break;
                        case R.id.btn_remote_channel_down:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "ChannelDown");
                            getKeyControl().channelDown(responseListener);
                            break;
                        case R.id.btn_remote_options:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Info");
                            getKeyControl().info(responseListener);
                            break;
                        case R.id.btn_remote_switch_mode:
                            //Firebase
                            isVolumeModeOn=!isVolumeModeOn;
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(),isVolumeModeOn? "Navigation-Ch/Vol" :"Ch/Vol-Navigation");
                            // view is the root passed to initializeContent and captured by this
                            // listener, so switchMode works on the same layout the buttons came
                            // from.
                            switchMode(view);
                            break;
                        case R.id.btn_remote_play_rewind:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Rev");
                            getMediaControl().rewind(responseListener);
                            break;
                        case R.id.btn_remote_repeat:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "InstantReplay");
                            // Repeat sends instantReplay through key control, so it is gated on
                            // key control, not media control.
                            getKeyControl().instantReplay(responseListener);
                            break;
                        case R.id.btn_remote_play_pause:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Play");
                            getMediaControl().play(responseListener);
                            break;
                        case R.id.btn_remote_play_fast_forward:
                            //Firebase
                            FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Fwd");
                            getMediaControl().fastForward(responseListener);
                            break;
                    }
                }
            }
        };

        // Each id here must exist in fragment_remote_control, or findViewById returns null and
        // this call throws. An id added here also needs a case in the switch above, or its presses
        // do nothing.
        view.findViewById(R.id.btn_remote_power_off).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_back).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_home).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_nav_left).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_nav_up).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_nav_right).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_nav_down).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_ok).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_vol_down).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_vol_up).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_mute).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_switch_mode).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_play_rewind).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_play_pause).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_play_fast_forward).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_repeat).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_options).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_channel_up).setOnClickListener(click);
        view.findViewById(R.id.btn_remote_channel_down).setOnClickListener(click);
    }

    /**
     * Shows one of two button sets. In volume mode, the channel and volume keys become visible,
     * left, right and up become GONE, and down becomes INVISIBLE, so it keeps its layout space.
     * Navigation mode reverses this. The label names the mode a press would switch to: with volume
     * mode on, it reads the navigation string.
     */
    private void switchMode(View view) {
        ((Button) view.findViewById(R.id.btn_remote_switch_mode)).setText(isVolumeModeOn ? R.string.navigation : R.string.ch_vol);

        view.findViewById(R.id.btn_remote_nav_right).setVisibility(isVolumeModeOn ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btn_remote_nav_left).setVisibility(isVolumeModeOn ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btn_remote_vol_down).setVisibility(isVolumeModeOn ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_remote_vol_up).setVisibility(isVolumeModeOn ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_remote_nav_down).setVisibility(isVolumeModeOn ? View.INVISIBLE : View.VISIBLE);
        view.findViewById(R.id.btn_remote_nav_up).setVisibility(isVolumeModeOn ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btn_remote_channel_up).setVisibility(isVolumeModeOn ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_remote_channel_down).setVisibility(isVolumeModeOn ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDiscoveryFinished() {
        LogUtils.LOGD("RemoteControlFragment - onDiscoveryFinished()");
        // Discovery can finish while the fragment is detached, and getActivity() is then null.
        // Unlike onResume, this ignores the preference and shows the menu for every non-premium
        // user.
        if (getActivity() != null) {
            //Store menu is shown only when premium is not purchased
            setMenuVisibility(!((NavigationActivity)getActivity()).isPremiumPurchased());
        }
    }

}
