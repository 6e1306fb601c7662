// Small working replacement for Connect SDK's ResponseListener, written from this project's callers: not the real library.
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

/** Answer to one command: onSuccess with its result, or onError. */
public interface ResponseListener<T> {
	void onSuccess(T object);

	void onError(ServiceCommandError error);
}
