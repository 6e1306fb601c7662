// Small working replacement for Connect SDK's ConnectableDevice, written from this project's callers: not the real library.
package com.connectsdk.device;

import com.connectsdk.core.Util;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.CapabilityMethods.CapabilityPriorityLevel;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One TV (one IP address) with the services discovery found on it. Its id is the TV's unique
 * device name from discovery. Events of its services reach its listeners on the main thread.
 */
public class ConnectableDevice implements DeviceService.DeviceServiceListener {
	private final String id;
	private final String ipAddress;
	private final String friendlyName;
	private final String modelName;
	private final List<DeviceService> services = new CopyOnWriteArrayList<DeviceService>();
	private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<ConnectableDeviceListener>();

	public ConnectableDevice(ServiceDescription description) {
		id = description.getUUID();
		ipAddress = description.getIpAddress();
		friendlyName = description.getFriendlyName();
		modelName = description.getModelName();
	}

	public String getId() {
		return id;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getModelName() {
		return modelName;
	}

	public void addListener(ConnectableDeviceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ConnectableDeviceListener listener) {
		listeners.remove(listener);
	}

	public List<DeviceService> getServices() {
		return services;
	}

	/**
	 * Unlike the library's addService and removeService, neither method here calls
	 * onCapabilityUpdated, so listeners hear of no added or removed capabilities.
	 */
	public void addService(DeviceService service) {
		service.setListener(this);
		services.add(service);
	}

	public void removeService(DeviceService service) {
		service.setListener(null);
		services.remove(service);
	}

	public void setPairingType(DeviceService.PairingType pairingType) {
		for (DeviceService service : services) {
			service.setPairingType(pairingType);
		}
	}

	/** Connects every service not yet connected; onDeviceReady follows once all are. */
	public void connect() {
		for (DeviceService service : services) {
			if (!service.isConnected()) {
				service.connect();
			}
		}
		if (isReady()) {
			notifyListeners(l -> l.onDeviceReady(this));
		}
	}

	/** Disconnects every service and tells the listeners once. */
	public void disconnect() {
		for (DeviceService service : services) {
			service.setListener(null);
			service.disconnect();
			service.setListener(this);
		}
		notifyListeners(l -> l.onDeviceDisconnected(this, null));
	}

	/** The service with the best priority level for the capability, or null when none has it. */
	public <T extends CapabilityMethods> T getCapability(Class<T> capability) {
		DeviceService best = null;
		CapabilityPriorityLevel bestLevel = CapabilityPriorityLevel.NOT_SUPPORTED;
		for (DeviceService service : services) {
			if (capability.isInstance(service)) {
				CapabilityPriorityLevel level = service.getPriorityLevel(capability);
				if (level != null && level.compareTo(bestLevel) > 0) {
					best = service;
					bestLevel = level;
				}
			}
		}
		return best == null ? null : capability.cast(best);
	}

	private boolean isReady() {
		for (DeviceService service : services) {
			if (!service.isConnected()) {
				return false;
			}
		}
		return !services.isEmpty();
	}

	private void notifyListeners(final Consumer<ConnectableDeviceListener> call) {
		Util.runOnUI(() -> {
			for (ConnectableDeviceListener listener : listeners) {
				call.accept(listener);
			}
		});
	}

	@Override
	public void onConnectionSuccess(DeviceService service) {
		if (isReady()) {
			notifyListeners(l -> l.onDeviceReady(this));
		}
	}

	@Override
	public void onConnectionFailure(DeviceService service, Error error) {
		final ServiceCommandError commandError = error instanceof ServiceCommandError ? (ServiceCommandError) error
				: new ServiceCommandError(0, error == null ? null : error.getMessage(), error);
		notifyListeners(l -> l.onConnectionFailed(this, commandError));
	}

	@Override
	public void onDisconnect(DeviceService service, Error error) {
		notifyListeners(l -> l.onDeviceDisconnected(this, error));
	}

	@Override
	public void onPairingRequired(DeviceService service, DeviceService.PairingType pairingType, Object pairingData) {
		notifyListeners(l -> l.onPairingRequired(this, service, pairingType));
	}
}
