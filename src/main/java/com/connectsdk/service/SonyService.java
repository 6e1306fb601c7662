/*
 * Controls a networked TV over HTTP. It runs a PIN pairing handshake against an access-control
 * endpoint, sends remote key presses as SOAP requests, lists and launches apps through DIAL paths,
 * and queries power status. connect either probes the device or sends a stored key. Once paired,
 * fetchLookupInfo fills registeredKeys and registeredApps, which sendKeyCode and the app launch
 * helpers read; until those responses arrive, keys report not supported and app lookups find
 * nothing. sendCommand does each HTTP exchange on a background thread, using a cookie store shared
 * by every instance, and posts the outcome to the command's listener.
 */
package com.connectsdk.service;

import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.config.SonyServiceConfig;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.service.sony.SonyApplicationListParser;
import com.connectsdk.service.sony.SonyConnectionListener;
import com.connectsdk.service.sony.SonyVirtualKeyCodes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/*
 * Class for communication with Sony based devices. Supports device pairing,
 * remote key control and application launching
 */

public class SonyService extends DeviceService implements Launcher, MediaPlayer, MediaControl, KeyControl, MouseControl, TextInputControl, PowerControl, SonyConnectionListener {
	
	/**
	 * Listeners told when the device opens or closes its keyboard; both events are delivered to
	 * them on the UI thread.
	 */
	private ArrayList<TextInputStatusListener> keyboardListeners;
	/**
	 * Maps each upper-cased key name from getRemoteControllerInfo to the device's code value;
	 * sendKeyCode looks up SonyVirtualKeyCodes codes here, and both constructors and
	 * setServiceDescription start it empty.
	 */
	private HashMap<String, String> registeredKeys;
	
	public final static String ID = "Sony";
	
	/**
	 * The three messages below are passed to onConnectFail and reach the listener wrapped in an
	 * Error.
	 */
	public final static String SONY_ERROR_CONNECT_FAILED = "Network error occured during sending PIN code. Probably TV is off";
	public final static String SONY_ERROR_CONNECT_DURING_PAIRING = "Network error occured during pairing. Probably incorrect PIN code";
	public final static String SONY_ERROR_CONNECT_EMPTY_PAIRING_PIN = "User has entered empty pairing pin code";
	
	/**
	 * Static, so one cookie store serves every instance; sendCommand sends its cookies with each
	 * request and adds the first cookie of any Set-Cookie reply.
	 */
	private static CookieManager cookieManager = new CookieManager(); 
	
	/**
	 * Handshake progress: INITIAL before connecting or after any failure, CONNECTING while
	 * probing, PAIRING while waiting for or checking a PIN, PAIRED once the access-control request
	 * succeeds.
	 */
	private enum State {
		INITIAL,
		CONNECTING,
		PAIRING,
		PAIRED
	};
	
	private State state = State.INITIAL;
	
	/**
	 * Replaced as a whole by each successful getAppList parse; hasApp searches it, so app launches
	 * by name or id find nothing until the list has arrived.
	 */
	private List<AppInfo> registeredApps = new ArrayList<AppInfo>();
	
	public SonyService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
		super(serviceDescription, serviceConfig);
		
		state = State.INITIAL;
		keyboardListeners = new ArrayList<TextInputControl.TextInputStatusListener>();
		registeredKeys = new HashMap<String, String>();
	}
	
	public SonyService(ServiceConfig serviceConfig) {
		super(serviceConfig);
		
		state = State.INITIAL;
		keyboardListeners = new ArrayList<TextInputControl.TextInputStatusListener>();
		registeredKeys = new HashMap<String, String>();
	}

	public static DiscoveryFilter discoveryFilter() {
		// Matches devices that advertise the IRCC service type during discovery.
		return new DiscoveryFilter("Sony", "urn:schemas-sony-com:service:IRCC:1");
	}

	public void setServiceDescription(ServiceDescription serviceDescription) {
		super.setServiceDescription(serviceDescription);

		// Forces PIN-code pairing and resets state, listeners and keys; registeredApps is left as
		// it was.
		this.pairingType = PairingType.PIN_CODE;
	
		state = State.INITIAL;
		keyboardListeners = new ArrayList<TextInputControl.TextInputStatusListener>();
		registeredKeys = new HashMap<String, String>();
	}
	
	@Override
	public void onError(Exception error) {
	}

	public void onConnectSucceded() {
		// Reports success first, then starts the lookup requests that make key presses and app
		// launches usable.
		reportConnected(true);
		
		fetchLookupInfo();
	}

	public void onConnectFail(final String message) {
		// The listener call is queued for the UI thread while state is reset at once on the
		// calling thread, so isConnected already returns false when the listener runs.
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					final Error error = new Error(message);
					listener.onConnectionFailure(SonyService.this, error);
				}
			}
		});
		
		state = State.INITIAL;
	}

	public void onClose() {
		// Same ordering as onConnectFail: the disconnect callback is queued on the UI thread and
		// state drops to INITIAL immediately.
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					listener.onDisconnect(SonyService.this, null);
				}
			}
		});
	
		state = State.INITIAL;
	}
	
	public void onCloseKeyboard(final TextInputStatusInfo info) {
		// Close and open both call onSuccess on every listener, so listeners tell the two events
		// apart only through the info object.
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				for (TextInputStatusListener keyboardListener : keyboardListeners) {
					keyboardListener.onSuccess(info);
				}
			}
		});
	}
	
	public void onOpenKeyboard(final TextInputStatusInfo info) {
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				for (TextInputStatusListener keyboardListener : keyboardListeners) {
					keyboardListener.onSuccess(info);
				}
			}
		});
	}

	@Override
	public void onPairingRequired() {
		// Passes the pairing type chosen in setServiceDescription; the listener is expected to
		// answer by calling sendPairingKey with the PIN shown on the TV.
		Util.runOnUI(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					listener.onPairingRequired(SonyService.this, pairingType, null);
				}
			}
		});
	}

	@Override
	public void cancelPairing() {
		// Only resets local state; no request is sent to the device.
		state = State.INITIAL;
	}
	
	@Override
	public boolean isConnected() {
		// True during CONNECTING and PAIRING as well, so an unfinished handshake counts as
		// connected and blocks a second connect.
		return state != State.INITIAL;
	}

	public boolean isConnectable() {
		return true;
	}

	public void disconnect() {
		// Disconnecting only resets local state; no request tells the device the session ended.
		if (state==State.INITIAL)
			return; //nothing to do
		if (isConnected())
			Log.d(Util.T, "attempting to disconnect to " + serviceDescription.getIpAddress());
		
		state = State.INITIAL;
	}

	public void connect() {
		// Any state other than INITIAL, including a pending PIN prompt, makes this a no-op until
		// cancelPairing or a failure resets it.
		if (state!=State.INITIAL) {
			Log.w(Util.T, "already connecting; not trying to connect again: " + state);
			return;
		}
		
		// Swaps in a SonyServiceConfig with the same UUID and listener so the cast below succeeds
		// and a pairing key can be stored on it.
		if (!(serviceConfig instanceof SonyServiceConfig)) {
			ServiceConfig.ServiceConfigListener serviceConfigListener = serviceConfig.getListener();
			serviceConfig = new SonyServiceConfig(serviceConfig.getServiceUUID());
			serviceConfig.setListener(serviceConfigListener);
		}
		
		String pairingCode = ((SonyServiceConfig) serviceConfig).getPairingKey();
		
		// A stored key skips the probe and goes straight to the authenticated request; with no key
		// the device is probed first.
		if (pairingCode == null || pairingCode.length() == 0) {
			showPairingKeyOnTV();
		}
		else {
			sendPairingKey(pairingCode);
		}
	}
	
	//We check if our device is paired by trying to send 0000 value as pairing code
	private void showPairingKeyOnTV() {
		// Probe step: buildCommand is called with addExtraHeaders false, so the code argument is
		// not used and the request carries no Authorization header. Success means the device
		// already accepts this client, so state goes to PAIRED. A 401 means a PIN is needed, so
		// state goes to PAIRING and the listener is asked for it. Any other error, including the
		// code 0 that sendCommand reports for network failures, ends in connect-failed and
		// INITIAL.
		state = State.CONNECTING;
		
		ResponseListener<Object> responseListener = new ResponseListener<Object>() {
			
			@Override
			public void onSuccess(Object object) {				
				//If our request succeeds then we use previous pairing code
				state = State.PAIRED;
				onConnectSucceded();
			}
			
			@Override
			public void onError(ServiceCommandError error) {
				//if using 0000 as pairing code failed with 401 exception, then we know that we are not paired
				if (error.getCode() == 401) {
					state = State.PAIRING;
					onPairingRequired();
				} else {
					onConnectFail(SONY_ERROR_CONNECT_FAILED);
					cancelPairing();
				}
			}
		};
		
		ServiceCommand<ResponseListener<Object>> command = buildCommand("0000", responseListener, false);
		command.send();
	}
	
	public void sendPairingKey(String value) {
		// An empty or null PIN fails at once without contacting the device.
		if (value==null || value.length() == 0) {
			onConnectFail(SONY_ERROR_CONNECT_EMPTY_PAIRING_PIN);
			cancelPairing();
		}
		else {
			// Sends the same registration payload as the probe, now with Basic credentials built
			// from the PIN. Any error, including a 401 for a wrong PIN, is reported with the
			// during-pairing message.
			state = State.PAIRING;
			
			ResponseListener<Object> responseListener = new ResponseListener<Object>() {
				
				@Override
				public void onSuccess(Object object) {
					state = State.PAIRED;
					onConnectSucceded();
					fetchLookupInfo();
				}
				
				@Override
				public void onError(ServiceCommandError error) {
					onConnectFail(SONY_ERROR_CONNECT_DURING_PAIRING);
					cancelPairing();
				}
			};
			
			ServiceCommand<ResponseListener<Object>> command = buildCommand(value, responseListener, true);
			command.send();
		}
	}
	
	private void fetchLookupInfo () {
		// Fires two independent requests with no ordering between them; getAppList gets a null
		// listener, so its result is only cached in registeredApps.
		getRemoteControllerCommands();
		getAppList(null);
	}
	
	private void getRemoteControllerCommands() {
		// POSTs getRemoteControllerInfo to the system endpoint. On success each name/value entry
		// is stored under its upper-cased name; for example, an entry with name "VolumeUp" is
		// stored under "VOLUMEUP". Errors are ignored and the map keeps its previous contents.
		String jsonPayload = buildJSONPayload("getRemoteControllerInfo");
		String uri = "http://" + getServiceDescription().getIpAddress() + "/sony/system";
		
		ResponseListener<Object> listener = new ResponseListener<Object>() {

			@Override
			public void onSuccess(Object object) {
				try {
					JSONObject resultJSON = new JSONObject((String)object);
					JSONArray resultArray = resultJSON.getJSONArray("result");
					
					// The second element of result is taken as the list of name/value pairs; the
					// first element is not read.
					JSONArray jsonArray = (JSONArray) resultArray.get(1);
					
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject info = jsonArray.getJSONObject(i);
						
						String key = info.getString("name");
						String value = info.getString("value");
						if (key != null && value != null) {
							registeredKeys.put(key.toUpperCase(), value);
						}
					}
				} catch (JSONException e) {
					// A malformed reply stops the loop, but entries stored before the bad one stay
					// in registeredKeys.
					e.printStackTrace();
				}
			}

			@Override
			public void onError(ServiceCommandError error) {
				
			}
		};

		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, jsonPayload, listener);
		command.setHttpMethod("POST");
		command.send();
	}

	private String buildPairingPayload() {
		// Builds an actRegister request whose params are the client object followed by an array
		// holding one WOL function entry. The clientid comes from Util.uniqueID. Returns null if
		// building the JSON throws.
		String result = null;
		try {
			JSONObject clientParams = new JSONObject();
			clientParams.put("clientid", Util.uniqueID());
			clientParams.put("nickname", "Sonyfy");
			clientParams.put("level", "private");
			
			JSONObject wolParams = new JSONObject();
			wolParams.put("value", "yes");
			wolParams.put("function", "WOL");
			
			JSONArray functionsArray = new JSONArray();
			functionsArray.put(wolParams);
			
			JSONArray paramsArray = new JSONArray();
			paramsArray.put(clientParams);
			paramsArray.put(functionsArray);
			
			
			result = buildJSONPayload("actRegister", paramsArray);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private String buildJSONPayload (String methodName) {
		return buildJSONPayload(methodName, null);
	}
	
	private String buildJSONPayload (String methodName, JSONArray paramsArray) {
		// Wraps a method name in the envelope the device expects: method, params, id 1 and version
		// "1.0". For example, buildJSONPayload("getPowerStatus") yields method "getPowerStatus"
		// with empty params. A null params array becomes an empty array.
		String result = null;
		try {
			JSONObject resultObject = new JSONObject();
			
			resultObject.put("method", methodName);
			
			if (paramsArray == null) {
				paramsArray = new JSONArray();
			}
			
			resultObject.put("params", paramsArray);
			resultObject.put("id", 1);
			resultObject.put("version", "1.0");
			
			// Encodes to UTF-8 and decodes with the platform default charset; where that default
			// is UTF-8, the string comes back unchanged.
			result = new String(resultObject.toString().getBytes(Charset.forName("UTF-8")));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	//If we set true then we add additional headers to request for pairing
	private ServiceCommand<ResponseListener<Object>> buildCommand (String pairingCode, ResponseListener<Object> listener, boolean addExtraHeaders) {
		
		// Every access-control request carries the same registration payload whatever the code;
		// probe and PIN requests differ only in the headers added below.
		String jsonPayload = buildPairingPayload();
		String uri = "http://" + getServiceDescription().getIpAddress() + "/sony/accessControl";
		
		ServiceCommand<ResponseListener<Object>> result = new ServiceCommand<ResponseListener<Object>>(this, uri, jsonPayload, listener);
		result.setHttpMethod("POST");
		
		if (addExtraHeaders) {
			// Basic credentials with an empty user name and the PIN as password: PIN 1234 gives
			// ":1234", which encodes to "OjEyMzQ=". NO_WRAP keeps the value on a single header
			// line.
			String authorization = ":" + pairingCode;
			authorization = "Basic " + Base64.encodeToString(authorization.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
			result.setHeader("Authorization", authorization);
	
			result.setHeader("Connection", "keep-alive");
		}
		
		return result;
	}
	

	@Override
	public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
		// Each supported capability class returns its own level getter; any other class is
		// NOT_SUPPORTED. For MediaPlayer this yields the null returned by
		// getMediaPlayerCapabilityLevel.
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
		} else if (clazz.equals(MediaPlayer.class)) {
			return getMediaPlayerCapabilityLevel();
		} else if (clazz.equals(Launcher.class)) {
			return getLauncherCapabilityLevel();
		}

		return CapabilityPriorityLevel.NOT_SUPPORTED;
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
		// Each navigation and volume method maps to one KeyCode and behaves like sendKeyCode: a
		// not-supported error until registeredKeys holds the matching name.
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
		// Maps to CONFIRM, not ENTER; the two are separate codes in the switch.
		sendKeyCode(KeyCode.CONFIRM, listener);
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
		// INFO is translated to the DISPLAY virtual code inside sendKeyCode.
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
		// Power is driven through remote keys, so both directions need the key list fetched after
		// pairing.
		sendKeyCode(KeyCode.POWER, listener);
	}

	@Override
	public void powerOn(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.POWER_ON, listener);
	}
	
	@Override
	public void powerStatus(final ResponseListener<PowerStatus> listener) {
		ResponseListener<Object> responseListener = new ResponseListener<Object>() {
			@Override
			public void onError(ServiceCommandError error) {
				Util.postError(listener, error);
			}

			@Override
			public void onSuccess(Object object) {
				try {
					JSONObject resultJSON = new JSONObject((String) object);
					JSONArray resultArray = resultJSON.getJSONArray("result");

					JSONObject statusObject = resultArray.getJSONObject(0);

					// get throws JSONException when status is absent, so a missing field reaches
					// the catch below rather than the null check.
					String status = (String) statusObject.get("status");

					if (status != null) {
						if (status.equalsIgnoreCase("active")) {
							Util.postSuccess(listener, PowerStatus.ActivePowerStatus);
						} else if (status.equalsIgnoreCase("off")) {
							Util.postSuccess(listener, PowerStatus.OffPowerStatus);
						} else if (status.equalsIgnoreCase("standby")) {
							Util.postSuccess(listener, PowerStatus.StandByPowerStatus);
						} else {
							Util.postError(listener, null);
						}
					} else {
						Util.postError(listener, null);
					}
				} catch (JSONException e) {
					Util.postError(listener, null);
					e.printStackTrace();
				}
			}
		};
		
		String jsonPayload = buildJSONPayload("getPowerStatus");
		String uri = "http://" + getServiceDescription().getIpAddress() + "/sony/system";
		
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, jsonPayload, responseListener);
		command.setHttpMethod("POST");
		command.send();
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
	public void instantReplay(ResponseListener<Object> listener) {
		//not supported	
	}

	@Override
	public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		String value = null;

		String requestKey = null;
		switch (keyCode) {
		case POWER:
			requestKey = SonyVirtualKeyCodes.POWER.getCode();
			break;
		case POWER_ON:
			requestKey = SonyVirtualKeyCodes.POWER_ON.getCode();
			break;
		case NUM_0:
			requestKey = SonyVirtualKeyCodes.NUMBER_0.getCode();
			break;
		case NUM_1:
			requestKey = SonyVirtualKeyCodes.NUMBER_1.getCode();
			break;
		case NUM_2:
			requestKey = SonyVirtualKeyCodes.NUMBER_2.getCode();
			break;
		case NUM_3:
			requestKey = SonyVirtualKeyCodes.NUMBER_3.getCode();
			break;
		case NUM_4:
			requestKey = SonyVirtualKeyCodes.NUMBER_4.getCode();
			break;
		case NUM_5:
			requestKey = SonyVirtualKeyCodes.NUMBER_5.getCode();
			break;
		case NUM_6:
			requestKey = SonyVirtualKeyCodes.NUMBER_6.getCode();
			break;
		case NUM_7:
			requestKey = SonyVirtualKeyCodes.NUMBER_7.getCode();
			break;
		case NUM_8:
			requestKey = SonyVirtualKeyCodes.NUMBER_8.getCode();
			break;
		case NUM_9:
			requestKey = SonyVirtualKeyCodes.NUMBER_9.getCode();
			break;
		case NUMBER_11:
			requestKey = SonyVirtualKeyCodes.NUMBER_11.getCode();
			break;
		case NUMBER_12:
			requestKey = SonyVirtualKeyCodes.NUMBER_12.getCode();
			break;
		case KEY_LEFT:
			requestKey = SonyVirtualKeyCodes.KEY_LEFT.getCode();
			break;
		case KEY_RIGHT:
			requestKey = SonyVirtualKeyCodes.KEY_RIGHT.getCode();
			break;
		case KEY_UP:
			requestKey = SonyVirtualKeyCodes.KEY_UP.getCode();
			break;
		case KEY_DOWN:
			requestKey = SonyVirtualKeyCodes.KEY_DOWN.getCode();
			break;
		case HOME:
			requestKey = SonyVirtualKeyCodes.HOME.getCode();
			break;
		case HDMI1:
			requestKey = SonyVirtualKeyCodes.HDMI1.getCode();
			break;
		case HDMI2:
			requestKey = SonyVirtualKeyCodes.HDMI2.getCode();
			break;
		case HDMI3:
			requestKey = SonyVirtualKeyCodes.HDMI3.getCode();
			break;
		case HDMI4:
			requestKey = SonyVirtualKeyCodes.HDMI4.getCode();
			break;
		case TOP_MENU:
			requestKey = SonyVirtualKeyCodes.TOP_MENU.getCode();
			break;
		case BACK:
			requestKey = SonyVirtualKeyCodes.BACK.getCode();
			break;
		case ENTER:
			requestKey = SonyVirtualKeyCodes.ENTER.getCode();
			break;
		case GUIDE:
			requestKey = SonyVirtualKeyCodes.GUIDE.getCode();
			break;
		case EXIT:
			requestKey = SonyVirtualKeyCodes.EXIT.getCode();
			break;
		case SOURCE:
			requestKey = SonyVirtualKeyCodes.SOURCE.getCode();
			break;
		case THREED:
			requestKey = SonyVirtualKeyCodes.THREED.getCode();
			break;
		case SUBTITLE:
			requestKey = SonyVirtualKeyCodes.SUBTITLE.getCode();
			break;
		case PLAY:
			requestKey = SonyVirtualKeyCodes.PLAY.getCode();
			break;
		case PAUSE:
			requestKey = SonyVirtualKeyCodes.PAUSE.getCode();
			break;
		case STOP:
			requestKey = SonyVirtualKeyCodes.STOP.getCode();
			break;
		case FAST_FORWARD:
			requestKey = SonyVirtualKeyCodes.FAST_FORWARD.getCode();
			break;
		case REWIND:
			requestKey = SonyVirtualKeyCodes.REWIND.getCode();
			break;
		case SKIP_FORWARD:
			requestKey = SonyVirtualKeyCodes.SKIP_FORWARD.getCode();
			break;
		case SKIP_BACKWARD:
			requestKey = SonyVirtualKeyCodes.SKIP_BACKWARD.getCode();
			break;
		case RECORD:
			requestKey = SonyVirtualKeyCodes.RECORD.getCode();
			break;
		case VOLUME_UP:
			requestKey = SonyVirtualKeyCodes.VOLUME_UP.getCode();
			break;
		case VOLUME_DOWN:
			requestKey = SonyVirtualKeyCodes.VOLUME_DOWN.getCode();
			break;
		case MUTE:
			requestKey = SonyVirtualKeyCodes.MUTE.getCode();
			break;
		case CHANNEL_UP:
			requestKey = SonyVirtualKeyCodes.CHANNEL_UP.getCode();
			break;
		case CHANNEL_DOWN:
			requestKey = SonyVirtualKeyCodes.CHANNEL_DOWN.getCode();
			break;
		case BLUE:
			requestKey = SonyVirtualKeyCodes.BLUE.getCode();
			break;
		case GREEN:
			requestKey = SonyVirtualKeyCodes.GREEN.getCode();
			break;
		case RED:
			requestKey = SonyVirtualKeyCodes.RED.getCode();
			break;
		case YELLOW:
			requestKey = SonyVirtualKeyCodes.YELLOW.getCode();
			break;
		case KEY_CURSOR_DOWN:
			requestKey = SonyVirtualKeyCodes.KEY_CURSOR_DOWN.getCode();
			break;
		case KEY_CURSOR_UP:
			requestKey = SonyVirtualKeyCodes.KEY_CURSOR_UP.getCode();
			break;
		case KEY_CURSOR_LEFT:
			requestKey = SonyVirtualKeyCodes.KEY_CURSOR_LEFT.getCode();
			break;
		case KEY_CURSOR_RIGHT:
			requestKey = SonyVirtualKeyCodes.KEY_CURSOR_RIGHT.getCode();
			break;
		case DPAD_CENTER:
			requestKey = SonyVirtualKeyCodes.DPAD_CENTER.getCode();
			break;
		case TV_RADIO:
			requestKey = SonyVirtualKeyCodes.TV_RADIO.getCode();
			break;
		case TV:
			requestKey = SonyVirtualKeyCodes.TV.getCode();
			break;
		case TV_INPUT:
			requestKey = SonyVirtualKeyCodes.TV_INPUT.getCode();
			break;
		case SYNC_MENU:
			requestKey = SonyVirtualKeyCodes.SYNC_MENU.getCode();
			break;
		case CLOSED_CAPTION:
			requestKey = SonyVirtualKeyCodes.CLOSED_CAPTION.getCode();
			break;
		case WIDE:
			requestKey = SonyVirtualKeyCodes.WIDE.getCode();
			break;
		case ACTIONMENU:
			requestKey = SonyVirtualKeyCodes.ACTIONMENU.getCode();
			break;
		case NETFLIX:
			requestKey = SonyVirtualKeyCodes.NETFLIX.getCode();
			break;	
		case HELP:
			requestKey = SonyVirtualKeyCodes.HELP.getCode();
			break;
		case OPTIONS:
			requestKey = SonyVirtualKeyCodes.OPTIONS.getCode();
			break;
		case DIGITALTOGGLE:
			requestKey = SonyVirtualKeyCodes.DIGITALTOGGLE.getCode();
			break;
		case DIGITAL:
			requestKey = SonyVirtualKeyCodes.DIGITAL.getCode();
			break;
		case AUDIO:
			requestKey = SonyVirtualKeyCodes.AUDIO.getCode();
			break;
		case CONFIRM:
			requestKey = SonyVirtualKeyCodes.CONFIRM.getCode();
			break;
		case INFO:
			// The remote names differ here: INFO sends DISPLAY and PREVIOUS_CHANNEL sends JUMP.
			requestKey = SonyVirtualKeyCodes.DISPLAY.getCode();
			break;
		case PREVIOUS_CHANNEL:
			requestKey = SonyVirtualKeyCodes.JUMP.getCode();
			break;
		case DUX:
			requestKey = SonyVirtualKeyCodes.DUX.getCode();
			break;
		case ONETOUCHVIEW:
			requestKey = SonyVirtualKeyCodes.ONETOUCHVIEW.getCode();
			break;
		default:
			// Any KeyCode not listed leaves requestKey null and ends in the not-supported error.
			break;
		}
	
		if (requestKey != null) {
			// Keys were stored upper-cased, so a match needs getCode to return the upper-case form
			// of the device's name.
			value = registeredKeys.get(requestKey);
			
			if (value != null) {
				// The looked-up value is inserted into the envelope as-is, between the IRCCCode
				// tags.
				String payloadString = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"><IRCCCode>" + value + "</IRCCCode></u:X_SendIRCC></s:Body></s:Envelope>";
				
				String uri = "http://" + getServiceDescription().getIpAddress() + "/sony/IRCC";
				
				// Same charset round trip as in buildJSONPayload.
				String payload = new String(payloadString.getBytes(Charset.forName("UTF-8")));
				
				ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, payload, listener);
				// SOAP 1.1 expects the action as a quoted string, hence the escaped quotes inside
				// the value.
				command.setHeader("SOAPACTION", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"");
				command.setHttpMethod("POST");
				command.send();
				// Returning here means the not-supported error below is posted only when no
				// request was sent.
				return;
			}
		}
		Util.postError(listener, ServiceCommandError.notSupported());
	}
	@Override
	public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		//nothing to do
	}
	
	@Override
	public Launcher getLauncher() {
		return this;
	}

	@Override
	public CapabilityPriorityLevel getLauncherCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {
		// A null appInfo does nothing and never calls the listener; the launch helpers below pass
		// hasApp results, which are null when no app matches.
		if (appInfo != null) {
			launchApp(appInfo.getId(), listener);
		}
	}

	@Override
	public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
		// params will not be handled
		launchAppWithInfo(appInfo, listener);
	}

	@Override
	public void launchApp(String appId, final AppLaunchListener listener) {
		// POSTs with no body to the DIAL app path, with appId appended unencoded. Because
		// sendCommand accepts 200 or 201, both count as launched, and the listener gets a
		// LaunchSession built from this service alone. A null appId does nothing.
		if (appId != null) {
			
			String uri = "http://" + getServiceDescription().getIpAddress() + "/DIAL/apps/" + appId;
			
			ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, new ResponseListener<Object>() {
				@Override
				public void onSuccess(Object object) {
					Util.postSuccess(listener, new LaunchSession(SonyService.this));
				}

				@Override
				public void onError(ServiceCommandError error) {
					Util.postError(listener, error);
				}
			});
			command.setHttpMethod("POST");
			command.send();	
		}
	}
	
	@Override
	public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
		// The session is ignored; closing sends the EXIT key, which acts on whatever is in the
		// foreground.
		sendKeyCode(KeyCode.EXIT, listener);
	}

	public void getAppList(final AppListListener listener) {
		// GETs the app list XML and parses it with SonyApplicationListParser through SAX. On
		// success registeredApps is replaced and the list is posted. An empty body, or any
		// encoding, parser or I/O exception, posts nothing and leaves registeredApps unchanged.
		ResponseListener<Object> responseListener = new ResponseListener<Object>() {
			@Override
			public void onError(ServiceCommandError error) {
				Util.postError(listener, error);
			}

			@Override
			public void onSuccess(Object object) {
				String xmlResponse = (String) object;

				if (!TextUtils.isEmpty(xmlResponse)) {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser;
					
					try {
						// SAXParser reads a stream, so the response string is turned back into
						// UTF-8 bytes.
						InputStream xmlStream = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));
						parser = factory.newSAXParser();
						SonyApplicationListParser appListHandler = new SonyApplicationListParser();
						parser.parse(xmlStream, appListHandler);
						
						List<AppInfo> applicationList = appListHandler.getApplicationList();
						// Stored before posting, so hasApp already sees the new list by the time
						// the listener runs.
						registeredApps = applicationList;
						Util.postSuccess(listener, applicationList);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		};

		String uri = "http://" + getServiceDescription().getIpAddress() + "/DIAL/sony/applist";

		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, responseListener);
		command.setHttpMethod("GET");
		command.send();
	}
	
	@Override
	public void getRunningApp(AppInfoListener listener) {
		//not supported
	}

	@Override
	public ServiceSubscription<AppInfoListener> subscribeRunningApp(
			AppInfoListener listener) {
		//not supported
		return null;
	}

	@Override
	public void getAppState(LaunchSession launchSession, AppStateListener listener) {
		//not supported
	}

	@Override
	public ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession,
			AppStateListener listener) {
		//not supported
		return null;
	}

	@Override
	public void launchBrowser(String url, AppLaunchListener listener) {
		// The url argument is not used; this only opens the browser app if the cached list has it.
		AppInfo appInfo = hasApp("com.sony.dtv.com.opera.sdk.example.com.opera.sdk.example.SonyBrowserUiActivity", "Internet Browser");
		launchAppWithInfo(appInfo, listener);
	}

	@Override
	public void launchYouTube(String contentId, AppLaunchListener listener) {
		launchYouTube(null, 0, null);
	}

	@Override
	public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
		AppInfo appInfo = hasApp("com.sony.dtv.com.google.android.youtube.tv.com.google.android.apps.youtube.tv.activity.TvGuideActivity", "YouTube");
		launchAppWithInfo(appInfo, listener);
	}

	@Override
	public void launchNetflix(String contentId, AppLaunchListener listener) {
		AppInfo appInfo = hasApp("com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity", "Netflix");
		
		// When the app is not in the cached list, this falls back to sending the matching remote
		// key. That path passes a null listener, so the caller's listener is not notified.
		if (appInfo != null) {
			launchAppWithInfo(appInfo, listener);
		} else {
			sendKeyCode(KeyCode.NETFLIX, null);
		}
	}

	@Override
	public void launchHulu(String contentId, AppLaunchListener listener) {
		// With a null id, this lookup can only match by name.
		AppInfo appInfo = hasApp(null, "Hulu");
		launchAppWithInfo(appInfo, listener);
	}

	@Override
	public void launchAppStore(String appId, AppLaunchListener listener) {
		AppInfo appInfo = hasApp("com.sony.dtv.com.android.vending.com.google.android.finsky.activities.TvMainActivity", "Play Store");
		launchAppWithInfo(appInfo, listener);
	}
	
	private AppInfo hasApp(String appID, String appName) {
		// Returns the first app in list order that matches either the id or the name, ignoring
		// case. An earlier app matching only by name therefore wins over a later one matching by
		// id. Before the list is fetched the list is empty and the result is null.
		for (AppInfo appInfo : registeredApps) {
			if (appID != null && appInfo.getId().equalsIgnoreCase(appID)) {
				return appInfo;
			} else if (appName != null && appInfo.getName().equalsIgnoreCase(appName)) {
				return appInfo;
			}
		}
		
		return null;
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
		// Transport controls are remote keys too; previous and next below map to SKIP_BACKWARD and
		// SKIP_FORWARD.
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
		//not supported
	}

	@Override
	public void getDuration(DurationListener listener) {
		//not supported
	}

	@Override
	public void getPosition(PositionListener listener) {
		//not supported
	}

	@Override
	public void getPlayState(PlayStateListener listener) {
		//not supported
	}

	@Override
	public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
		//not supported
		return null;
	}

	@Override
	public MediaPlayer getMediaPlayer() {
		// Returns null, so callers get no MediaPlayer from this service; the capability level
		// getter below also returns null rather than a level.
		return null;
	}

	@Override
	public CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
		return null;
	}

	@Override
	public void getMediaInfo(MediaInfoListener listener) {
		//not supported
	}

	@Override
	public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
		//not supported
		return null;
	}

	@Override
	public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
		//not supported
	}

	@Override
	public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
		//not supported
	}

	@Override
	public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
		//not supported
	}

	@Override
	public void displayImage(String url, String mimeType, String title, String description, String iconSrc, LaunchListener listener) {
		//not supported
	}

	@Override
	public void playMedia(String url, String mimeType, String title, String description, String iconSrc, boolean shouldLoop, LaunchListener listener) {
		//not supported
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
		//not supported
	}

	@Override
	public void disconnectMouse() {
		//not supported
	}

	@Override
	public boolean touchEnabled() {
		return true;
	}

	@Override
	public void move(double dx, double dy) {
		//not supported
	}

	@Override
	public void move(PointF distance) {
		//not supported
	}

	@Override
	public void scroll(double dx, double dy) {
		//not supported
	}

	@Override
	public void scroll(PointF distance) {
		//not supported
	}

	@Override
	public void click() {
		// Sends DPAD_CENTER with a null listener, so the outcome of the key press is not reported.
		sendKeyCode(KeyCode.DPAD_CENTER, null);
		
	}

	@Override
	public void move(KeyCode keyCode) {
		// Any KeyCode is passed straight through, including non-directional ones, with no
		// listener.
		sendKeyCode(keyCode, null);
	}

	@Override
	public void release(double dx, double dy) {
		//not supported
	}

	@Override
	public void release(KeyCode keyCode) {
		//not supported
	}

	@Override
	public TextInputControl getTextInputControl() {
		return this;
	}

	@Override
	public CapabilityPriorityLevel getTextInputControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener) {
		// Returns null and does not add the listener to keyboardListeners.
		return null;
	}

	@Override
	public void sendText(String input) {
		//not supported
	}

	@Override
	public void sendEnter() {
		//not supported
	}

	@Override
	public void sendDelete() {
		//not supported
	}
	
	public void sendCommand (final ServiceCommand<?> commandParam) {
		// Runs the whole exchange on a background thread; results reach the listener through
		// Util.postSuccess and Util.postError. The method string picks the HTTP verb, and only a
		// POST attaches the payload. Command headers and all stored cookies are added, and any
		// Set-Cookie reply is saved. Status 200 or 201 counts as success with the body string as
		// the result; any other status becomes ServiceCommandError.getError(status).
		Util.runInBackground(new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				
				// Every command built in this class carries a ResponseListener<Object>, which
				// makes this cast hold for them.
				ServiceCommand<ResponseListener<Object>> command = (ServiceCommand<ResponseListener<Object>>) commandParam;

				Object payload = command.getPayload();
				
				try {
					HttpConnection connection = HttpConnection.newInstance(URI.create(command.getTarget()));
					
					if (command.getHttpMethod().equalsIgnoreCase("POST")) {
						if (payload != null) {
							// The payload is sent only for POST; bodies on GET, DELETE or PUT
							// commands are not attached.
							connection.setHeader("Content-Length", String.valueOf(payload.toString().length()));
							connection.setPayload(payload.toString());
						}
						connection.setMethod(HttpConnection.Method.POST);
					}
					else if (command.getHttpMethod().equalsIgnoreCase("DELETE")) {
						connection.setMethod(HttpConnection.Method.DELETE);
					}
					else if (command.getHttpMethod().equalsIgnoreCase("GET")) {
						connection.setMethod(HttpConnection.Method.GET);
					}
					else if (command.getHttpMethod().equalsIgnoreCase("PUT")) {
						connection.setMethod(HttpConnection.Method.PUT);
					}
					
					// Headers from buildCommand and sendKeyCode, such as Authorization, Connection
					// and SOAPACTION, are copied onto the connection here.
					HashMap<String, String> headers = command.getHeaders();
					if (!headers.isEmpty()) {
						for (String key : headers.keySet()) {
							connection.setHeader(key, headers.get(key));
						}
					}
					
					if (cookieManager.getCookieStore().getCookies().size() > 0) {
						// Sends every stored cookie, whatever host it came from, joined with
						// semicolons in HttpCookie string form.
						connection.setHeader("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
					}
					
					connection.execute();
						
					int statusCode = connection.getResponseCode();
					String cookie = connection.getResponseHeader("Set-Cookie");
					if (cookie != null) {
						// Only the first cookie parsed from the header is kept; it is stored with
						// a null URI.
						cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
					}
					
					// 201 Created is DIAL's answer to an app launch
					if (statusCode == 200 || statusCode == 201) {
						// The body is passed as an Object; callers such as powerStatus and
						// getAppList cast it back to String.
						Util.postSuccess(command.getResponseListener(), connection.getResponseString());
					}
					else {
						// showPairingKeyOnTV reads the code of this error to tell a 401 apart from
						// other failures.
						Util.postError(command.getResponseListener(), ServiceCommandError.getError(statusCode));
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Code 0 marks a network failure, which the pairing probe reports with its
					// connect-failed message.
					Util.postError(command.getResponseListener(), new ServiceCommandError(0, e.getMessage(), null));
				}
			}
		});
	}
}
