// Small working replacement for Connect SDK's Launcher, written from this project's callers: not the real library.
package com.connectsdk.service.capability;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.List;

public interface Launcher extends CapabilityMethods {
	interface AppListListener extends ResponseListener<List<AppInfo>> {
	}

	interface AppLaunchListener extends ResponseListener<LaunchSession> {
	}

	interface AppInfoListener extends ResponseListener<AppInfo> {
	}

	/**
	 * In this stub the app state arrives as a plain Object, unlike Connect SDK, where this
	 * listener takes a Launcher.AppState.
	 */
	interface AppStateListener extends ResponseListener<Object> {
	}

	Launcher getLauncher();

	CapabilityPriorityLevel getLauncherCapabilityLevel();

	void getAppList(AppListListener listener);

	void launchApp(String appId, AppLaunchListener listener);

	void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener);

	void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener);

	void closeApp(LaunchSession launchSession, ResponseListener<Object> listener);

	void getRunningApp(AppInfoListener listener);

	ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener);

	void getAppState(LaunchSession launchSession, AppStateListener listener);

	ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener);

	void launchBrowser(String url, AppLaunchListener listener);

	void launchYouTube(String contentId, AppLaunchListener listener);

	void launchYouTube(String contentId, float startTime, AppLaunchListener listener);

	void launchNetflix(String contentId, AppLaunchListener listener);

	void launchHulu(String contentId, AppLaunchListener listener);

	void launchAppStore(String appId, AppLaunchListener listener);
}
