/*
 * Wires three buttons of the feedback layout to one click listener that logs an analytics event
 * and then starts an intent. The intent opens this package's store page, the social page with a
 * web fallback, or a mail draft. Every launch goes through open, which turns a missing handler
 * into a logged false instead of a crash.
 */
package com.zallevex.tclrc.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallevex.tclrc.BaseActivity;
import com.zallevex.tclrc.Constants;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.tools.FirebaseEventsHelper;
import com.zallevex.tclrc.tools.LogUtils;

/**
 * Lets the user rate the app in the store, like its page and mail feedback.
 */
public class FeedbackFragment extends Fragment {

    public static Fragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One listener serves all three buttons and tells them apart by view id.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the hosting activity to be a BaseActivity, which supplies the
                // analytics instance.
                BaseActivity activity = (BaseActivity) getActivity();
                switch (v.getId()) {
                    case R.id.rate_btn:
                        // The event is sent before the intent starts, so it is counted even when
                        // nothing can open the page.
                        FirebaseEventsHelper.sendPressRateButtonEvent(activity.getmFirebaseAnalytics());
                        open(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PLAY_STORE_URL + activity.getPackageName())));
                        break;
                    case R.id.like_btn:
                        FirebaseEventsHelper.sendPressLikeButtonEvent(activity.getmFirebaseAnalytics());
                        // The page opens in the Facebook app when one handles the deep link,
                        // otherwise in the browser.
                        if (!open(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.FACEBOOK_DEEP_LINK)))) {
                            // When this link has no handler either, open only logs, and the tap
                            // does nothing visible.
                            open(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.FACEBOOK_URL)));
                        }
                        break;
                    case R.id.send_feedback_btn:
                        FirebaseEventsHelper.sendPressSendFeedbackButtonEvent(activity.getmFirebaseAnalytics());
                        // ACTION_SENDTO with a bare mailto: URI offers only mail apps; the
                        // recipients and subject come from the extras.
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                        mail.putExtra(Intent.EXTRA_EMAIL, Constants.FEEDBACK_EMAILS);
                        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.feedback_subject));
                        open(mail);
                        break;
                }
            }
        };
        view.findViewById(R.id.rate_btn).setOnClickListener(click);
        view.findViewById(R.id.like_btn).setOnClickListener(click);
        view.findViewById(R.id.send_feedback_btn).setOnClickListener(click);
    }

    /**
     * Returns true once startActivity accepts the intent and false only on
     * ActivityNotFoundException; the like button relies on this to choose its fallback.
     */
    private boolean open(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtils.LOGD("FeedbackFragment, nothing handles " + intent.getData());
            return false;
        }
    }
}
