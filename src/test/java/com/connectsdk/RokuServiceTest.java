package com.connectsdk;

import static com.connectsdk.DiscoveryManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.PowerControl.PowerStatus;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RokuTv;

@RunWith(RobolectricTestRunner.class)
public class RokuServiceTest {
	/**
	 * Device listener callbacks as short strings; a failed connection records its error code, such
	 * as "failed 0".
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
		public void onDeviceReady(ConnectableDevice d) { events.add("ready"); }
		public void onDeviceDisconnected(ConnectableDevice d, Error e) { events.add("disconnected"); }
		public void onPairingRequired(ConnectableDevice d, DeviceService s, DeviceService.PairingType t) { events.add("pairing"); }
		public void onCapabilityUpdated(ConnectableDevice d, List<String> added, List<String> removed) { }
		public void onConnectionFailed(ConnectableDevice d, ServiceCommandError e) { events.add("failed " + e.getCode()); }
	};
	private RokuTv tv;

	@Before
	public void startTv() throws Exception {
		tv = new RokuTv("127.0.0.7", "Bedroom", "12:Netflix", "837:YouTube");
		tv.start();
	}

	@After
	public void stopTv() {
		DiscoveryManager.init(RuntimeEnvironment.getApplication());
		tv.stop();
	}

	/**
	 * Builds a service for one host on port 8060 without discovery, for tests that call it
	 * directly.
	 */
	private static RokuService roku(String host) {
		ServiceDescription description = new ServiceDescription();
		description.setIpAddress(host);
		description.setPort(8060);
		return new RokuService(description, new ServiceConfig("roku"));
	}

	/**
	 * Success and error land in the same reference, so a caller tells them apart by the type that
	 * await returns.
	 */
	private static <T> ResponseListener<T> into(AtomicReference<Object> result) {
		return new ResponseListener<T>() {
			public void onSuccess(T object) { result.set(object); }
			public void onError(ServiceCommandError error) { result.set(error); }
		};
	}

	private static Launcher.AppLaunchListener launched(AtomicReference<Object> result) {
		return new Launcher.AppLaunchListener() {
			public void onSuccess(LaunchSession session) { result.set(session); }
			public void onError(ServiceCommandError error) { result.set(error); }
		};
	}

	/**
	 * Waits up to 5 s for a non-null value and clears it, so the next await cannot see a stale
	 * result; a success reported as null would count as no answer and time out.
	 */
	private static Object await(AtomicReference<Object> result) throws InterruptedException {
		waitFor(() -> result.get() != null, 5000);
		return result.getAndSet(null);
	}

	@Test
	public void aDiscoveredTvConnectsAndGetsKeysTextPowerAndLaunches() throws Exception {
		System.setProperty(SSDPDiscoveryProvider.TARGET_PROPERTY, "127.0.0.7:1900");
		DiscoveryManager.init(RuntimeEnvironment.getApplication());
		DiscoveryManagerTest.Recorder found = new DiscoveryManagerTest.Recorder();
		DiscoveryManager.getInstance().addListener(found);
		DiscoveryManager.getInstance().registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
		DiscoveryManager.getInstance().start();
		waitFor(() -> !found.devices.isEmpty(), 5000);
		ConnectableDevice device = found.devices.get(0);
		device.addListener(deviceListener);
		device.setPairingType(null);
		device.connect();
		waitFor(() -> events.contains("ready"), 5000);
		assertNull(device.getCapability(MouseControl.class));

		AtomicReference<Object> result = new AtomicReference<>();
		device.getCapability(KeyControl.class).up(into(result));
		// A key press answers with an empty string.
		assertEquals("", await(result));
		device.getCapability(MediaControl.class).rewind(null);
		TextInputControl text = device.getCapability(TextInputControl.class);
		// Text goes out one character per entry, so "a b" becomes text:a, text: and text:b.
		text.sendText("a b");
		text.sendDelete();
		text.sendEnter();
		PowerControl power = device.getCapability(PowerControl.class);
		power.powerStatus(into(result));
		assertEquals(PowerStatus.ActivePowerStatus, await(result));
		// The power-off answer is awaited only to clear the reference; the next status read shows
		// its effect.
		power.powerOff(into(result));
		await(result);
		power.powerStatus(into(result));
		assertEquals(PowerStatus.StandByPowerStatus, await(result));

		Launcher launcher = device.getCapability(Launcher.class);
		launcher.getAppList(new Launcher.AppListListener() {
			public void onSuccess(List<AppInfo> list) { result.set(list); }
			public void onError(ServiceCommandError error) { result.set(error); }
		});
		@SuppressWarnings("unchecked")
		List<AppInfo> apps = (List<AppInfo>) await(result);
		assertEquals("YouTube", apps.get(1).getName());
		// The icon URL joins the TV's host, port 8060 and the app id 837.
		assertEquals("http://127.0.0.7:8060/query/icon/837", apps.get(1).getIconURL());
		launcher.launchAppWithInfo(apps.get(1), null, launched(result));
		((LaunchSession) await(result)).close(into(result));
		await(result);
		// The rewind with a null listener still reaches the TV as key:Rev, and power-off arrives
		// as key:PowerOff.
		assertEquals(List.of("key:Up", "key:Rev", "text:a", "text: ", "text:b", "key:Backspace", "key:Enter",
				"key:PowerOff", "launch:837", "key:Home"), tv.received);

		device.disconnect();
		waitFor(() -> events.contains("disconnected"), 2000);
	}

	@Test
	public void anHttpErrorOrAnUnreachableTvReachesOnError() throws Exception {
		AtomicReference<Object> result = new AtomicReference<>();
		// An unknown app id makes the TV answer 404, which arrives as the error code.
		roku("127.0.0.7").launchApp("999", launched(result));
		assertEquals(404, ((ServiceCommandError) await(result)).getCode());

		RokuService gone = roku("127.0.0.9");
		gone.up(into(result));
		assertEquals(0, ((ServiceCommandError) await(result)).getCode());
		ConnectableDevice device = new ConnectableDevice(gone.getServiceDescription());
		device.addService(gone);
		device.addListener(deviceListener);
		device.connect();
		waitFor(() -> events.contains("failed 0"), 5000);
		// A failed connect reports only the failure: no ready, pairing or disconnected event
		// follows.
		assertEquals(List.of("failed 0"), events);
	}

	@Test
	public void eachPowerModeGivesItsPowerStatus() throws Exception {
		RokuService roku = roku("127.0.0.7");
		AtomicReference<Object> result = new AtomicReference<>();
		// The two arrays line up by index: PowerOn is active, DisplayOff and Ready are standby,
		// and Headless is off.
		String[] modes = { "PowerOn", "DisplayOff", "Ready", "Headless" };
		PowerStatus[] statuses = { PowerStatus.ActivePowerStatus, PowerStatus.StandByPowerStatus,
				PowerStatus.StandByPowerStatus, PowerStatus.OffPowerStatus };
		for (int i = 0; i < modes.length; i++) {
			tv.powerMode = modes[i];
			roku.powerStatus(into(result));
			// The mode is the assertion message, naming the case that failed.
			assertEquals(modes[i], statuses[i], await(result));
		}
	}
}
