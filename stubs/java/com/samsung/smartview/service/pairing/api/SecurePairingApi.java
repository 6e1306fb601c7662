// Plain stand-in for the TV maker's secure pairing library: not the real library, and no real
// cryptography. Each step derives its answer from its inputs (labelled SHA-256 hex digests of the
// PIN and the TV's nonce), and bodies are XOR'd with the session key, so encryptbody1 and
// decryptbody1 undo each other. standin.SamsungPairingTv answers it the same way.
package com.samsung.smartview.service.pairing.api;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurePairingApi {
	private String pin = "";
	private String serverHello = "";

	/** Step 1 request: proves the PIN by its digest. */
	public String clientstep1(String pin) {
		this.pin = pin;
		return authData("GeneratorClientHello", digest("hello", pin), "0");
	}

	/** Step 2 request: answers the TV's ServerHello nonce with a digest of the PIN and nonce. */
	public String clientstep2(String response, String pin) {
		this.pin = pin;
		serverHello = field(response, "ServerHello");
		return authData("ClientAckMsg", digest("ack", pin + serverHello), field(response, "request_id"));
	}

	/**
	 * The session, as JSON with session_key and session_id; "{}" when the TV's ServerAckMsg does
	 * not prove it knows the same PIN and nonce.
	 */
	public String clientstep3(String response) {
		JsonObject session = new JsonObject();
		if (!serverHello.isEmpty() && digest("serverack", pin + serverHello).equals(field(response, "ServerAckMsg"))) {
			session.addProperty("session_key", digest("key", pin + serverHello).substring(0, 32));
			session.addProperty("session_id", field(response, "session_id"));
		}
		return session.toString();
	}

	public byte[] encryptbody1(byte[] key, byte[] data, int length) {
		return xor(key, data, length);
	}

	public byte[] decryptbody1(byte[] key, byte[] data, int length) {
		return xor(key, data, length);
	}

	private static byte[] xor(byte[] key, byte[] data, int length) {
		byte[] out = new byte[length];
		for (int i = 0; i < length; i++) {
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}

	private static String authData(String name, String value, String requestId) {
		JsonObject auth = new JsonObject();
		auth.addProperty("auth_type", "SPC");
		auth.addProperty("request_id", requestId);
		auth.addProperty(name, value);
		JsonObject json = new JsonObject();
		json.add("auth_Data", auth);
		return json.toString();
	}

	/** A string field anywhere in the reply, whether auth_data is nested or was an escaped string. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	private static String digest(String label, String value) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((label + ":" + value).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
