package com.connectsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.PowerControl.PowerStatus;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.config.SonyServiceConfig;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SonyTv;

@RunWith(RobolectricTestRunner.class)
public class SonyServiceTest {
	/**
	 * The exact lines the TV records when the up and ok commands reach it; the key test compares
	 * received lines against these verbatim.
	 */
	private static final String UP = "IRCC AAAAAQAAAAEAAAB0Aw==", CONFIRM = "IRCC AAAAAQAAAAEAAABlAw==";
	/**
	 * Shared by the listeners of every service a test builds, so a test clears it before building
	 * a second service whose events it checks.
	 */
	private final List<String> events = new ArrayList<>();
	private SonyTv tv;

	@Before
	public void startTv() throws Exception {
		// "1234" is the PIN this TV accepts: sending "1234" connects, while "4321" fails.
		tv = new SonyTv("1234");
		tv.start();
	}

	@After
	public void stopTv() {
		tv.stop();
	}

	/**
	 * Each service gets a new ServiceDescription holding only the IP. Its listener turns callbacks
	 * into strings: "connected", the error's message, "disconnected", or "pin " plus the pairing
	 * type, e.g. "pin PIN_CODE".
	 */
	private SonyService sony(ServiceConfig config) {
		ServiceDescription description = new ServiceDescription();
		description.setIpAddress("127.0.0.1");
		SonyService service = new SonyService(description, config);
		service.setListener(new DeviceService.DeviceServiceListener() {
			public void onConnectionSuccess(DeviceService s) { events.add("connected"); }
			public void onConnectionFailure(DeviceService s, Error e) { events.add(e.getMessage()); }
			public void onDisconnect(DeviceService s, Error e) { events.add("disconnected"); }
			public void onPairingRequired(DeviceService s, DeviceService.PairingType t, Object d) { events.add("pin " + t); }
		});
		return service;
	}

	/**
	 * Polls for up to 5000 ms, running queued main-looper tasks each round so callbacks posted
	 * there are delivered. The final assertTrue fails the test on timeout. The condition runs once
	 * per round, so a lambda with side effects repeats them.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Success value and error land in the same reference, so a wait for non-null ends on either
	 * outcome and the following assertEquals tells them apart.
	 */
	private static <T> ResponseListener<T> into(AtomicReference<Object> result) {
		return new ResponseListener<T>() {
			public void onSuccess(T object) { result.set(object); }
			public void onError(ServiceCommandError error) { result.set(error); }
		};
	}

	/**
	 * Iterates a copy of the TV's log and removes " " plus Util.uniqueID() wherever it occurs, so
	 * lines compare without this client's id.
	 */
	private List<String> access() {
		List<String> lines = new ArrayList<>();
		for (String line : new ArrayList<>(tv.received)) {
			if (line.startsWith("accessControl")) lines.add(line.replace(" " + Util.uniqueID(), ""));
		}
		return lines;
	}

	@Test
	public void pairsWithThePinOnceThenTheTvKnowsIt() throws Exception {
		SonyService service = sony(new ServiceConfig("sony"));
		service.connect();
		// Without a stored key, the first request is refused and the service asks for a PIN_CODE
		// pairing.
		waitFor(() -> events.contains("pin PIN_CODE"));
		service.sendPairingKey("1234");
		waitFor(() -> events.contains("connected"));
		assertTrue(service.isConnected());
		// The refused request, then the one carrying the PIN.
		assertEquals(Arrays.asList("accessControl 401", "accessControl 200"), access());

		events.clear();
		// A fresh ServiceConfig holds no key, yet this service connects without a PIN; its third
		// accessControl request is accepted outright.
		SonyService again = sony(new ServiceConfig("sony"));
		again.connect();
		waitFor(() -> events.contains("connected"));
		assertFalse(events.contains("pin PIN_CODE"));
		assertEquals("accessControl 200", access().get(2));
	}

	@Test
	public void anEmptyOrWrongPinFails() throws Exception {
		SonyService service = sony(new ServiceConfig("sony"));
		service.connect();
		waitFor(() -> events.contains("pin PIN_CODE"));
		service.sendPairingKey("");
		// The empty PIN fails before any request: the log below holds only the first 401 and the
		// one for "4321".
		waitFor(() -> events.contains(SonyService.SONY_ERROR_CONNECT_EMPTY_PAIRING_PIN));
		assertFalse(service.isConnected());
		service.sendPairingKey("4321");
		waitFor(() -> events.contains(SonyService.SONY_ERROR_CONNECT_DURING_PAIRING));
		assertFalse(service.isConnected());
		assertEquals(Arrays.asList("accessControl 401", "accessControl 401"), access());

		tv.stop();
		// With the TV stopped, connecting reports SONY_ERROR_CONNECT_FAILED instead of a PIN
		// request.
		service.connect();
		waitFor(() -> events.contains(SonyService.SONY_ERROR_CONNECT_FAILED));
		assertFalse(service.isConnected());
	}

	@Test
	public void withAStoredPinListedKeysReachTheTvAndAppsLaunchByName() throws Exception {
		SonyServiceConfig config = new SonyServiceConfig("sony");
		// With the key stored in the config, the very first accessControl request is accepted and
		// no PIN event occurs.
		config.setPairingKey("1234");
		SonyService service = sony(config);
		service.connect();
		waitFor(() -> events.contains("connected"));
		assertEquals(Arrays.asList("accessControl 200"), access());

		// keys are sent once the TV's key table has come; an unlisted key never is
		waitFor(() -> { service.up(null); return tv.received.contains(UP); });
		// HDMI1 is the unlisted key; the loop below proves that no IRCC line other than UP or
		// CONFIRM arrived.
		service.sendKeyCode(KeyCode.HDMI1, null);
		service.ok(null);
		waitFor(() -> tv.received.contains(CONFIRM));
		for (String line : new ArrayList<>(tv.received)) {
			assertTrue(line, !line.startsWith("IRCC") || line.equals(UP) || line.equals(CONFIRM));
		}

		// Retried until the TV logs a launch of APPS[1][0], the id the service resolves for
		// Netflix from the TV's app list.
		waitFor(() -> { service.launchNetflix(null, null); return tv.received.contains("launch " + SonyTv.APPS[1][0]); });
	}

	@Test
	public void powerStatusFollowsTheTv() throws Exception {
		// Never connected: powerStatus is queried directly.
		SonyService service = sony(new ServiceConfig("sony"));
		String[] statuses = {"active", "standby", "off"};
		PowerStatus[] expected = {PowerStatus.ActivePowerStatus, PowerStatus.StandByPowerStatus, PowerStatus.OffPowerStatus};
		for (int i = 0; i < statuses.length; i++) {
			tv.powerStatus = statuses[i];
			// A new reference per round, so the previous round's status cannot end this round's
			// wait.
			AtomicReference<Object> result = new AtomicReference<>();
			service.powerStatus(into(result));
			waitFor(() -> result.get() != null);
			assertEquals(expected[i], result.get());
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void listsTheTvAppsAndLaunchesOne() throws Exception {
		SonyService service = sony(new ServiceConfig("sony"));
		AtomicReference<Object> result = new AtomicReference<>();
		service.getAppList(new Launcher.AppListListener() {
			public void onSuccess(List<AppInfo> apps) { result.set(apps); }
			public void onError(ServiceCommandError error) { result.set(error); }
		});
		waitFor(() -> result.get() != null);
		List<AppInfo> apps = (List<AppInfo>) result.get();
		assertEquals(SonyTv.APPS.length, apps.size());
		// Entry 2 must keep the TV's order, id and name.
		assertEquals(SonyTv.APPS[2][0], apps.get(2).getId());
		assertEquals("Play Store", apps.get(2).getName());

		AtomicReference<Object> launched = new AtomicReference<>();
		service.launchAppWithInfo(apps.get(2), new Launcher.AppLaunchListener() {
			public void onSuccess(LaunchSession session) { launched.set(session); }
			public void onError(ServiceCommandError error) { launched.set(error); }
		});
		// Waits specifically for a LaunchSession, so an error ends only by timeout.
		waitFor(() -> launched.get() instanceof LaunchSession);
		assertTrue(tv.received.contains("launch " + SonyTv.APPS[2][0]));
	}
}
