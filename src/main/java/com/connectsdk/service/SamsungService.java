/*
 * Drives a networked TV as a remote control. connect() picks the route from the model series:
 * series that need a PIN first run an HTTP pairing exchange (step 0 shows the PIN, steps 1 to 3
 * trade SecurePairingApi payloads), store the session data in SamsungServiceConfig and then open
 * the socket, while other series open the socket directly. Media, key, power, text and mouse calls
 * become messages from the socket's message builder and are sent over that socket. Socket
 * callbacks come back through the listener methods, which reset state and report to the connection
 * listener on the UI thread. Pairing HTTP requests are executed on a background thread by
 * sendCommand.
 */
package com.connectsdk.service;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.SamsungServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.samsung.SamsungBuilderSocketClient;
import com.connectsdk.service.samsung.SamsungDeviceSeries;
import com.connectsdk.service.samsung.SamsungSocketClient;
import com.connectsdk.service.samsung.SamsungSocketClientListener;
import com.connectsdk.service.samsung.SamsungVirtualKeyCodes;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as every capability it implements and also listens to its own socket client,
 * so the socket callbacks below share the socket, state and listener fields with the command
 * methods.
 */
public class SamsungService extends DeviceService implements PowerControl, KeyControl, TextInputControl, MouseControl, MediaControl, SamsungSocketClientListener {

	/**
	 * Messages wrapped in Error and passed to the connection listener's onConnectionFailure, one
	 * per failure path in pairing and socket connection.
	 */
	public static final String SAMSUNG_ERROR_CONNECT_EMPTY_PAIRING_PIN = "User has entered empty pairing pin code";
	public static final String SAMSUNG_ERROR_CONNECT_FAILED = "Network error occured during sending PIN code. Pairing service is not running yet";
	public static final String SAMSUNG_ERROR_CONNECT_DURING_PAIRING = "Network error occured during pairing";
	public static final String SAMSUNG_ERROR_CONNECT_NOT_AUTHORIZED = "User has not granted permission to connect";
	public static final String SAMSUNG_ERROR_CONNECT_TIMEOUT = "User has dismissed connect popup by pressing exit button or by any other reason like timeout";

	/**
	 * Service id given to the discovery filter, which ties devices found under the URN below to
	 * this service.
	 */
	private static final String ID = "Samsung TV";

	/**
	 * Null until establishSocketConnect builds it; disconnect, onConnectDenied and
	 * onConnectTimeout set it back to null, so command methods check it before sending.
	 */
	private SamsungSocketClient socket;
	/**
	 * One instance carries the pairing exchange through clientstep1, clientstep2 and clientstep3
	 * and is also handed out by getSecurePairingApi.
	 */
	private SecurePairingApi securePairingApi = new SecurePairingApi();

	/**
	 * connect() proceeds only from INITIAL; pairing moves through CONNECTING, PAIRING and PAIRED,
	 * and every failure, cancel or close path returns to INITIAL.
	 */
	private enum State {
		NONE,
		INITIAL,
		CONNECTING,
		PAIRING,             // pairing is in progress
		PAIRED,				 // pairing is complete
		DISCONNECTING,
	}
	private State state = State.INITIAL;
	
	/**
	 * Filled by subscribeTextInputStatus and walked on the UI thread whenever the socket reports
	 * the keyboard opening or closing.
	 */
	private ArrayList<TextInputStatusListener> keyboardListeners;
	
	public SamsungService(ServiceDescription serviceDescription,
			ServiceConfig serviceConfig) {
		super(serviceDescription, serviceConfig);
		state = State.INITIAL;
		keyboardListeners = new ArrayList<TextInputControl.TextInputStatusListener>();
	}
	
	@Override
	public MediaControl getMediaControl() {
		return this;
	}

	@Override
	public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public void play(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.PLAY, listener);
	}

	@Override
	public void pause(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.PAUSE, listener);
	}

	@Override
	public void stop(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.STOP, listener);
	}

	@Override
	public void rewind(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.REWIND, listener);
	}

	@Override
	public void fastForward(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.FAST_FORWARD, listener);
	}

	@Override
	public void previous(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
	}

	@Override
	public void next(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.SKIP_FORWARD, listener);
	}

	@Override
	public void seek(long position, ResponseListener<Object> listener) {
	}

	@Override
	public void getDuration(DurationListener listener) {
	}

	@Override
	public void getPosition(PositionListener listener) {
	}


	@Override
	public void getPlayState(PlayStateListener listener) {
	}

	@Override
	public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
		return null;
	}

	/**
	 * Matches devices that advertise the remote control receiver URN and attributes them to this
	 * service through ID.
	 */
	public static DiscoveryFilter discoveryFilter() {
		return new DiscoveryFilter(ID, "urn:samsung.com:device:RemoteControlReceiver:1");
	}

	/**
	 * We try to detect series and set related information.
	 * @param serviceDescription Service description of the device.
	 */
	@Override
	public void setServiceDescription(ServiceDescription serviceDescription) {
		// The series is read from the model name of the incoming description, and the port chosen
		// below is written onto that same object.
		super.setServiceDescription(serviceDescription);

		// try to detect series
		SamsungDeviceSeries series = SamsungDeviceSeries.series(serviceDescription.getModelName());
		// and set required parameters for detected series
		if (SamsungDeviceSeries.isLegacy(series)) {
			// Checks run in order, so a series matching isLegacy gets port 55000 and FIRST_SCREEN
			// even if requiresPairing would also hold; an unrecognised series keeps the current
			// port and pairingType and is only logged.
			serviceDescription.setPort(55000);
			this.pairingType = PairingType.FIRST_SCREEN;
		} else if (SamsungDeviceSeries.isTizen(series)) {
			serviceDescription.setPort(8001);
			this.pairingType = PairingType.FIRST_SCREEN;
		} else if (SamsungDeviceSeries.requiresPairing(series)) {
			serviceDescription.setPort(8000);
			this.pairingType = PairingType.PIN_CODE;
		} else {
			Log.d(Util.T, "Check service description setter in Samsung series. Unable detect series.");
		}
	}

	private String URLForStep(String step) {
		String url = "http://" + getServiceDescription().getIpAddress()
				+ ":8080/ws/pairing?step=" + step
				+ "&app_id=YOUR_APP_ID"
				+ "&device_id=" + Util.uniqueID();

		return url;
	}

	/**
	 * Pairing step 1. An empty or null key fails at once and cancels; otherwise the key is turned
	 * into a clientstep1 payload and POSTed, and the response string goes to pairingStep2 together
	 * with the same key.
	 */
	@Override
	public void sendPairingKey(String pairingKey) {
		if(pairingKey == null || pairingKey.length() == 0) {
			if (listener != null) {
				final Error error = new Error(SAMSUNG_ERROR_CONNECT_EMPTY_PAIRING_PIN);
				listener.onConnectionFailure(this, error);
			}
			cancelPairing();
			return;
		}
		// Marks pairing as running so a second connect() call is refused by its INITIAL check.
		state = State.PAIRING;
		ResponseListener<Object> responseListener = new ResponseListener<Object>(){

			@Override
			public void onError(ServiceCommandError error) {
				// listener here is the service's connection listener, not this ResponseListener,
				// because the anonymous class declares no field of that name.
				if (listener != null) {
					Error connectionError = new Error(SAMSUNG_ERROR_CONNECT_FAILED);
					listener.onConnectionFailure(SamsungService.this, connectionError);
				}
				cancelPairing();
			}

			@Override
			public void onSuccess(Object object) {
				// The String cast makes Java pick the String overload below; without it this call
				// would resolve to itself and recurse.
				this.onSuccess((String)object);
			}

			public void onSuccess(String response) {
				pairingStep2(response, pairingKey);
			}
		};

		String requestURL = URLForStep("1");
		String payload = securePairingApi.clientstep1(pairingKey);
		ServiceCommand<ResponseListener<Object>> request = new ServiceCommand<ResponseListener<Object>>(this, requestURL, payload, responseListener);
		request.setHttpMethod("POST");
		request.send();
	}

	/**
	 * Pairing step 2: an empty reply from step 1 counts as a pairing error and cancels, otherwise
	 * clientstep2 is POSTed and its reply is passed on to pairingStep3.
	 */
	private void pairingStep2(String response, final String pairingKey) {
		if(response == null || response.length() == 0) {
			if (listener != null) {
				final Error error = new Error(SAMSUNG_ERROR_CONNECT_DURING_PAIRING);
				listener.onConnectionFailure(this, error);
			}
			cancelPairing();
			return;
		}
		state = State.PAIRING;
		ResponseListener<Object> responseListener = new ResponseListener<Object>(){

			@Override
			public void onError(ServiceCommandError error) {
				if (listener != null) {
					Error connectionError = new Error(SAMSUNG_ERROR_CONNECT_DURING_PAIRING);
					listener.onConnectionFailure(SamsungService.this, connectionError);
				}
				cancelPairing();
			}

			@Override
			public void onSuccess(Object object) {
				this.onSuccess((String)object);
			}

			public void onSuccess(String response) {
				pairingStep3(response, pairingKey);
			}
		};

		String requestURL = URLForStep("2");
		// Removes every backslash before parsing, so an escaped reply such as {\"k\":\"v\"}
		// reaches clientstep2 as {"k":"v"}.
		response = response.replace("\\", "");
		String payload = securePairingApi.clientstep2(response, pairingKey);
		ServiceCommand<ResponseListener<Object>> request = new ServiceCommand<ResponseListener<Object>>(this, requestURL, payload, responseListener);
		request.setHttpMethod("POST");
		request.send();
	}

	/**
	 * Final pairing step: closes the PIN page on the TV, decodes the step-2 reply locally, saves
	 * the session values and opens the socket; no further HTTP pairing request is made.
	 */
	private void pairingStep3(String response, String pairingKey) {
		if(response == null || response.length() == 0) {
			if (listener != null) {
				final Error error = new Error(SAMSUNG_ERROR_CONNECT_DURING_PAIRING);
				listener.onConnectionFailure(this, error);
			}
			cancelPairing();
			return;
		}
		state = State.PAIRING;

		// The PIN page is removed whether or not the session JSON below parses; the catch path
		// removes it again through cancelPairing.
		removePairingKeyOnTV();

		response = response.replace("\\", "");
		String sessionString = securePairingApi.clientstep3(response);
		try {
			JSONObject sessionJSON = new JSONObject(sessionString);
			String sessionKey = sessionJSON.getString("session_key");
			String sessionId = sessionJSON.getString("session_id");
			// The cast holds because connect() replaces any other config type with
			// SamsungServiceConfig before pairing can start.
			SamsungServiceConfig serviceConfig = (SamsungServiceConfig) this.serviceConfig;
			serviceConfig.setSessionID(sessionId);
			serviceConfig.setSessionKey(sessionKey);
			// Storing the key lets a later connect() skip the PIN prompt and call sendPairingKey
			// with it directly.
			serviceConfig.setPairingKey(pairingKey);

			state = State.PAIRED;

			establishSocketConnect();
		} catch (JSONException e) {
			e.printStackTrace();
			if (listener != null) {
				final Error error = new Error(SAMSUNG_ERROR_CONNECT_DURING_PAIRING);
				listener.onConnectionFailure(this, error);
				state = State.INITIAL;
			}
			cancelPairing();
		}

	}

	/**
	 * Pairing step 0: a GET asks the TV to show a PIN, and on success the listener is asked for
	 * pairing; the PIN the user types returns through sendPairingKey.
	 */
	private void showPairingKeyOnTV() {
		state = State.CONNECTING;
		ResponseListener<Object> responseListener = new ResponseListener<Object>(){

			@Override
			public void onError(ServiceCommandError error) {
				if (listener != null) {
					Error connectionError = new Error(SAMSUNG_ERROR_CONNECT_FAILED);
					listener.onConnectionFailure(SamsungService.this, connectionError);
				}
				cancelPairing();
			}

			@Override
			public void onSuccess(Object object) {
				if (listener != null) {
					listener.onPairingRequired(SamsungService.this, pairingType, null);
				}
			}
		};

		String requestURL = URLForStep("0");
		ServiceCommand<ResponseListener<Object>> request = new ServiceCommand<ResponseListener<Object>>(this, requestURL, null, responseListener);
		request.setHttpMethod("GET");
		request.send();
	}

	/**
	 * Clears the stored session and pairing key to empty strings, so the next connect() sees a
	 * zero-length key and shows a fresh PIN, and returns state to INITIAL so connect() may run
	 * again.
	 */
	@Override
	public void cancelPairing(){
		removePairingKeyOnTV();
		SamsungServiceConfig serviceConfig = (SamsungServiceConfig) this.serviceConfig;
		serviceConfig.setSessionID("");
		serviceConfig.setSessionKey("");
		serviceConfig.setPairingKey("");
		state = State.INITIAL;
	}

	/**
	 * Sends a DELETE for the PIN page app with no response listener attached, so callers get no
	 * report of the outcome.
	 */
	private void removePairingKeyOnTV(){
		String requestURL = "http://" + getServiceDescription().getIpAddress()
				+ ":8080/ws/apps/CloudPINPage/run";
		ServiceCommand<ResponseListener<Object>> request = new ServiceCommand<ResponseListener<Object>>(this, requestURL, null, null);
		request.setHttpMethod("DELETE");
		request.send();
	}

	/**
	 * Refuses to start unless state is INITIAL, so calls made during pairing or after PAIRED only
	 * log a warning.
	 */
	@Override
	public void connect() {
		if (state != State.INITIAL) {
			Log.w(Util.T, "already connecting; not trying to connect again: " + state.toString());
			return;
		}
		// Swaps in a SamsungServiceConfig keyed by the same UUID and keeps the old config
		// listener, so that pairing data can be stored and the owner is still notified.
		if (!(serviceConfig instanceof SamsungServiceConfig)) {
			ServiceConfig.ServiceConfigListener listener = serviceConfig.getListener();
			serviceConfig = new SamsungServiceConfig(serviceConfig.getServiceUUID());
			serviceConfig.setListener(listener);
		}
		SamsungDeviceSeries currentSeries = SamsungDeviceSeries.series(getServiceDescription().getModelName());
		if (SamsungDeviceSeries.requiresPairing(currentSeries)) {
			String pairingKey = ((SamsungServiceConfig) serviceConfig).getPairingKey();
			// A null or empty stored key means no earlier pairing finished, so the TV is asked to
			// show a PIN; otherwise the saved key replays steps 1 to 3.
			if(pairingKey == null || pairingKey.length() == 0) {
				showPairingKeyOnTV();
			} else {
				sendPairingKey(pairingKey);
			}
		} else {
			// No need for pairing
			establishSocketConnect();
		}

	}

	/**
	 * Builds the socket lazily and registers this service as its listener. An existing socket that
	 * is still connected is left alone, while a new or closed one is told to connect; the outcome
	 * arrives through onConnectSucceded, onConnectDenied or onConnectTimeout.
	 */
	private void establishSocketConnect() {
		if(socket == null) {
			socket = SamsungBuilderSocketClient.getInstance().makeTransport(this);
			socket.setListener(this);
		} else if (socket.isConnected()) {
			return;
		}
		socket.connect();
	}

	/**
	 * Maps each implemented capability interface to its level, all HIGH here; any other class gets
	 * NOT_SUPPORTED.
	 */
	@Override
	public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
		if (clazz.equals(MouseControl.class)) {
			return getMouseControlCapabilityLevel();
		} else if (clazz.equals(TextInputControl.class)) {
			return getTextInputControlCapabilityLevel();
		} else if (clazz.equals(PowerControl.class)) {
			return getPowerControlCapabilityLevel();
		} else if (clazz.equals(KeyControl.class)) {
			return getKeyControlCapabilityLevel();
		} else if (clazz.equals(MediaControl.class)) {
			return getMediaControlCapabilityLevel();
		}
		return CapabilityPriorityLevel.NOT_SUPPORTED;
	}

	@Override
	public boolean isConnected() {
		// Connection is judged only from the socket, not from state, so a finished pairing with a
		// socket still connecting reports false.
		return socket != null && socket.isConnected();
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	/**
	 * Closes and drops the socket so the next connect builds a new one, tells the listener even
	 * when no socket existed, and resets state so connect() is allowed again.
	 */
	@Override
	public void disconnect() {
		if (socket != null) {
			Log.d(Util.T, "attempting to disconnect to " + serviceDescription.getIpAddress());

			socket.disconnect();
			socket = null;
		}

		if (listener != null) {
			listener.onDisconnect(this, null);
		}
		state = State.INITIAL;
	}

	@Override
	public TextInputControl getTextInputControl() {
		return this;
	}

	@Override
	public CapabilityPriorityLevel getTextInputControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	/**
	 * Null listeners are ignored and the rest are appended; the return value is null, so callers
	 * get no subscription handle.
	 */
	@Override
	public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(
			TextInputStatusListener listener) {
		if(listener != null){
			this.keyboardListeners.add(listener);
		}
		return null;
	}

	@Override
	public void sendText(String input) {
		if(socket != null) {
			Object data = socket.getMessageBuilder().sendStringData(input);
			socket.sendData(data);
		}
	}

	@Override
	public void sendEnter() {
		if(socket != null) {
			Object data = socket.getMessageBuilder().endInputData();
			socket.sendData(data);
		}
	}

	@Override
	public void sendDelete() {
		// Delete is sent as an empty text message through sendText.
		sendText("");
	}

	@Override
	public KeyControl getKeyControl() {
		return this;
	}

	@Override
	public CapabilityPriorityLevel getKeyControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public void up(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.KEY_UP, listener);
	}

	@Override
	public void down(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.KEY_DOWN, listener);
	}

	@Override
	public void left(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.KEY_LEFT, listener);
	}

	@Override
	public void right(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.KEY_RIGHT, listener);
	}

	@Override
	public void ok(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.ENTER, listener);
	}

	@Override
	public void back(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.BACK, listener);
	}

	@Override
	public void home(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.HOME, listener);
	}

	@Override
	public void info(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.INFO, listener);
	}

	@Override
	public void volumeUp(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.VOLUME_UP, listener);
	}

	@Override
	public void volumeDown(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.VOLUME_DOWN, listener);
	}

	@Override
	public void volumeMute(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.MUTE, listener);
	}

	@Override
	public PowerControl getPowerControl() {
		return this;
	}

	@Override
	public CapabilityPriorityLevel getPowerControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public void powerOff(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.POWER, listener);
	}

	@Override
	public void powerOn(ResponseListener<Object> listener) {
		if (listener != null) {
			listener.onError(null);
		}
	}

	@Override
	public void powerStatus(ResponseListener<PowerStatus> listener) {
		if (listener != null) {
			listener.onError(ServiceCommandError.notSupported());
		}
	}

	@Override
	public void channelDown(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.CHANNEL_DOWN, listener);
	}

	@Override
	public void channelUp(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.CHANNEL_UP, listener);
	}

	@Override
	public void instantReplay(ResponseListener<Object> responseObject) {
		// NOOP
	}

	/**
	 * Turns a generic key into a virtual key string and sends it over the socket. Keys without a
	 * case here reach default and send nothing. A few keys depend on the model series, which is
	 * looked up again from the model name on each call.
	 */
	@Override
	public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		switch (keyCode) {
			case NUM_0:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_0.getCode(), listener);
				break;
			case NUM_1:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_1.getCode(), listener);
				break;
			case NUM_2:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_2.getCode(), listener);
				break;
			case NUM_3:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_3.getCode(), listener);
				break;
			case NUM_4:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_4.getCode(), listener);
				break;
			case NUM_5:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_5.getCode(), listener);
				break;
			case NUM_6:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_6.getCode(), listener);
				break;
			case NUM_7:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_7.getCode(), listener);
				break;
			case NUM_8:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_8.getCode(), listener);
				break;
			case NUM_9:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_9.getCode(), listener);
				break;
			case KEY_LEFT:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.KEY_LEFT.getCode(), listener);
				break;
			case KEY_RIGHT:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.KEY_RIGHT.getCode(), listener);
				break;
			case KEY_UP:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.KEY_UP.getCode(), listener);
				break;
			case KEY_DOWN:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.KEY_DOWN.getCode(), listener);
				break;
			case HOME:
				SamsungDeviceSeries currentSeries = SamsungDeviceSeries.series(serviceDescription.getModelName());
				// Tizen models get HOME and all others HOME_2015.
				sendVirtualKeyCode(SamsungDeviceSeries.isTizen(currentSeries)? SamsungVirtualKeyCodes.HOME.getCode():SamsungVirtualKeyCodes.HOME_2015.getCode(), listener);
				break;
			case KEY_HDMI:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.KEY_HDMI.getCode(), listener);
				break;
			case MENU:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.MENU.getCode(), listener);
				break;
			case TOOLS:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.TOOLS.getCode(), listener);
				break;
			case BACK:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.BACK.getCode(), listener);
				break;
			case GUIDE:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.GUIDE.getCode(), listener);
				break;
			case EXIT:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.EXIT.getCode(), listener);
				break; 
			case PREVIOUS_CHANNEL:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.PREVIOUS_CHANNEL.getCode(), listener);
				break; 
			case SOURCE:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.SOURCE.getCode(), listener);
				break; 
			case SEARCH:
				// currentSeries was declared in the HOME case; Java keeps it in scope for later
				// cases but does not treat it as assigned, so each case that uses it assigns it
				// again.
				currentSeries = SamsungDeviceSeries.series(serviceDescription.getModelName());
				sendVirtualKeyCode(SamsungDeviceSeries.isTizen(currentSeries)? SamsungVirtualKeyCodes.SEARCH.getCode():SamsungVirtualKeyCodes.SEARCH_2015.getCode(), listener);
				break; 
			case MANUAL:
				currentSeries = SamsungDeviceSeries.series(serviceDescription.getModelName());
				// MANUAL goes to J series and Tizen models, MANUAL_2014 to all others.
				boolean isJorTizen = SamsungDeviceSeries.isTizen(currentSeries)||currentSeries == SamsungDeviceSeries.J_SERIES;
				sendVirtualKeyCode(isJorTizen? SamsungVirtualKeyCodes.MANUAL.getCode():SamsungVirtualKeyCodes.MANUAL_2014.getCode(), listener);
				break; 
			case INFO:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.INFO.getCode(), listener);
				break; 
			case STATUS:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.STATUS.getCode(), listener);
				break; 
			case WWW:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.WWW.getCode(), listener);
				break; 
			case THREED:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.THREED.getCode(), listener);
				break; 
			case SUBTITLE:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.SUBTITLE.getCode(), listener);
				break; 
			case TTX_MIX:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.TTX_MIX.getCode(), listener);
				break; 
			case PICTURE_SIZE:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.PICTURE_SIZE.getCode(), listener);
				break; 
			case ANTENA:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.ANTENA.getCode(), listener);
				break; 
			case CH_LIST:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.CH_LIST.getCode(), listener);
				break; 
			case PLAY:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.PLAY.getCode(), listener);
				break; 
			case PAUSE:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.PAUSE.getCode(), listener);
				break; 
			case STOP:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.STOP.getCode(), listener);
				break; 
			case FAST_FORWARD:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.FAST_FORWARD.getCode(), listener);
				break; 
			case REWIND:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.REWIND.getCode(), listener);
				break; 
			case SKIP_FORWARD:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.SKIP_FORWARD.getCode(), listener);
				break; 
			case SKIP_BACKWARD:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.SKIP_BACKWARD.getCode(), listener);
				break; 
			case RECORD:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.RECORD.getCode(), listener);
				break; 
			case REPEAT:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.REPEAT.getCode(), listener);
				break; 
			case VOLUME_UP:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.VOLUME_UP.getCode(), listener);
				break; 
			case VOLUME_DOWN:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.VOLUME_DOWN.getCode(), listener);
				break; 
			case MUTE:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.MUTE.getCode(), listener);
				break; 
			case CHANNEL_UP:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.CHANNEL_UP.getCode(), listener);
				break; 
			case CHANNEL_DOWN:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.CHANNEL_DOWN.getCode(), listener);
				break; 
			case BLUE:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.BLUE.getCode(), listener);
				break; 
			case GREEN:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.GREEN.getCode(), listener);
				break; 
			case RED:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.RED.getCode(), listener);
				break; 
			case YELLOW:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.YELLOW.getCode(), listener);
				break;	
			case POWER:
				currentSeries = SamsungDeviceSeries.series(serviceDescription.getModelName());
				// H series and legacy models get POWER_2014, others POWER.
				boolean isHOrLegacy = currentSeries == SamsungDeviceSeries.H_SERIES || SamsungDeviceSeries.isLegacy(currentSeries);
				sendVirtualKeyCode(isHOrLegacy?SamsungVirtualKeyCodes.POWER_2014.getCode() :SamsungVirtualKeyCodes.POWER.getCode(), listener);
				// Runs after the key is sent, because disconnect nulls the socket and
				// sendVirtualKeyCode would then send nothing; the listener then gets onDisconnect.
				disconnect();
				break;
			case ENTER:
				sendVirtualKeyCode(SamsungVirtualKeyCodes.OK.getCode(), listener);
				break;
			default:
				break;
		}
	}

	/**
	 * Only the four arrow keys have a release message here.
	 */
	@Override
	public void sendReleaseKeyCode(KeyCode keyCode,
			ResponseListener<Object> listener) {
		if(socket != null) {
			Object data = null;
			switch (keyCode) {
			case KEY_LEFT:
				data = socket.getMessageBuilder().releaseKeyCodeData(SamsungVirtualKeyCodes.KEY_LEFT.getCode());
				break;
			case KEY_RIGHT:
				data = socket.getMessageBuilder().releaseKeyCodeData(SamsungVirtualKeyCodes.KEY_RIGHT.getCode());
				break;
			case KEY_UP:
				data = socket.getMessageBuilder().releaseKeyCodeData(SamsungVirtualKeyCodes.KEY_UP.getCode());
				break;
			case KEY_DOWN:
				data = socket.getMessageBuilder().releaseKeyCodeData(SamsungVirtualKeyCodes.KEY_DOWN.getCode());
				break;
			default:
				break;
			}
			socket.sendData(data);
		}
	}

	/**
	 * Wraps the code in a remote key message and sends it; while no socket exists the key is
	 * dropped without notice.
	 */
	private void sendVirtualKeyCode(String code, ResponseListener<Object> listener) {
		if(socket != null) {
			Object data = socket.getMessageBuilder().remoteKeyCodeData(code);
			socket.sendData(data);
		}
	}
	
	@Override
	public MouseControl getMouseControl() {
		return this;
	}

	@Override
	public CapabilityPriorityLevel getMouseControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public void connectMouse() {
	}

	@Override
	public void disconnectMouse() {
	}

	@Override
	public boolean touchEnabled() {
		// Delegates to the socket and is false while no socket exists.
		return socket != null && socket.touchEnabled();
	}

	@Override
	public void click() {
		// A click is sent as ENTER, which sendKeyCode maps to the OK virtual key.
		sendKeyCode(KeyCode.ENTER, null);
	}

	@Override
	public void move(double dx, double dy) {
		if(socket != null) {
			// intValue truncates toward zero, so dx 3.7 and dy -2.9 are sent as (3, -2); the
			// second point is always (0, 0).
			Object data = socket.getMessageBuilder()
					.touchMoveData(new Point(Double.valueOf(dx).intValue(), Double.valueOf(dy).intValue()), new Point(0, 0));
			socket.sendData(data);
		}
	}
	/**
	 * Arrow keys become a move key message; a null key or any other key sends nothing.
	 */
	@Override
	public void move(KeyCode keyCode) {
		if(keyCode != null) {
			String pressKeyCode = null;
			switch (keyCode) {
			case KEY_LEFT:
				pressKeyCode = SamsungVirtualKeyCodes.KEY_LEFT.getCode();
				break;
			case KEY_RIGHT:
				pressKeyCode = SamsungVirtualKeyCodes.KEY_RIGHT.getCode();
				break;
			case KEY_UP:
				pressKeyCode = SamsungVirtualKeyCodes.KEY_UP.getCode();
				break;
			case KEY_DOWN:
				pressKeyCode = SamsungVirtualKeyCodes.KEY_DOWN.getCode();
				break;
			default:
				break;
			}
			if(pressKeyCode != null) {
				if(socket != null) {
					Object data = socket.getMessageBuilder()
							.moveKeyCodeData(pressKeyCode);
					socket.sendData(data);
				}
			}
		}
	}

	@Override
	public void move(PointF distance) {
		if(socket != null) {
			Object data = socket.getMessageBuilder()
					.touchMoveData(new Point(Double.valueOf(distance.x).intValue(), Double.valueOf(distance.y).intValue()), new Point(0, 0));
			socket.sendData(data);
		}
	}

	@Override
	public void scroll(double dx, double dy) {
	}

	@Override
	public void scroll(PointF distance) {
	}
	
	@Override
	public void release(double x, double y) {
		if(socket != null) {
			Object data = socket.getMessageBuilder()
					.touchReleaseData(new Point(Double.valueOf(x).intValue(), Double.valueOf(y).intValue()));
			socket.sendData(data);
		}
	}
	/**
	 * Counterpart of move(KeyCode) that sends the release message for an arrow key; a null key or
	 * any other key sends nothing.
	 */
	@Override
	public void release(KeyCode keyCode) {
		if(keyCode != null) {
			String pressKeyCode = null;
			switch (keyCode) {
			case KEY_LEFT:
				pressKeyCode = SamsungVirtualKeyCodes.KEY_LEFT.getCode();
				break;
			case KEY_RIGHT:
				pressKeyCode = SamsungVirtualKeyCodes.KEY_RIGHT.getCode();
				break;
			case KEY_UP:
				pressKeyCode = SamsungVirtualKeyCodes.KEY_UP.getCode();
				break;
			case KEY_DOWN:
				pressKeyCode = SamsungVirtualKeyCodes.KEY_DOWN.getCode();
				break;
			default:
				break;
			}
			if(pressKeyCode != null) {
				if(socket != null) {
					Object data = socket.getMessageBuilder()
							.releaseKeyCodeData(pressKeyCode);
					socket.sendData(data);
				}
			}
		}
	}

	@Override
	public void onError(Exception error) {
	}

	@Override
	public void onConnectSucceded() {
		// Socket success is handed to reportConnected; state stays as it was (INITIAL, or PAIRED
		// after pairing).
		reportConnected(true);
	}

	/**
	 * Reports refusal on the UI thread and detaches and drops the socket, so the next connect
	 * builds a new one.
	 */
	@Override
	public void onConnectDenied() {
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					final Error error = new Error(SAMSUNG_ERROR_CONNECT_NOT_AUTHORIZED);
					listener.onConnectionFailure(SamsungService.this, error);
				}
				if (socket != null) {
					socket.setListener(null);
					socket = null;
				}
			}
		});
		// Reset on the calling thread, so it can happen before the queued UI runnable has run.
		state = State.INITIAL;
	}

	@Override
	public void onConnectTimeout() {
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					Error error = new Error(SAMSUNG_ERROR_CONNECT_TIMEOUT);
					listener.onConnectionFailure(SamsungService.this, error);
				}
				if (socket != null) {
					socket.setListener(null);
					socket = null;
				}
			}
		});
		// Same as onConnectDenied: state returns to INITIAL on the calling thread, before the
		// queued UI runnable may have run.
		state = State.INITIAL;
	}

	/**
	 * Keeps the closed socket, so a later connect() reuses it and calls connect on it again
	 * because isConnected is then false.
	 */
	@Override
	public void onClose() {
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					listener.onDisconnect(SamsungService.this, null);
				}
			}
		});
		state = State.INITIAL;
	}

	/**
	 * Both keyboard callbacks deliver the socket's info to every subscriber via onSuccess;
	 * listeners tell opening from closing only by the contents of info.
	 */
	@Override
	public void onCloseKeyboard(final TextInputStatusInfo info) {
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				for (TextInputStatusListener listener : keyboardListeners) {
					listener.onSuccess(info);
				}
			}
		});
	}

	@Override
	public void onOpenKeyboard(final TextInputStatusInfo info) {
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				for (TextInputStatusListener listener : keyboardListeners) {
					listener.onSuccess(info);
				}
			}
		});
	}

	/**
	 * Forwards the socket's pairing request to the connection listener with the pairingType chosen
	 * in setServiceDescription.
	 */
	@Override
	public void onPairingRequired() {
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					listener.onPairingRequired(SamsungService.this, pairingType, null);
				}
			}
		});
	}
	
	@Override
	public SecurePairingApi getSecurePairingApi() {
		// Returns the same instance used by the HTTP pairing steps, so pairing state is shared
		// with whoever asks for it.
		return securePairingApi;
	}

	/**
	 * Carries out an HTTP command on a background thread. A POST body is attached only when a
	 * payload is present, and it is sent as JSON with Content-Length taken from the payload
	 * string's length.
	 */
	@Override
	public void sendCommand(final ServiceCommand<?> commandParam) {
		Util.runInBackground(new Runnable() {

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			ServiceCommand<ResponseListener<Object>> command =
					(ServiceCommand<ResponseListener<Object>>) commandParam;

			Object payload = command.getPayload();
			try {
				HttpConnection connection = HttpConnection.newInstance(URI.create(command.getTarget()));
				if (payload != null && command.getHttpMethod().equalsIgnoreCase("POST")) {
					connection.setPayload(payload.toString());
					connection.setMethod(HttpConnection.Method.POST);
					connection.setHeader("Content-Type", "application/json");
					connection.setHeader("Content-Length", String.valueOf(payload.toString().length()));
				} else if (command.getHttpMethod().equalsIgnoreCase("DELETE")) {
					connection.setMethod(HttpConnection.Method.DELETE);
				} else if (command.getHttpMethod().equalsIgnoreCase("GET")) {
					connection.setMethod(HttpConnection.Method.GET);
				} else if (command.getHttpMethod().equalsIgnoreCase("PUT")) {
					connection.setMethod(HttpConnection.Method.PUT);
				}

				connection.execute();

				int statusCode = connection.getResponseCode();
				// Only status 200 counts as success and hands the body string to the listener,
				// which the pairing steps cast to String; any other status, such as 404, becomes
				// ServiceCommandError.getError(statusCode).
				if (statusCode == 200) {
					String response = connection.getResponseString();
					Util.postSuccess(command.getResponseListener(), response);
				} else {
					Util.postError(command.getResponseListener(), ServiceCommandError.getError(statusCode));
				}
			} catch (IOException e) {
				// Network failures are reported with code 0 and the exception message, so pairing
				// steps treat them like any other error.
				e.printStackTrace();
				Util.postError(command.getResponseListener(), new ServiceCommandError(0, e.getMessage(), null));
			}
		}
		});
	}
}
