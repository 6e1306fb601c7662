/*
 * Adds three Samsung session strings to the base service config: a session key, a session ID and a
 * pairing key. The JSON constructor reads them back, each setter calls notifyUpdate after storing
 * its value, and toJSONObject adds the three fields to the object the base class builds, so its
 * output can be fed back into the JSON constructor.
 */
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungServiceConfig extends ServiceConfig {
	private final static String KEY_SESSION_KEY = "sessionKey";
	private final static String KEY_SESSION_ID = "sessionID";
	private final static String KEY_PAIRING_KEY = "pairingKey";

	private String sessionKey;
	private String sessionID;
	private String pairingKey;

	public SamsungServiceConfig(String serviceUUID) {
		super(serviceUUID);
	}

	public SamsungServiceConfig(JSONObject obj) {
		super(obj);
		// optString gives an empty string, not null, for a missing key, so a field saved as null
		// comes back as an empty string.
		sessionKey = obj.optString(KEY_SESSION_KEY);
		sessionID = obj.optString(KEY_SESSION_ID);
		pairingKey = obj.optString(KEY_PAIRING_KEY);
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;

		notifyUpdate();
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;

		notifyUpdate();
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
			// org.json's put with a null value removes the key instead of storing it, so unset
			// fields are left out of the output.
			obj.put(KEY_SESSION_KEY, this.sessionKey);
			obj.put(KEY_SESSION_ID, this.sessionID);
			obj.put(KEY_PAIRING_KEY, this.pairingKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}
}
