/*
 * Settings screen with three buttons sharing one listener. The feedback and store buttons log an
 * analytics event, then replace the content container with the matching fragment and add the
 * change to the back stack. The disconnect button clears the stored recent device and disconnects
 * the current one.
 */
package com.zallevex.tclrc.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallevex.tclrc.BaseActivity;
import com.zallevex.tclrc.BaseFragment;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.tools.FirebaseEventsHelper;

/**
 * Fragment containing apps settings.
 */

public class SettingsFragment extends BaseFragment {


    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeContent(view);
    }

    private void initializeContent(View view) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null for the disconnect button, so no fragment transaction runs.
                Fragment fragment = null;
                switch (v.getId()) {
                    case R.id.feedback_btn:
                        FirebaseEventsHelper.sendFeedbackScreenEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics());
                        fragment = FeedbackFragment.newInstance();
                        break;
                    case R.id.store_btn:
                        FirebaseEventsHelper.sendStoreScreenEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics());
                        fragment = StoreFragment.newInstance();
                        break;
                    case R.id.disconnect_btn:
                        // With no connected device, nothing happens, and the stored recent device
                        // is left in place.
                        if (getDevice() != null) {
                            getApp().clearRecentDeviceSharedPreference();
                            getDevice().disconnect();
                        }
                        break;
                }
                if (fragment != null) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // A freshly created fragment has no tag yet, so getTag() is null here. Both
                    // the back-stack entry and the replace therefore use a null name.
                    ft.addToBackStack(fragment.getTag());
                    ft.replace(R.id.content, fragment, fragment.getTag());
                    ft.commit();
                }
            }
        };
        view.findViewById(R.id.disconnect_btn).setOnClickListener(click);
        view.findViewById(R.id.feedback_btn).setOnClickListener(click);
        view.findViewById(R.id.store_btn).setOnClickListener(click);

    }

}
