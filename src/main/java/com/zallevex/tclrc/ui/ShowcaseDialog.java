/*
 * Two-step tutorial dialog with no title bar. Tapping the first scene hides it and slides the
 * second scene up from halfway down the parent. A description inside the second scene is shown
 * once the slide ends. Tapping the second scene dismisses the dialog.
 */
package com.zallevex.tclrc.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.zallevex.tclrc.R;

public class ShowcaseDialog extends DialogFragment {
    /**
     * Both views are assigned in initializeContent during onCreateView. showScene2 and the click
     * handler depend on them already being set.
     */
    View showcaseTouchpad;
    View showcaseKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.dialog_showcase, container, false);
        initializeContent(returnView);
        return returnView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature must be called before the dialog gets its content. It works here
        // because onCreateDialog runs before DialogFragment attaches the inflated view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void initializeContent(View returnView) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.showcase1:
                        showScene2();
                        break;
                    case R.id.showcase2:
                        dismiss();
                        break;
                }
            }
        };
        showcaseTouchpad = returnView.findViewById(R.id.showcase1);
        showcaseKeyboard = returnView.findViewById(R.id.showcase2);
        showcaseTouchpad.setOnClickListener(clickListener);
        showcaseKeyboard.setOnClickListener(clickListener);
    }

    private void showScene2() {
        showcaseKeyboard.setVisibility(View.VISIBLE);
        showcaseTouchpad.setVisibility(View.GONE);
        // Offsets are fractions of the parent's size. x stays at 0, while y starts at 0.5, half
        // the parent's height lower, and ends at 0.
        TranslateAnimation anim=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.5f,Animation.RELATIVE_TO_PARENT,0.0f);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The description is made visible only after the 800 ms accelerating slide
                // finishes.
                showcaseKeyboard.findViewById(R.id.txtShowcaseKeyboardDescription).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setDuration(800);
        anim.setInterpolator(new AccelerateInterpolator(1.0f));
        showcaseKeyboard.startAnimation(anim);
    }
}
