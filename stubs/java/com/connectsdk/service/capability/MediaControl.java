// Small working replacement for Connect SDK's MediaControl, written from this project's callers: not the real library.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface MediaControl extends CapabilityMethods {
	interface DurationListener extends ResponseListener<Long> {
	}

	interface PositionListener extends ResponseListener<Long> {
	}

	/**
	 * The play state arrives here as a plain Object, unlike Connect SDK, where this listener takes
	 * a PlayStateStatus value.
	 */
	interface PlayStateListener extends ResponseListener<Object> {
	}

	MediaControl getMediaControl();

	CapabilityPriorityLevel getMediaControlCapabilityLevel();

	void play(ResponseListener<Object> listener);

	void pause(ResponseListener<Object> listener);

	void stop(ResponseListener<Object> listener);

	void rewind(ResponseListener<Object> listener);

	void fastForward(ResponseListener<Object> listener);

	void previous(ResponseListener<Object> listener);

	void next(ResponseListener<Object> listener);

	void seek(long position, ResponseListener<Object> listener);

	void getDuration(DurationListener listener);

	void getPosition(PositionListener listener);

	void getPlayState(PlayStateListener listener);

	ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener);
}
