// Small working replacement for Connect SDK's DeviceService, written from this project's callers: not the real library.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.CapabilityMethods.CapabilityPriorityLevel;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/**
 * Base of a TV service (one protocol spoken to one TV). Subclasses connect, send commands and
 * report to the listener (the ConnectableDevice holding the service).
 */
public class DeviceService implements ServiceCommand.ServiceCommandProcessor {
	public enum PairingType {
		NONE, FIRST_SCREEN, PIN_CODE
	}

	public interface DeviceServiceListener {
		void onConnectionSuccess(DeviceService service);

		void onConnectionFailure(DeviceService service, Error error);

		void onDisconnect(DeviceService service, Error error);

		void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);
	}

	protected ServiceDescription serviceDescription;
	protected ServiceConfig serviceConfig;
	protected DeviceServiceListener listener;
	protected PairingType pairingType = PairingType.NONE;

	/** The description goes through setServiceDescription, so a subclass can read it there. */
	public DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
		this.serviceConfig = serviceConfig;
		setServiceDescription(serviceDescription);
	}

	public DeviceService(ServiceConfig serviceConfig) {
		this.serviceConfig = serviceConfig;
	}

	public ServiceDescription getServiceDescription() {
		return serviceDescription;
	}

	public void setServiceDescription(ServiceDescription serviceDescription) {
		this.serviceDescription = serviceDescription;
	}

	public ServiceConfig getServiceConfig() {
		return serviceConfig;
	}

	public void setListener(DeviceServiceListener listener) {
		this.listener = listener;
	}

	public void setPairingType(PairingType pairingType) {
		this.pairingType = pairingType;
	}

	public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
		return CapabilityPriorityLevel.NOT_SUPPORTED;
	}

	public boolean isConnectable() {
		return false;
	}

	public boolean isConnected() {
		return false;
	}

	public void connect() {
	}

	public void disconnect() {
	}

	public void sendPairingKey(String pairingKey) {
	}

	public void cancelPairing() {
	}

	/** Tells the listener, on the main thread, that the service is connected and ready. */
	protected void reportConnected(boolean ready) {
		if (ready) {
			Util.runOnUI(() -> {
				if (listener != null) {
					listener.onConnectionSuccess(DeviceService.this);
				}
			});
		}
	}

	@Override
	public void sendCommand(ServiceCommand<?> command) {
	}

	@Override
	public void unsubscribe(URLServiceSubscription<?> subscription) {
	}

	@Override
	public void unsubscribe(ServiceSubscription<?> subscription) {
	}
}
