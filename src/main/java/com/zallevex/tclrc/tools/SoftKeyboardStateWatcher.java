package com.zallevex.tclrc.tools;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the soft keyboard opens and closes, judged on each layout of the
 * watched view from how much of the window the keyboard covers.
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private final View rootView;
    /**
     * The last reported state. Listeners hear only about changes, not about every layout.
     */
    private boolean isSoftKeyboardOpened = false;

    public SoftKeyboardStateWatcher(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int windowHeight = rootView.getRootView().getHeight();
        // What the visible frame leaves below it is the keyboard; a navigation bar is far smaller
        // than a quarter of the window.
        int coveredHeight = windowHeight - visible.bottom;
        // The threshold uses integer division. With a 1920 px window it is 480: an 800 px keyboard
        // counts as open and a 126 px bar does not.
        boolean opened = coveredHeight > windowHeight / 4;
        if (opened == isSoftKeyboardOpened) return;
        isSoftKeyboardOpened = opened;
        // Iterates over a copy, so a listener may add listeners while it is being notified without
        // a ConcurrentModificationException.
        for (SoftKeyboardStateListener listener : new ArrayList<>(listeners)) {
            if (opened) {
                // The height passed on also includes any navigation bar below the keyboard.
                listener.onSoftKeyboardOpened(coveredHeight);
            } else {
                listener.onSoftKeyboardClosed();
            }
        }
    }
}
