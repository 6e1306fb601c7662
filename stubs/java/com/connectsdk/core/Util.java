// Small working replacement for Connect SDK's Util, written from this project's callers: not the real library.
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
	public static final String T = "Connect SDK";

	private static final ExecutorService background = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "connectsdk-background");
		t.setDaemon(true);
		return t;
	});
	private static final String ID = UUID.randomUUID().toString();

	private Util() {
	}

	/** Always posts to the main thread, so the runnable runs after the caller returns. */
	public static void runOnUI(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void runInBackground(Runnable runnable) {
		background.execute(runnable);
	}

	public static <T> void postSuccess(final ResponseListener<T> listener, final T object) {
		if (listener != null) {
			runOnUI(() -> listener.onSuccess(object));
		}
	}

	public static void postError(final ResponseListener<?> listener, final ServiceCommandError error) {
		if (listener != null) {
			runOnUI(() -> listener.onError(error));
		}
	}

	/** This client's id towards TVs, one per process. */
	public static String uniqueID() {
		return ID;
	}
}
