/*
 * Carries a Sony TV's pairing key on top of the base service config. The key is read from the
 * config JSON and written back to it under the "pairingKey" name, and setPairingKey reports each
 * change through notifyUpdate.
 */
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the pairing key (the PIN the TV showed) to the base service config.
 */
public class SonyServiceConfig extends ServiceConfig {
	private final static String KEY_PAIRING_KEY = "pairingKey";

	private String pairingKey;

	public SonyServiceConfig(String serviceUUID) {
		super(serviceUUID);
	}

	public SonyServiceConfig(JSONObject obj) {
		super(obj);
		// optString gives an empty string, not null, when the JSON has no pairing key.
		pairingKey = obj.optString(KEY_PAIRING_KEY);
	}

	public String getPairingKey() {
		return pairingKey;
	}

	public void setPairingKey(String pairingKey) {
		this.pairingKey = pairingKey;

		notifyUpdate();
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = super.toJSONObject();

		try {
			obj.put(KEY_PAIRING_KEY, this.pairingKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}
}
