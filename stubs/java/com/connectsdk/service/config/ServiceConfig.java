// Small working replacement for Connect SDK's ServiceConfig, written from this project's callers: not the real library.
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

/** What a service keeps about one TV between connections (its UUID here; subclasses add keys). */
public class ServiceConfig {
	public interface ServiceConfigListener {
		void onServiceConfigUpdate(ServiceConfig serviceConfig);
	}

	private static final String KEY_UUID = "UUID";

	private final String serviceUUID;
	private ServiceConfigListener listener;

	public ServiceConfig(String serviceUUID) {
		this.serviceUUID = serviceUUID;
	}

	public ServiceConfig(JSONObject obj) {
		this.serviceUUID = obj.optString(KEY_UUID, null);
	}

	public String getServiceUUID() {
		return serviceUUID;
	}

	public ServiceConfigListener getListener() {
		return listener;
	}

	public void setListener(ServiceConfigListener listener) {
		this.listener = listener;
	}

	protected void notifyUpdate() {
		if (listener != null) {
			listener.onServiceConfigUpdate(this);
		}
	}

	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(KEY_UUID, serviceUUID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
