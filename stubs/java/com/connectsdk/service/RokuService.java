// Small working replacement for Connect SDK's RokuService (Roku External Control Protocol over HTTP), written from this project's callers: not the real library.
package com.connectsdk.service;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Roku TV spoken to over ECP at the IP and port discovery found (8060): keys are
 * POST /keypress/<name>, apps come from GET /query/apps and start with POST /launch/<id>, the power
 * mode is read from GET /query/device-info. Requests go out one at a time, in order; answers reach
 * the listeners on the main thread. Members this project never calls on a Roku answer notSupported.
 */
public class RokuService extends DeviceService implements KeyControl, MediaControl, TextInputControl, PowerControl, Launcher {
	public static final String ID = "Roku";

	private static final Pattern POWER_MODE = Pattern.compile("<power-mode>([^<]*)</power-mode>");
	private static final Pattern APP = Pattern.compile("<app id=\"([^\"]*)\"[^>]*>([^<]*)</app>");

	private final ExecutorService requests = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "roku-ecp");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean connected;

	public RokuService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
		super(serviceDescription, serviceConfig);
	}

	public static DiscoveryFilter discoveryFilter() {
		return new DiscoveryFilter(ID, "roku:ecp");
	}

	private String url(String path) {
		return "http://" + serviceDescription.getIpAddress() + ":" + serviceDescription.getPort() + path;
	}

	private void request(String method, String path, ResponseListener<Object> listener) {
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, url(path), null, listener);
		command.setHttpMethod(method);
		command.send();
	}

	private void keypress(String key, ResponseListener<Object> listener) {
		request("POST", "/keypress/" + key, listener);
	}

	private static void notSupported(ResponseListener<?> listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	/** A 2xx answer posts its body to onSuccess; another status or no answer posts onError. */
	@Override
	public void sendCommand(final ServiceCommand<?> commandParam) {
		requests.execute(() -> {
			@SuppressWarnings("unchecked")
			ServiceCommand<ResponseListener<Object>> command = (ServiceCommand<ResponseListener<Object>>) commandParam;
			try {
				HttpConnection connection = HttpConnection.newInstance(URI.create(command.getTarget()));
				connection.setMethod(HttpConnection.Method.valueOf(command.getHttpMethod()));
				connection.execute();
				int code = connection.getResponseCode();
				if (code >= 200 && code < 300) {
					Util.postSuccess(command.getResponseListener(), (Object) connection.getResponseString());
				} else {
					Util.postError(command.getResponseListener(), ServiceCommandError.getError(code));
				}
			} catch (IOException e) {
				Util.postError(command.getResponseListener(), new ServiceCommandError(0, e.getMessage(), e));
			}
		});
	}

	/** ECP keeps no connection: connecting checks that the TV answers. */
	@Override
	public void connect() {
		// Unlike Connect SDK's RokuService, which counts itself connected at once without a
		// request, this stub first sends GET / and reports a connection failure when that gets no
		// 2xx answer.
		request("GET", "/", new ResponseListener<Object>() {
			@Override
			public void onSuccess(Object object) {
				connected = true;
				reportConnected(true);
			}

			@Override
			public void onError(ServiceCommandError error) {
				if (listener != null) {
					listener.onConnectionFailure(RokuService.this, error);
				}
			}
		});
	}

	@Override
	public void disconnect() {
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	@Override
	public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
		return clazz.isInstance(this) ? CapabilityPriorityLevel.HIGH : CapabilityPriorityLevel.NOT_SUPPORTED;
	}

	// KeyControl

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
		keypress("Up", listener);
	}

	@Override
	public void down(ResponseListener<Object> listener) {
		keypress("Down", listener);
	}

	@Override
	public void left(ResponseListener<Object> listener) {
		keypress("Left", listener);
	}

	@Override
	public void right(ResponseListener<Object> listener) {
		keypress("Right", listener);
	}

	@Override
	public void ok(ResponseListener<Object> listener) {
		keypress("Select", listener);
	}

	@Override
	public void back(ResponseListener<Object> listener) {
		keypress("Back", listener);
	}

	@Override
	public void home(ResponseListener<Object> listener) {
		keypress("Home", listener);
	}

	@Override
	public void info(ResponseListener<Object> listener) {
		keypress("Info", listener);
	}

	@Override
	public void volumeUp(ResponseListener<Object> listener) {
		keypress("VolumeUp", listener);
	}

	@Override
	public void volumeDown(ResponseListener<Object> listener) {
		keypress("VolumeDown", listener);
	}

	@Override
	public void volumeMute(ResponseListener<Object> listener) {
		keypress("VolumeMute", listener);
	}

	@Override
	public void channelUp(ResponseListener<Object> listener) {
		keypress("ChannelUp", listener);
	}

	@Override
	public void channelDown(ResponseListener<Object> listener) {
		keypress("ChannelDown", listener);
	}

	@Override
	public void instantReplay(ResponseListener<Object> listener) {
		keypress("InstantReplay", listener);
	}

	@Override
	public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		notSupported(listener);
	}

	@Override
	public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		notSupported(listener);
	}

	// MediaControl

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
		keypress("Play", listener);
	}

	@Override
	public void rewind(ResponseListener<Object> listener) {
		keypress("Rev", listener);
	}

	@Override
	public void fastForward(ResponseListener<Object> listener) {
		keypress("Fwd", listener);
	}

	@Override
	public void pause(ResponseListener<Object> listener) {
		notSupported(listener);
	}

	@Override
	public void stop(ResponseListener<Object> listener) {
		notSupported(listener);
	}

	@Override
	public void previous(ResponseListener<Object> listener) {
		notSupported(listener);
	}

	@Override
	public void next(ResponseListener<Object> listener) {
		notSupported(listener);
	}

	@Override
	public void seek(long position, ResponseListener<Object> listener) {
		notSupported(listener);
	}

	@Override
	public void getDuration(DurationListener listener) {
		notSupported(listener);
	}

	@Override
	public void getPosition(PositionListener listener) {
		notSupported(listener);
	}

	@Override
	public void getPlayState(PlayStateListener listener) {
		notSupported(listener);
	}

	@Override
	public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
		notSupported(listener);
		return null;
	}

	// TextInputControl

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
		notSupported(listener);
		return null;
	}

	/** One Lit_ keypress per character. */
	@Override
	public void sendText(String input) {
		for (int i = 0; i < input.length(); i = input.offsetByCodePoints(i, 1)) {
			String character = input.substring(i, input.offsetByCodePoints(i, 1));
			try {
				keypress("Lit_" + URLEncoder.encode(character, "UTF-8").replace("+", "%20"), null);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public void sendEnter() {
		keypress("Enter", null);
	}

	@Override
	public void sendDelete() {
		keypress("Backspace", null);
	}

	// PowerControl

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
		keypress("PowerOff", listener);
	}

	@Override
	public void powerOn(ResponseListener<Object> listener) {
		keypress("PowerOn", listener);
	}

	/** power-mode PowerOn is active; DisplayOff and Ready are stand-by; any other is off. */
	@Override
	public void powerStatus(final ResponseListener<PowerStatus> listener) {
		request("GET", "/query/device-info", new ResponseListener<Object>() {
			@Override
			public void onSuccess(Object object) {
				Matcher m = POWER_MODE.matcher((String) object);
				String mode = m.find() ? m.group(1).trim() : "";
				PowerStatus status;
				if (mode.equals("PowerOn")) {
					status = PowerStatus.ActivePowerStatus;
				} else if (mode.equals("DisplayOff") || mode.equals("Ready")) {
					status = PowerStatus.StandByPowerStatus;
				} else {
					status = PowerStatus.OffPowerStatus;
				}
				if (listener != null) {
					listener.onSuccess(status);
				}
			}

			@Override
			public void onError(ServiceCommandError error) {
				if (listener != null) {
					listener.onError(error);
				}
			}
		});
	}

	// Launcher

	@Override
	public Launcher getLauncher() {
		return this;
	}

	@Override
	public CapabilityPriorityLevel getLauncherCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	/** Each app's icon is at /query/icon/<id>. */
	@Override
	public void getAppList(final AppListListener listener) {
		request("GET", "/query/apps", new ResponseListener<Object>() {
			@Override
			public void onSuccess(Object object) {
				List<AppInfo> apps = new ArrayList<AppInfo>();
				Matcher m = APP.matcher((String) object);
				while (m.find()) {
					AppInfo app = new AppInfo();
					app.setId(m.group(1));
					app.setName(m.group(2).replace("&amp;", "&"));
					app.setIconURL(url("/query/icon/" + m.group(1)));
					apps.add(app);
				}
				if (listener != null) {
					listener.onSuccess(apps);
				}
			}

			@Override
			public void onError(ServiceCommandError error) {
				if (listener != null) {
					listener.onError(error);
				}
			}
		});
	}

	@Override
	public void launchApp(final String appId, final AppLaunchListener listener) {
		request("POST", "/launch/" + appId, new ResponseListener<Object>() {
			@Override
			public void onSuccess(Object object) {
				if (listener != null) {
					listener.onSuccess(new LaunchSession(RokuService.this));
				}
			}

			@Override
			public void onError(ServiceCommandError error) {
				if (listener != null) {
					listener.onError(error);
				}
			}
		});
	}

	@Override
	public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {
		launchApp(appInfo.getId(), listener);
	}

	@Override
	public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
		launchApp(appInfo.getId(), listener);
	}

	/** ECP cannot close one app: Home leaves it. */
	@Override
	public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
		keypress("Home", listener);
	}

	@Override
	public void getRunningApp(AppInfoListener listener) {
		notSupported(listener);
	}

	@Override
	public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
		notSupported(listener);
		return null;
	}

	@Override
	public void getAppState(LaunchSession launchSession, AppStateListener listener) {
		notSupported(listener);
	}

	@Override
	public ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
		notSupported(listener);
		return null;
	}

	@Override
	public void launchBrowser(String url, AppLaunchListener listener) {
		notSupported(listener);
	}

	@Override
	public void launchYouTube(String contentId, AppLaunchListener listener) {
		notSupported(listener);
	}

	@Override
	public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
		notSupported(listener);
	}

	@Override
	public void launchNetflix(String contentId, AppLaunchListener listener) {
		notSupported(listener);
	}

	@Override
	public void launchHulu(String contentId, AppLaunchListener listener) {
		notSupported(listener);
	}

	@Override
	public void launchAppStore(String appId, AppLaunchListener listener) {
		notSupported(listener);
	}
}
