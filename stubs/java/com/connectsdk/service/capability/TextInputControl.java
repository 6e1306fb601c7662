// Small working replacement for Connect SDK's TextInputControl, written from this project's callers: not the real library.
package com.connectsdk.service.capability;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface TextInputControl extends CapabilityMethods {
	interface TextInputStatusListener extends ResponseListener<TextInputStatusInfo> {
	}

	TextInputControl getTextInputControl();

	CapabilityPriorityLevel getTextInputControlCapabilityLevel();

	ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener);

	void sendText(String input);

	void sendEnter();

	void sendDelete();
}
