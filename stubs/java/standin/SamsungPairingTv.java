// Stand-in for a Samsung TV of the H/J series (a device, not a real one): PIN pairing over HTTP on
// 127.0.0.1:8080 (/ws/pairing steps 0-2, DELETE /ws/apps/CloudPINPage/run) and the socket.io 0.9
// remote-control channel on 127.0.0.1:8000 (namespace /com.samsung.companion). It checks the
// pairing the way the stand-in SecurePairingApi computes it (labelled SHA-256 digests of PIN and
// nonce; bodies XOR'd with the session key) and keeps the pairing steps, keys, text and moves.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SamsungPairingTv extends SamsungTvServer {
	/**
	 * The PIN is fixed, while a real TV shows a PIN on its screen for each pairing.
	 */
	public final String pin = "4711";
	private static final String NAMESPACE = "/com.samsung.companion";
	private volatile String nonce = "";
	private volatile String sessionKey = "";

	public SamsungPairingTv() {
		super("SamsungPairingTv", 8080, 8000);
	}

	@Override
	protected String http(String method, String path, String body) {
		if (path.startsWith("/socket.io/1/")) {
			return UUID.randomUUID() + ":60:60:websocket";
		} else if (path.startsWith("/ws/apps/CloudPINPage/run") && method.equals("DELETE")) {
			record("pin page closed");
			return "";
		} else if (path.startsWith("/ws/pairing?step=0")) {
			record("pin shown " + pin);
			return "";
		} else if (path.startsWith("/ws/pairing?step=1") && field(body, "GeneratorClientHello").equals(digest("hello", pin))) {
			record("step 1");
			nonce = UUID.randomUUID().toString();
			return "{\"auth_data\":{\"auth_type\":\"SPC\",\"request_id\":\"0\",\"ServerHello\":\"" + nonce + "\"}}";
		} else if (path.startsWith("/ws/pairing?step=2") && field(body, "ClientAckMsg").equals(digest("ack", pin + nonce))) {
			record("step 2");
			sessionKey = digest("key", pin + nonce).substring(0, 32);
			return "{\"auth_data\":{\"auth_type\":\"SPC\",\"request_id\":\"0\",\"ServerAckMsg\":\""
					+ digest("serverack", pin + nonce) + "\",\"session_id\":\"7\"}}";
		}
		record("refused " + method + " " + path);
		return null;
	}

	@Override
	protected void onOpen(Socket socket, String path) throws IOException {
		record("open " + path.substring(0, path.lastIndexOf('/')));
		send(socket, "1::");
	}

	@Override
	protected void onText(Socket socket, String text) throws IOException {
		String[] packet = text.split(":", 4);
		if (text.equals("1::" + NAMESPACE)) {
			send(socket, text);
		} else if (packet[0].equals("5")) {
			JsonObject event = new JsonParser().parse(packet[3]).getAsJsonObject();
			JsonObject pack = event.getAsJsonArray("args").get(0).getAsJsonObject();
			String[] numbers = pack.get("body").getAsString().replaceAll("[\\[\\]]", "").split(",");
			byte[] key = sessionKey.getBytes(StandardCharsets.UTF_8);
			byte[] plain = new byte[numbers.length];
			for (int i = 0; i < plain.length; i++) {
				plain[i] = (byte) (Integer.parseInt(numbers[i]) ^ key[i % key.length]);
			}
			JsonObject json = new JsonParser().parse(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject body = json.has("body") ? json.getAsJsonObject("body") : json;
			String api = body.has("api") ? body.get("api").getAsString() : "";
			if (api.equals("SendRemoteKey")) {
				record(body.get("param2").getAsString() + " " + body.get("param3").getAsString());
			} else if (api.equals("SendKeyString")) {
				record("text " + new String(Base64.getMimeDecoder().decode(body.get("param2").getAsString()), StandardCharsets.UTF_8));
			} else {
				record(event.get("name").getAsString() + " " + (api.isEmpty() ? body.get("plugin").getAsString() : api));
			}
		}
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	private static String digest(String label, String value) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest((label + ":" + value).getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
