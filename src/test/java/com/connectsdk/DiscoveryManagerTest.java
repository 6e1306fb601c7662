/*
 * Runs DiscoveryManager end to end under Robolectric against RokuTv instances started on loopback
 * addresses, with RokuService registered for SSDP. discover starts the TVs, points SSDP at them,
 * starts discovery and blocks in waitFor until one device per host is added. Each test then checks
 * which listener events follow, and stopTvs stops every TV that was started.
 */
package com.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RokuTv;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {
	/**
	 * Holds every TV that discover started, so stopTvs can stop them after each test.
	 */
	private final List<RokuTv> tvs = new CopyOnWriteArrayList<>();

	/** Events a listener got, as "added|removed <friendly name> <ip>". */
	static class Recorder implements DiscoveryManagerListener {
		final List<String> events = new CopyOnWriteArrayList<>();
		final List<ConnectableDevice> devices = new CopyOnWriteArrayList<>();

		public void onDeviceAdded(DiscoveryManager m, ConnectableDevice d) {
			// Checks that additions arrive on the main thread.
			assertTrue(Looper.getMainLooper().isCurrentThread());
			devices.add(d);
			events.add("added " + d.getFriendlyName() + " " + d.getIpAddress());
		}

		public void onDeviceUpdated(DiscoveryManager m, ConnectableDevice d) {
			events.add("updated " + d.getFriendlyName());
		}

		public void onDeviceRemoved(DiscoveryManager m, ConnectableDevice d) {
			events.add("removed " + d.getFriendlyName() + " " + d.getIpAddress());
		}

		public void onDiscoveryFailed(DiscoveryManager m, ServiceCommandError e) {
			events.add("failed");
		}
	}

	/**
	 * Polls every 10 ms until the condition holds or millis pass, idling the main looper on each
	 * round so callbacks posted there run; the final assertTrue fails the test on a timeout.
	 */
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Starts stand-in TVs, points discovery at them and starts it the way BaseActivity does. */
	Recorder discover(String... hosts) throws Exception {
		StringBuilder targets = new StringBuilder();
		for (String host : hosts) {
			RokuTv tv = new RokuTv(host, "TV " + host, "12:Netflix", "837:YouTube");
			tv.start();
			tvs.add(tv);
			targets.append(targets.length() == 0 ? "" : ",").append(host).append(":1900");
		}
		System.setProperty(SSDPDiscoveryProvider.TARGET_PROPERTY, targets.toString());
		DiscoveryManager.init(RuntimeEnvironment.getApplication());
		Recorder early = new Recorder();
		DiscoveryManager.getInstance().addListener(early);
		DiscoveryManager.getInstance().registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
		DiscoveryManager.getInstance().start();
		waitFor(() -> early.devices.size() == hosts.length, 5000);
		return early;
	}

	@After
	public void stopTvs() {
		DiscoveryManager.init(RuntimeEnvironment.getApplication());
		for (RokuTv tv : tvs) {
			tv.stop();
		}
	}

	@Test
	public void discoveryFindsTheTvAndReportsItToALateListener() throws Exception {
		Recorder early = discover("127.0.0.5");
		ConnectableDevice device = early.devices.get(0);
		assertEquals("Roku TV", device.getModelName());
		assertTrue(device.getId().startsWith("uuid:roku:ecp:"));

		Recorder late = new Recorder();
		DiscoveryManager.getInstance().addListener(late);
		// A listener added after discovery still gets an addition for the device already found,
		// while the early listener's single entry shows nothing was reported twice.
		waitFor(() -> !late.events.isEmpty(), 2000);
		assertEquals(List.of("added TV 127.0.0.5 127.0.0.5"), late.events);
		assertEquals(device, late.devices.get(0));
		assertEquals(List.of("added TV 127.0.0.5 127.0.0.5"), early.events);
	}

	@Test
	public void aTvThatStopsAnsweringIsRemovedAndTheOtherStays() throws Exception {
		Recorder listener = discover("127.0.0.5", "127.0.0.6");
		tvs.get(0).stop();
		// Removal of the stopped TV may take up to 8 s to appear.
		waitFor(() -> listener.events.contains("removed TV 127.0.0.5 127.0.0.5"), 8000);
		// Waits a further 1.5 s so any late extra event would be counted; three events means two
		// additions and this one removal, with no update, no failure and no removal of the other
		// TV.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, listener.events.size());
	}
}
