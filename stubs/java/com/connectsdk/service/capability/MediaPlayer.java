// Small working replacement for Connect SDK's MediaPlayer, written from this project's callers: not the real library.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

public interface MediaPlayer extends CapabilityMethods {
	interface MediaInfoListener extends ResponseListener<MediaInfo> {
	}

	/**
	 * A launch answers here with a bare LaunchSession, unlike Connect SDK, where this listener
	 * takes a MediaLaunchObject.
	 */
	interface LaunchListener extends ResponseListener<LaunchSession> {
	}

	MediaPlayer getMediaPlayer();

	CapabilityPriorityLevel getMediaPlayerCapabilityLevel();

	void getMediaInfo(MediaInfoListener listener);

	ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener);

	void displayImage(MediaInfo mediaInfo, LaunchListener listener);

	void displayImage(String url, String mimeType, String title, String description, String iconSrc, LaunchListener listener);

	void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

	void playMedia(String url, String mimeType, String title, String description, String iconSrc, boolean shouldLoop, LaunchListener listener);

	void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener);
}
