// Small working replacement for Connect SDK's DiscoveryManager, written from this project's callers: not the real library.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the registered discovery providers and turns each service they find into a service
 * instance on one ConnectableDevice per IP address. Device state changes and listener calls all
 * happen on the main thread.
 */
public class DiscoveryManager implements DiscoveryProviderListener {
	private static DiscoveryManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<DiscoveryProvider> providers = new CopyOnWriteArrayList<DiscoveryProvider>();
	private final Map<String, Class<? extends DeviceService>> serviceClasses = new HashMap<String, Class<? extends DeviceService>>();
	private final Map<String, ConnectableDevice> devices = new HashMap<String, ConnectableDevice>();
	private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<DiscoveryManagerListener>();
	private volatile boolean stopped;

	private DiscoveryManager(Context context) {
		this.context = context;
	}

	/** Makes a fresh manager; a previous one stops its discovery. */
	public static synchronized void init(Context context) {
		if (instance != null) {
			instance.stop();
		}
		instance = new DiscoveryManager(context);
	}

	public static synchronized DiscoveryManager getInstance() {
		if (instance == null) {
			// This throws IllegalStateException, so a catch of Exception also catches it, unlike
			// the library, which throws an Error here.
			throw new IllegalStateException("DiscoveryManager.init(Context) was not called");
		}
		return instance;
	}

	/** Gives the provider (one per provider class) the service class's static discoveryFilter(). */
	public void registerDeviceService(Class<? extends DeviceService> serviceClass, Class<? extends DiscoveryProvider> providerClass) {
		try {
			DiscoveryFilter filter = (DiscoveryFilter) serviceClass.getMethod("discoveryFilter").invoke(null);
			DiscoveryProvider provider = null;
			for (DiscoveryProvider p : providers) {
				if (p.getClass() == providerClass) {
					provider = p;
				}
			}
			if (provider == null) {
				provider = providerClass.getConstructor(Context.class).newInstance(context);
				provider.addListener(this);
				providers.add(provider);
			}
			serviceClasses.put(filter.getServiceId(), serviceClass);
			provider.addDeviceFilter(filter);
		} catch (ReflectiveOperationException e) {
			// A failed lookup throws here, where the library's registerDeviceService prints the
			// stack trace and goes on.
			throw new IllegalArgumentException("cannot register " + serviceClass.getName(), e);
		}
	}

	public List<DiscoveryProvider> getDiscoveryProviders() {
		return providers;
	}

	/** Discovery then runs until stop(), a new init(), or the end of the process. */
	public void start() {
		// With no providers registered this starts nothing, where the library registers its
		// default services first; no Wi-Fi multicast lock is taken either.
		for (DiscoveryProvider provider : providers) {
			provider.start();
		}
	}

	private void stop() {
		stopped = true;
		for (DiscoveryProvider provider : providers) {
			provider.stop();
		}
	}

	/** Also reports the devices already found to the new listener. */
	public void addListener(final DiscoveryManagerListener listener) {
		listeners.add(listener);
		handler.post(() -> {
			for (ConnectableDevice device : new ArrayList<ConnectableDevice>(devices.values())) {
				if (listeners.contains(listener)) {
					listener.onDeviceAdded(this, device);
				}
			}
		});
	}

	public void removeListener(DiscoveryManagerListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onServiceAdded(DiscoveryProvider provider, final ServiceDescription description) {
		handler.post(() -> {
			Class<? extends DeviceService> serviceClass = serviceClasses.get(description.getServiceID());
			if (stopped || serviceClass == null) {
				return;
			}
			DeviceService service;
			try {
				service = serviceClass.getConstructor(ServiceDescription.class, ServiceConfig.class)
						.newInstance(description, new ServiceConfig(description.getUUID()));
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
				return;
			}
			ConnectableDevice device = devices.get(description.getIpAddress());
			boolean added = device == null;
			if (added) {
				device = new ConnectableDevice(description);
				devices.put(description.getIpAddress(), device);
			}
			device.addService(service);
			for (DiscoveryManagerListener listener : listeners) {
				if (added) {
					listener.onDeviceAdded(this, device);
				} else {
					listener.onDeviceUpdated(this, device);
				}
			}
		});
	}

	@Override
	public void onServiceRemoved(DiscoveryProvider provider, final ServiceDescription description) {
		handler.post(() -> {
			ConnectableDevice device = devices.get(description.getIpAddress());
			if (stopped || device == null) {
				return;
			}
			for (DeviceService service : device.getServices()) {
				if (service.getServiceDescription() == description) {
					device.removeService(service);
				}
			}
			if (device.getServices().isEmpty()) {
				devices.remove(description.getIpAddress());
				for (DiscoveryManagerListener listener : listeners) {
					listener.onDeviceRemoved(this, device);
				}
			}
		});
	}

	@Override
	public void onServiceDiscoveryFailed(DiscoveryProvider provider, final ServiceCommandError error) {
		handler.post(() -> {
			for (DiscoveryManagerListener listener : listeners) {
				listener.onDiscoveryFailed(this, error);
			}
		});
	}
}
