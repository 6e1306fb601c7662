/*
 * Base fragment that keeps the current device and caches its capability interfaces, so subclasses
 * can send launcher, media, text, key and power commands. setDevice refreshes all five
 * capabilities from the device, or sets them all to null when the device is null. Each getter
 * returns whatever getCapability gave at that time.
 */
package com.zallevex.tclrc;

import android.support.v4.app.Fragment;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TextInputControl;

public class BaseFragment extends Fragment {
    /**
     * Package-private, so same-package code can assign it directly; doing that skips the
     * capability refresh in setDevice.
     */
    ConnectableDevice device;
    private Launcher launcher;
    private MediaControl mediaControl;
    private TextInputControl textInputControl;
    private KeyControl keyControl;
    private PowerControl powerControl;

    public void setDevice(ConnectableDevice device) {
        this.device = device;

        if (device == null) {
            launcher = null;
            mediaControl = null;
            textInputControl = null;
            keyControl = null;
            powerControl = null;
        } else {
            launcher = device.getCapability(Launcher.class);
            mediaControl = device.getCapability(MediaControl.class);
            textInputControl = device.getCapability(TextInputControl.class);
            keyControl = device.getCapability(KeyControl.class);
            powerControl = device.getCapability(PowerControl.class);
        }
    }

    public ConnectableDevice getDevice() {
        return device;
    }

    public Launcher getLauncher() {
        return launcher;
    }

    public MediaControl getMediaControl() {
        return mediaControl;
    }

    public TextInputControl getTextInputControl() {
        return textInputControl;
    }

    public KeyControl getKeyControl() {
        return keyControl;
    }

    public PowerControl getPowerControl() {
        return powerControl;
    }

    /**
     * getActivity() is null while the fragment is detached, so call this only while it is
     * attached.
     */
    public TCLRCApplication getApp() {
        return (TCLRCApplication) getActivity().getApplication();
    }
}
