// Small working replacement for Connect SDK's KeyControl, written from this project's callers: not the real library.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface KeyControl extends CapabilityMethods {
	KeyControl getKeyControl();

	CapabilityPriorityLevel getKeyControlCapabilityLevel();

	void up(ResponseListener<Object> listener);

	void down(ResponseListener<Object> listener);

	void left(ResponseListener<Object> listener);

	void right(ResponseListener<Object> listener);

	void ok(ResponseListener<Object> listener);

	void back(ResponseListener<Object> listener);

	void home(ResponseListener<Object> listener);

	void info(ResponseListener<Object> listener);

	void volumeUp(ResponseListener<Object> listener);

	void volumeDown(ResponseListener<Object> listener);

	void volumeMute(ResponseListener<Object> listener);

	void channelUp(ResponseListener<Object> listener);

	void channelDown(ResponseListener<Object> listener);

	void instantReplay(ResponseListener<Object> listener);

	void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener);

	void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener);
}
