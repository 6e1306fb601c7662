/*
 * Turns touches, buttons and typing into remote commands for a connected TV. A gesture detector on
 * the touch area maps a single tap to OK and a fling to one of four arrow keys, picked by the
 * angle that getSlope computes. The back, home, instant replay and info buttons each log an
 * analytics event and then send their key. A hidden edit field, revealed by the keyboard button,
 * mirrors typing to the TV: it compares the new text with lastString and sends deletes plus the
 * changed tail. Closing the soft keyboard hides and clears that field.
 */
package com.zallevex.tclrc.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.zallevex.tclrc.BaseActivity;
import com.zallevex.tclrc.BaseFragment;
import com.zallevex.tclrc.Constants;
import com.zallevex.tclrc.R;
import com.zallevex.tclrc.tools.FirebaseEventsHelper;
import com.zallevex.tclrc.tools.LogUtils;
import com.zallevex.tclrc.tools.SoftKeyboardStateWatcher;

/**
 * Interaction fragment is for interacting with the TV
 */
public class InteractionFragment extends BaseFragment implements FragmentDataCommunicator, GestureDetector.OnGestureListener {

    /**
     * Text of the field after the last change, with zero-width spaces removed. onTextChanged runs
     * before afterTextChanged, so while it diffs, this still holds the previous text, which the TV
     * is taken to already have.
     */
    String lastString = "";
    String newString = "";
    private EditText editText;
    private GestureDetectorCompat gestureDetectorCompat;

    public static Fragment newInstance() {
        return new InteractionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store menu is enabled only while the "store_button_required" preference is true, and
        // it counts as true when the preference is unset.
        setHasOptionsMenu(getApp().getSharedPreferenceBoolean("store_button_required", true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_interaction, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeContent(view);
        initShowcase();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard and the store item when the fragment leaves the foreground; onResume
        // decides the visibility again.
        hideSoftKeyboard();
        setMenuVisibility(false);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        super.onResume();
        // Premium users never see the store item. Others see it only when the activity is not in
        // discovery mode and onCreate enabled the menu.
        if(((NavigationActivity)getActivity()).isPremiumPurchased())
            setMenuVisibility(false);
        else
            setMenuVisibility(!((NavigationActivity) getActivity()).isDiscoveringMode() && hasOptionsMenu());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.interaction_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shouldCallSuper;
        switch (item.getItemId()) {
            case R.id.action_store:
                ((NavigationActivity)getActivity()).openStoreFragment();
                // Returning true marks the store item as handled; any other id falls through to
                // the default handling.
                shouldCallSuper = true;
                break;
            default:
                shouldCallSuper = super.onOptionsItemSelected(item);
                break;
        }

        return shouldCallSuper;
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }





    private void initShowcase(){
        // The flag is written before the dialog is added, so later view creations skip the
        // showcase even if it is never dismissed.
        if (!getApp().getSharedPreferenceBoolean(Constants.SKIP_SHOWCASE, false)) {
            getApp().setSharedPreferenceBoolean(Constants.SKIP_SHOWCASE, true);
            ShowcaseDialog newFragment = new ShowcaseDialog();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Adding it over android.R.id.content with a back stack entry lets Back remove the
            // dialog.
            transaction.add(android.R.id.content, newFragment).addToBackStack(null).commit();
        }
    }

    private void initializeContent(View view) {
        gestureDetectorCompat = new GestureDetectorCompat(getContext(), this);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_interaction_back:
                        FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Back");
                        getKeyControl().back(responseListener);
                        break;
                    case R.id.btn_interaction_home:
                        FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Home");
                        getKeyControl().home(responseListener);
                        break;
                    case R.id.btn_interaction_keyboard:
                        FirebaseEventsHelper.sendKeyboardShowEvent(((BaseActivity)getActivity()).getmFirebaseAnalytics());
                        // The field must be visible and focused first, because showSoftInput is
                        // given the activity's current focus view.
                        editText.setVisibility(View.VISIBLE);
                        editText.requestFocus();
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(getActivity().getCurrentFocus(), InputMethodManager.SHOW_FORCED);
                        break;
                    case R.id.btn_interaction_repeat:
                        FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "InstantReplay");
                        getKeyControl().instantReplay(responseListener);
                        break;
                    case R.id.btn_interaction_options:
                        FirebaseEventsHelper.sendRemoteSignalSendEvent(((BaseActivity) getActivity()).getmFirebaseAnalytics(), "Info");
                        getKeyControl().info(responseListener);
                        break;
                }
            }
        };

        View.OnTouchListener touch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetectorCompat.onTouchEvent(event);
                // Returning true consumes every event, so the detector receives the whole stream
                // from down to up; without it, onSingleTapUp and onFling would not see a complete
                // gesture.
                return true;
            }
        };

        view.findViewById(R.id.touch_area).setOnTouchListener(touch);

        view.findViewById(R.id.btn_interaction_back).setOnClickListener(click);
        view.findViewById(R.id.btn_interaction_home).setOnClickListener(click);
        view.findViewById(R.id.btn_interaction_repeat).setOnClickListener(click);
        view.findViewById(R.id.btn_interaction_options).setOnClickListener(click);
        view.findViewById(R.id.btn_interaction_keyboard).setOnClickListener(click);

        editText = view.findViewById(R.id.editField);

        SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(view.findViewById(R.id.main_layout));
        softKeyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {

            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                LogUtils.LOGD("InteractionFragment, onSoftKeyboardOpened");
            }

            @Override
            public void onSoftKeyboardClosed() {
                LogUtils.LOGD("InteractionFragment, onSoftKeyboardClosed");
                // Hiding the field on keyboard close also clears it, so the next keyboard session
                // starts from empty text.
                hideEditField();
            }
        });

        // The edit field starts hidden and appears only through the keyboard button.
        hideEditField();


        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable str) {
                                // Zero-width spaces are stripped here and in onTextChanged, so
                                // both strings compare on the same characters.
                                lastString = str.toString().replace("\u200B", "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing is sent when no text-input control exists or the field is hidden, so
                // clearing a hidden field sends no deletes.
                if (getTextInputControl() != null && editText.getVisibility() == View.VISIBLE) {
                    // An emptied field sends one delete for each character in lastString; for
                    // "abc" that is three deletes.
                    if (s.length() == 0) {
                        for (int i = 0; i < lastString.length(); i ++) {
                            getTextInputControl().sendDelete();
                        }
                    } else {
                        newString = s.toString().replace("\u200B", "");

                        // More than one character was added at once. Example: lastString "ab",
                        // newString "abxyz": the common prefix is 2, no deletes are sent, then
                        // "x", "y" and "z" go one at a time.
                        if (newString.length() - lastString.length() > 1) {
                            int length = newString.length();
                            int matchingCharacterLength = getMatchingCharacterLength(lastString, newString);

                            for (int i = matchingCharacterLength; i < lastString.length(); i ++) {
                                getTextInputControl().sendDelete();
                            }
                            for (int i = matchingCharacterLength; i < length; i ++) {
                                getTextInputControl().sendText(newString.substring(i, i + 1));
                                LogUtils.LOGD("InteractionFragment, Sending: " + newString.substring(i, i + 1));
                                try {
                                    // Each character waits 100 ms before the next one. This runs
                                    // on the thread that delivers text changes, so a
                                    // five-character insert holds it for about half a second.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Single-character or shrinking edits. Examples: "cat"→"car" has
                            // prefix 2, sends one delete and then "r"; "cats"→"cat" has prefix 3,
                            // sends one delete and nothing else.
                            int matchingCharacterLength = getMatchingCharacterLength(lastString, newString);

                            // With no common prefix, an empty sendText goes first. For example,
                            // "cat"→"bat" sends "", then three deletes, then "bat".
                            if (matchingCharacterLength == 0) {
                                getTextInputControl().sendText("");
                            }
                            if (matchingCharacterLength < lastString.length()) {
                                for (int i = 0; i < (lastString.length() - matchingCharacterLength); i ++) {
                                    getTextInputControl().sendDelete();
                                }
                            }

                            if (matchingCharacterLength < newString.length())
                                getTextInputControl().sendText(newString.substring(matchingCharacterLength));
                        }
                    }
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter is forwarded to the TV. Returning false still lets the editor run its own
                // action handling.
                if (getTextInputControl() != null)
                    getTextInputControl().sendEnter();

                return false;
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Deleting in an empty field changes no text, so the TextWatcher never fires; this
                // sends the delete straight to the TV. It only acts on key down, so one press
                // sends one delete.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && editText.length() == 0 && getTextInputControl() != null) {
                    getTextInputControl().sendDelete();
                }

                return false;
            }
        });
    }

    void clearLocalText() {
        editText.setText("");
    }

    /**
     * Returns the length of the common prefix. "hello" and "help" give 3. When one string starts
     * with the other, the result is the shorter length, and an empty string gives 0.
     */
    int getMatchingCharacterLength(String oldText, String newText) {
        char[] oldChars = oldText.toCharArray();
        char[] newChars = newText.toCharArray();

        int i = 0;
        int length = Math.min(oldChars.length, newChars.length);

        while (i < length) {
            if (oldChars[i] != newChars[i])
                return i;

            i ++;
        }

        return i;
    }

    /**
     * Setting GONE before clearing makes onTextChanged skip sending deletes, while
     * afterTextChanged still resets lastString to "".
     */
    private void hideEditField() {
        editText.setVisibility(View.GONE);
        clearLocalText();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The return value has no effect, because the touch listener returns true for every event
        // anyway.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        LogUtils.LOGD("InteractionFragment, onSingleTapUp");
        // A tap sends OK only when a key control is available, and the tap is never reported as
        // consumed.
        if (getKeyControl() != null)
            getKeyControl().ok(responseListener);
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        LogUtils.LOGD("InteractionFragment, onFling");
        if (getKeyControl() == null)
            return false;

        // The direction depends only on the start and end points of the fling; the velocities are
        // ignored.
        switch(getSlope(e1.getX(), e1.getY(), e2.getX(), e2.getY())) {
            case LEFT:
                LogUtils.LOGD("InteractionFragment, Right to Left swipe performed");
                getKeyControl().left(responseListener);
                result = true;
                break;
            case RIGHT:
                LogUtils.LOGD("InteractionFragment, Left to Right swipe performed");
                getKeyControl().right(responseListener);
                result = true;
                break;
            case DOWN:
                LogUtils.LOGD("InteractionFragment, Up to Down swipe performed");
                getKeyControl().down(responseListener);
                result = true;
                break;
            case UP:
                LogUtils.LOGD("InteractionFragment, Down to Up swipe performed");
                getKeyControl().up(responseListener);
                result = true;
                break;
        }
        return result;
    }

    private Direction getSlope(float x1, float y1, float x2, float y2) {
        // y1 - y2 flips the screen's downward y axis, so positive angles point up, and atan2
        // returns -180..180. From (0,100) to (0,0): atan2(100,0) gives 90, which is UP. From
        // (100,0) to (0,0): 180, which is LEFT. Exactly 135 gives UP, because that check comes
        // first. Exactly -45 or -180 matches no range and gives UNKNOWN, so onFling sends nothing
        // and returns false.
        double angle = Math.toDegrees(Math.atan2(y1 - y2, x2 - x1));

        if(angle > 45 && angle <= 135)
            return Direction.UP;
        if (angle >= 135 && angle <= 180 || angle < -135 && angle > -180)
            return Direction.LEFT;
        if (angle < -45 && angle >= -135)
            return Direction.DOWN;
        if (angle > -45 && angle <= 45)
            return Direction.RIGHT;
        
        return Direction.UNKNOWN;
    }

    @Override
    public void onDiscoveryFinished() {
        LogUtils.LOGD("InteractionFragment - onDiscoveryFinished()");
        // The activity can be gone when discovery ends. When it is present, the store item is
        // shown to non-premium users without checking discovery mode.
        if(getActivity()!=null)
            setMenuVisibility(!((NavigationActivity)getActivity()).isPremiumPurchased());
    }

    private enum Direction{
        UP,DOWN,LEFT,RIGHT,UNKNOWN
    }

    /**
     * All remote commands share this listener, which only logs the result or the error.
     */
    ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {
            if (object != null)
                LogUtils.LOGD("InteractionFragment, Success: " + object.toString());
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (error != null)
                LogUtils.LOGD("InteractionFragment, Error: " + error.getLocalizedMessage());
        }
    };
}
