// Stand-in for a Sony TV (a device), not a real one: a plain HTTP server on loopback port 80 that
// answers what SonyService asks of a TV. /sony/accessControl pairs a client with the PIN it was
// given, /sony/system lists its remote-control keys and its power status, /sony/IRCC takes a key
// (only from a paired client), /DIAL/sony/applist lists its apps, POST /DIAL/apps/<id> launches one.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SonyTv {
	/** Its remote-control keys: command name and IRCC code. */
	public static final String[][] KEYS = {
			{"PowerOff", "AAAAAQAAAAEAAAAvAw=="}, {"WakeUp", "AAAAAQAAAAEAAAAuAw=="},
			{"Input", "AAAAAQAAAAEAAAAlAw=="}, {"Home", "AAAAAQAAAAEAAABgAw=="},
			{"Return", "AAAAAgAAAJcAAAAjAw=="}, {"Exit", "AAAAAQAAAAEAAABjAw=="},
			{"Options", "AAAAAgAAAJcAAAA2Aw=="}, {"Display", "AAAAAQAAAAEAAAA6Aw=="},
			{"Up", "AAAAAQAAAAEAAAB0Aw=="}, {"Down", "AAAAAQAAAAEAAAB1Aw=="},
			{"Left", "AAAAAQAAAAEAAAA0Aw=="}, {"Right", "AAAAAQAAAAEAAAAzAw=="},
			{"Confirm", "AAAAAQAAAAEAAABlAw=="}, {"VolumeUp", "AAAAAQAAAAEAAAASAw=="},
			{"VolumeDown", "AAAAAQAAAAEAAAATAw=="}, {"Mute", "AAAAAQAAAAEAAAAUAw=="},
			{"ChannelUp", "AAAAAQAAAAEAAAAQAw=="}, {"ChannelDown", "AAAAAQAAAAEAAAARAw=="},
			{"Play", "AAAAAgAAAJcAAAAaAw=="}, {"Pause", "AAAAAgAAAJcAAAAZAw=="},
			{"Stop", "AAAAAgAAAJcAAAAYAw=="}, {"Forward", "AAAAAgAAAJcAAAAcAw=="},
			{"Rewind", "AAAAAgAAAJcAAAAbAw=="}, {"Next", "AAAAAgAAAJcAAAA9Aw=="},
			{"Prev", "AAAAAgAAAJcAAAA8Aw=="}, {"Netflix", "AAAAAgAAABoAAAB8Aw=="}};

	/** Its apps: id, name. */
	public static final String[][] APPS = {
			{"com.sony.dtv.com.google.android.youtube.tv.com.google.android.apps.youtube.tv.activity.TvGuideActivity", "YouTube"},
			{"com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity", "Netflix"},
			{"com.sony.dtv.com.android.vending.com.google.android.finsky.activities.TvMainActivity", "Play Store"}};

	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** What getPowerStatus answers: "active", "standby" or "off". */
	public volatile String powerStatus = "active";

	private final String pin;
	private final String cookie = "auth=" + UUID.randomUUID();
	private final Set<String> pairedClients = Collections.synchronizedSet(new HashSet<String>());
	private HttpServer server;

	/** pin: the PIN the TV shows when a client asks to pair. */
	public SonyTv(String pin) {
		this.pin = pin;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/sony/accessControl", this::accessControl);
		server.createContext("/sony/system", this::system);
		server.createContext("/sony/IRCC", this::ircc);
		server.createContext("/DIAL/sony/applist", this::appList);
		server.createContext("/DIAL/apps/", this::launch);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void accessControl(HttpExchange exchange) throws IOException {
		String clientId = find("\"clientid\":\"([^\"]*)\"", body(exchange));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		boolean ok = authorization == null ? pairedClients.contains(clientId) : isPin(authorization);
		if (ok) {
			pairedClients.add(clientId);
			exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/sony/");
		}
		log("accessControl " + clientId + " " + (ok ? 200 : 401));
		answer(exchange, ok ? 200 : 401, ok ? "{\"result\":[],\"id\":1}" : "{\"error\":[401,\"Unauthorized\"],\"id\":1}");
	}

	private boolean isPin(String authorization) {
		if (!authorization.startsWith("Basic ")) {
			return false;
		}
		try {
			byte[] decoded = Base64.getMimeDecoder().decode(authorization.substring(6).trim());
			return new String(decoded, StandardCharsets.UTF_8).equals(":" + pin);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private void system(HttpExchange exchange) throws IOException {
		String method = find("\"method\":\"([^\"]*)\"", body(exchange));
		log("system " + method);
		if ("getRemoteControllerInfo".equals(method)) {
			StringBuilder keys = new StringBuilder();
			for (String[] key : KEYS) {
				keys.append(keys.length() == 0 ? "" : ",").append("{\"name\":\"").append(key[0])
						.append("\",\"value\":\"").append(key[1]).append("\"}");
			}
			answer(exchange, 200, "{\"result\":[{\"bundled\":true,\"type\":\"RM-J1100\"},[" + keys + "]],\"id\":1}");
		} else if ("getPowerStatus".equals(method)) {
			answer(exchange, 200, "{\"result\":[{\"status\":\"" + powerStatus + "\"}],\"id\":1}");
		} else {
			answer(exchange, 200, "{\"error\":[12,\"" + method + "\"],\"id\":1}");
		}
	}

	private void ircc(HttpExchange exchange) throws IOException {
		String code = find("<IRCCCode>([^<]*)</IRCCCode>", body(exchange));
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies == null || !cookies.contains(cookie)) {
			log("IRCC " + code + " refused: not paired");
			answer(exchange, 403, "");
			return;
		}
		log("IRCC " + code);
		answer(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
				+ "<u:X_SendIRCCResponse xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"></u:X_SendIRCCResponse>"
				+ "</s:Body></s:Envelope>");
	}

	private void appList(HttpExchange exchange) throws IOException {
		log("applist");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><service>");
		for (String[] app : APPS) {
			xml.append("<app><id>").append(app[0]).append("</id><name>").append(app[1]).append("</name><icon_url>http://127.0.0.1/DIAL/icon/")
					.append(app[0]).append(".png</icon_url></app>");
		}
		answer(exchange, 200, xml.append("</service>").toString());
	}

	private void launch(HttpExchange exchange) throws IOException {
		String id = exchange.getRequestURI().getPath().substring("/DIAL/apps/".length());
		// A GET on an application's URL is answered with 405 here. A DIAL server answers it with
		// that application's status.
		if (!exchange.getRequestMethod().equals("POST")) {
			answer(exchange, 405, "");
			return;
		}
		// Any id is launched with 201, including one not in APPS. A DIAL server answers 404 Not
		// Found for an application name it does not recognise.
		log("launch " + id);
		exchange.getResponseHeaders().add("Location", "http://127.0.0.1/DIAL/apps/" + id + "/run");
		answer(exchange, 201, "");
	}

	private void log(String line) {
		received.add(line);
		System.out.println("[SonyTv] " + line);
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
