// Small working replacement for Connect SDK's PowerControl, written from this project's callers: not the real library.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface PowerControl extends CapabilityMethods {
	enum PowerStatus {
		ActivePowerStatus, StandByPowerStatus, OffPowerStatus
	}

	PowerControl getPowerControl();

	CapabilityPriorityLevel getPowerControlCapabilityLevel();

	void powerOff(ResponseListener<Object> listener);

	void powerOn(ResponseListener<Object> listener);

	void powerStatus(ResponseListener<PowerStatus> listener);
}
