// Small working replacement for Connect SDK's ConnectableDeviceListener, written from this project's callers: not the real library.
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;

/** Calls arrive on the main thread. */
public interface ConnectableDeviceListener {
	void onDeviceReady(ConnectableDevice device);

	void onDeviceDisconnected(ConnectableDevice device, Error error);

	void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType);

	/**
	 * This stub's ConnectableDevice never calls this, unlike Connect SDK's.
	 */
	void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed);

	void onConnectionFailed(ConnectableDevice device, ServiceCommandError error);
}
