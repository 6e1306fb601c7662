// Small working replacement for Connect SDK's LaunchSession, written from this project's callers: not the real library.
package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.listeners.ResponseListener;

/** An app launched on a TV; close() asks the launcher that started it to close it. */
public class LaunchSession {
	private final Launcher launcher;

	public LaunchSession(Launcher launcher) {
		this.launcher = launcher;
	}

	public void close(ResponseListener<Object> listener) {
		launcher.closeApp(this, listener);
	}
}
