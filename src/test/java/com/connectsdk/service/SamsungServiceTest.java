package com.connectsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.SamsungServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.samsung.SamsungBuilderSocketClient;
import com.connectsdk.service.samsung.SamsungSocketClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SamsungLegacyTv;
import standin.SamsungPairingTv;
import standin.SamsungTizenTv;
import standin.SamsungTvServer;

/** SamsungService as a caller uses it, against the stand-in Samsung TVs on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SamsungServiceTest {
	/**
	 * Synchronized because the listener may be called from a transport's thread while the test
	 * thread reads the list.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private SamsungTvServer tv;
	private SamsungService service;

	/**
	 * Both fields may be null: seriesFromModelNameChoosesPortPairingAndTransport never sets
	 * service and starts no TV.
	 */
	@After
	public void tearDown() {
		if (service != null) {
			service.disconnect();
		}
		if (tv != null) {
			tv.stop();
		}
	}

	/**
	 * The failure string carries the error message, which tests compare with SamsungService's
	 * error constants.
	 */
	private SamsungService service(String modelName) {
		ServiceDescription description = new ServiceDescription();
		description.setIpAddress("127.0.0.1");
		description.setModelName(modelName);
		SamsungService samsung = new SamsungService(description, new ServiceConfig("samsung-tv"));
		samsung.setListener(new DeviceService.DeviceServiceListener() {
			public void onConnectionSuccess(DeviceService s) { events.add("connected"); }
			public void onConnectionFailure(DeviceService s, Error e) { events.add("failed " + e.getMessage()); }
			public void onDisconnect(DeviceService s, Error e) { events.add("disconnected"); }
			public void onPairingRequired(DeviceService s, DeviceService.PairingType t, Object o) { events.add("pairing " + t); }
		});
		return samsung;
	}

	private <T extends SamsungTvServer> T start(T standin) throws Exception {
		tv = standin;
		standin.start();
		return standin;
	}

	/**
	 * Stores the service in the field first, so tearDown disconnects it even when connecting times
	 * out.
	 */
	private SamsungService connected(String modelName) {
		service = service(modelName);
		service.connect();
		await(() -> events.contains("connected"));
		return service;
	}

	private void await(BooleanSupplier condition) {
		await(condition, 5000);
	}

	/**
	 * Polls every 10 ms; the deadline is checked only while the condition is still false, so a
	 * condition that holds at the last moment passes.
	 */
	private void await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("timed out; service saw " + events + ", TV got " + tv.received);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void awaitTv(String line) {
		await(() -> tv.received.contains(line));
	}

	@Test
	public void legacyTvConnectsAndTakesKeys() throws Exception {
		start(new SamsungLegacyTv());
		connected("UE40F6400").up(null);
		awaitTv("key KEY_UP");
		// The legacy TV's first line is the auth message; later legacy tests skip it with a
		// subList starting at 1.
		assertTrue(tv.received.get(0).startsWith("auth "));
		assertTrue(service.isConnected());
	}

	@Test
	public void tizenTvConnectsAndTakesKeys() throws Exception {
		start(new SamsungTizenTv());
		connected("UE55KU6000").home(null);
		awaitTv("Click KEY_HOME");
		// The Tizen transport's first act is opening the remote-control channel.
		assertEquals("open /api/v2/channels/samsung.remote.control?name=cmVtb3RpZQ==", tv.received.get(0));
	}

	@Test
	public void tizenHeartbeatClosesASilentChannelAndConnectOpensItAgain() throws Exception {
		start(new SamsungTizenTv());
		connected("UE55KU6000");
		// the TV pings once: the heartbeat answers it after 5 s, and closes the channel 5 s later
		await(() -> events.contains("disconnected"), 12000);
		// Exactly two pings are in the TV's lines by the time the disconnect is seen.
		assertEquals(2, Collections.frequency(tv.received, "ms.channel.emit channel.ping"));
		events.clear();
		// The same service object reconnects after the heartbeat closed the channel.
		service.connect();
		await(() -> events.contains("connected"));
		assertTrue(service.isConnected());
	}

	@Test
	public void pairingTvPairsWithPinThenTakesKeys() throws Exception {
		SamsungPairingTv pairingTv = start(new SamsungPairingTv());
		service = service("UE48H6400");
		service.connect();
		// An H-series model needs PIN pairing, reported as PIN_CODE before any key can go out.
		await(() -> events.contains("pairing PIN_CODE"));
		service.sendPairingKey(pairingTv.pin);
		await(() -> events.contains("connected"));
		service.volumeUp(null);
		// containsAll ignores order, so only the first three lines are checked in sequence below.
		await(() -> tv.received.containsAll(Arrays.asList("pin page closed", "open /socket.io/1/websocket",
				"registerPush RemoteControl", "Click KEY_VOLUP")));
		assertEquals(Arrays.asList("pin shown 4711", "step 1", "step 2"), tv.received.subList(0, 3));
		SamsungServiceConfig config = (SamsungServiceConfig) service.getServiceConfig();
		// Pairing leaves the session id 7 and the PIN in the SamsungServiceConfig.
		assertEquals("7", config.getSessionID());
		assertEquals(pairingTv.pin, config.getPairingKey());
	}

	@Test
	public void textInputReachesTv() throws Exception {
		start(new SamsungLegacyTv());
		connected("UE40F6400").sendText("hi there");
		service.sendEnter();
		awaitTv("enter");
		// subList(1, 3) skips the auth line at index 0.
		assertEquals(Arrays.asList("text hi there", "enter"), tv.received.subList(1, 3));
	}

	@Test
	public void mouseMovesAndClicks() throws Exception {
		start(new SamsungLegacyTv());
		connected("UE40F6400").move(3.9, -2.9);
		service.click();
		awaitTv("key KEY_ENTER");
		// Fractions are dropped toward zero, so 3.9 arrives as 3 and -2.9 as -2; click sends
		// KEY_ENTER.
		assertEquals(Arrays.asList("move 3,-2", "key KEY_ENTER"), tv.received.subList(1, 3));
	}

	@Test
	public void keyboardStatusReachesSubscribedListener() throws Exception {
		SamsungTizenTv tizenTv = start(new SamsungTizenTv());
		connected("UE55KU6000");
		final List<TextInputStatusInfo> infos = new ArrayList<>();
		service.subscribeTextInputStatus(new TextInputControl.TextInputStatusListener() {
			public void onSuccess(TextInputStatusInfo info) { infos.add(info); }
			public void onError(ServiceCommandError error) { }
		});
		// The TV's ime message reaches the subscribed listener as focused input with the content
		// hello.
		tizenTv.ime("hello");
		await(() -> !infos.isEmpty());
		assertEquals("hello", infos.get(0).getContent());
		assertTrue(infos.get(0).isFocused());
	}

	@Test
	public void seriesFromModelNameChoosesPortPairingAndTransport() {
		// Each row is a model name, expected port, pairing type and transport class. F and D
		// models take the legacy socket on 55000, H and J models use PIN pairing on 8000, and KU
		// and Q models use the Tizen channel on 8001.
		String[][] cases = {
				{ "UN55-F6300", "55000", "FIRST_SCREEN", "SamsungLegacySocketClient" },
				{ "UE40D5000", "55000", "FIRST_SCREEN", "SamsungLegacySocketClient" },
				{ "UE48H6400", "8000", "PIN_CODE", "SamsungPairingSocketClient" },
				{ "UE40J5200", "8000", "PIN_CODE", "SamsungPairingSocketClient" },
				{ "UE55KU6000", "8001", "FIRST_SCREEN", "SamsungTizenSocketClient" },
				{ "QE55Q7F", "8001", "FIRST_SCREEN", "SamsungTizenSocketClient" },
		};
		for (String[] c : cases) {
			SamsungService samsung = service(c[0]);
			assertEquals(c[0], c[1], String.valueOf(samsung.getServiceDescription().getPort()));
			// pairingType is read directly, which works because this test shares SamsungService's
			// package.
			assertEquals(c[0], c[2], samsung.pairingType.name());
			assertEquals(c[0], c[3], SamsungBuilderSocketClient.getInstance().makeTransport(samsung).getClass().getSimpleName());
		}
		SamsungService unknown = service("UE55X9000");
		assertEquals(DeviceService.PairingType.NONE, unknown.pairingType);
		// A model outside those series gets no pairing and no transport at all.
		assertNull(SamsungBuilderSocketClient.getInstance().makeTransport(unknown));
	}

	@Test
	public void emptyPinFailsAndNextConnectShowsPinAgain() throws Exception {
		start(new SamsungPairingTv());
		service = service("UE40J5200");
		service.connect();
		await(() -> events.contains("pairing PIN_CODE"));
		service.sendPairingKey("");
		awaitTv("pin page closed");
		await(() -> events.contains("failed " + SamsungService.SAMSUNG_ERROR_CONNECT_EMPTY_PAIRING_PIN));
		// The empty PIN is still stored as the pairing key, and the connect fails.
		assertEquals("", ((SamsungServiceConfig) service.getServiceConfig()).getPairingKey());
		service.connect();
		// A lastIndexOf above 0 means the PIN was shown a second time, since the first showing
		// sits at index 0.
		await(() -> tv.received.lastIndexOf("pin shown 4711") > 0);
		assertFalse(service.isConnected());
	}

	@Test
	public void deniedAndTimedOutConnectionsFail() throws Exception {
		SamsungLegacyTv legacyTv = start(new SamsungLegacyTv());
		legacyTv.answer = SamsungLegacyTv.Answer.DENIED;
		service = service("UE40F6400");
		service.connect();
		await(() -> events.contains("failed " + SamsungService.SAMSUNG_ERROR_CONNECT_NOT_AUTHORIZED));
		// With the TV switched to TIMEOUT, the same service's second attempt fails with the
		// timeout error.
		legacyTv.answer = SamsungLegacyTv.Answer.TIMEOUT;
		service.connect();
		await(() -> events.contains("failed " + SamsungService.SAMSUNG_ERROR_CONNECT_TIMEOUT));
		assertFalse(events.contains("connected"));
		assertFalse(service.isConnected());
	}

	@Test
	public void closedSocketDisconnectsAndConnectReopensIt() throws Exception {
		start(new SamsungLegacyTv());
		connected("UE40F6400");
		// The TV side closes the socket, which the service reports as a disconnect.
		tv.dropClients();
		await(() -> events.contains("disconnected"));
		assertFalse(service.isConnected());
		events.clear();
		service.connect();
		await(() -> events.contains("connected"));
		assertTrue(service.isConnected());
	}

	@Test
	public void homeSearchManualPowerCodesPerSeriesAndPowerDisconnects() throws Exception {
		start(new SamsungLegacyTv());
		// Each row is a model name, then the codes expected for home, search, manual and power.
		String[][] cases = {
				{ "UE40F6400", "KEY_CONTENTS", "KEY_W_LINK", "KEY_HELP", "KEY_POWEROFF" },
				{ "UE48H6400", "KEY_CONTENTS", "KEY_W_LINK", "KEY_HELP", "KEY_POWEROFF" },
				{ "UE40J5200", "KEY_CONTENTS", "KEY_W_LINK", "KEY_E_MANUAL", "KEY_POWER" },
				{ "UE55KU6000", "KEY_HOME", "KEY_SEARCH", "KEY_E_MANUAL", "KEY_POWER" },
		};
		for (String[] c : cases) {
			events.clear();
			tv.received.clear();
			// Always connects as an F-series model, so the legacy socket and its line format are
			// used.
			connected("UE40F6400");
			// the model name is read again on each press: the legacy socket carries every series' codes
			service.getServiceDescription().setModelName(c[0]);
			for (KeyCode key : new KeyCode[] { KeyCode.HOME, KeyCode.SEARCH, KeyCode.MANUAL, KeyCode.POWER }) {
				service.sendKeyCode(key, null);
			}
			awaitTv("key " + c[4]);
			// Sending the power key ends the connection, so each round connects afresh.
			await(() -> events.contains("disconnected"));
			assertFalse(service.isConnected());
			// subList(1, 5) skips the round's auth line; clearing both lists at the top of the
			// loop restarts the indexes for each round.
			assertEquals(c[0], Arrays.asList("key " + c[1], "key " + c[2], "key " + c[3], "key " + c[4]), tv.received.subList(1, 5));
		}
	}
}
