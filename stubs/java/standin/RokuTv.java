// Stand-in for a Roku TV (a device, not a real one), on a loopback address: Roku's External
// Control Protocol over HTTP on port 8060 and an SSDP responder on UDP port 1900. It keeps and
// prints what it received: "key:<name>", "text:<char>" (Lit_ keys), "launch:<id>".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class RokuTv {
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** What /query/device-info reports; PowerOff sets DisplayOff, PowerOn sets PowerOn. */
	public volatile String powerMode = "PowerOn";

	private final String host;
	private final String friendlyName;
	private final String udn;
	private final Map<String, String> apps = new LinkedHashMap<String, String>();
	private HttpServer http;
	private DatagramSocket ssdp;

	/** Each app is "id:Name". */
	public RokuTv(String host, String friendlyName, String... apps) {
		this.host = host;
		this.friendlyName = friendlyName;
		this.udn = "uuid:roku:ecp:" + UUID.nameUUIDFromBytes((friendlyName + "@" + host).getBytes(StandardCharsets.UTF_8))
				.toString().replace("-", "").substring(0, 12).toUpperCase();
		for (String app : apps) {
			String[] idName = app.split(":", 2);
			this.apps.put(idName[0], idName[1]);
		}
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(host, 8060), 0);
		http.createContext("/", this::handle);
		http.start();
		ssdp = new DatagramSocket(new InetSocketAddress(host, 1900));
		Thread responder = new Thread(this::answerSearches, "RokuTv-ssdp-" + host);
		responder.setDaemon(true);
		responder.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (ssdp != null) {
			ssdp.close();
		}
	}

	private void record(String line) {
		received.add(line);
		System.out.println("RokuTv " + friendlyName + ": " + line);
	}

	private void answerSearches() {
		byte[] buffer = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(packet);
				String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (search.startsWith("M-SEARCH") && (search.contains("roku:ecp") || search.contains("ssdp:all"))) {
					byte[] answer = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\nUSN: " + udn
							+ "\r\nExt: \r\nLOCATION: http://" + host + ":8060/\r\n\r\n").getBytes(StandardCharsets.UTF_8);
					ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String method = exchange.getRequestMethod();
		byte[] body = new byte[0];
		String type = "text/xml; charset=utf-8";
		int status = 200;
		if (method.equals("GET") && path.equals("/")) {
			// The device description has no service list, unlike a real Roku, whose description
			// names its ECP service.
			body = xml("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
					+ "<device><deviceType>urn:roku-com:device:player:1-0</deviceType><friendlyName>" + escape(friendlyName)
					+ "</friendlyName><manufacturer>Roku</manufacturer><modelName>Roku TV</modelName><UDN>" + udn
					+ "</UDN></device></root>");
		} else if (method.equals("GET") && path.equals("/query/apps")) {
			StringBuilder list = new StringBuilder("<apps>");
			for (Map.Entry<String, String> app : apps.entrySet()) {
				list.append("<app id=\"").append(app.getKey()).append("\" type=\"appl\" version=\"1.0.0\">")
						.append(escape(app.getValue())).append("</app>");
			}
			body = xml(list.append("</apps>").toString());
		} else if (method.equals("GET") && path.startsWith("/query/icon/") && apps.containsKey(path.substring(12))) {
			// Each icon is a plain 48 by 48 square in one colour taken from the path's hash, not
			// the app's own artwork as a real Roku serves it.
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
			for (int x = 0; x < 48; x++) {
				for (int y = 0; y < 48; y++) {
					image.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
			type = "image/png";
		} else if (method.equals("GET") && path.equals("/query/device-info")) {
			// Only these three fields are reported, while a real Roku's device-info answer carries
			// many more.
			body = xml("<device-info><udn>" + udn + "</udn><friendly-device-name>" + escape(friendlyName)
					+ "</friendly-device-name><power-mode>" + powerMode + "</power-mode></device-info>");
		} else if (method.equals("POST") && path.startsWith("/keypress/")) {
			String key = URLDecoder.decode(path.substring(10), "UTF-8");
			if (key.startsWith("Lit_")) {
				record("text:" + key.substring(4));
			} else {
				record("key:" + key);
				if (key.equals("PowerOff")) {
					powerMode = "DisplayOff";
				} else if (key.equals("PowerOn")) {
					powerMode = "PowerOn";
				}
			}
		} else if (method.equals("POST") && path.startsWith("/launch/") && apps.containsKey(path.substring(8))) {
			record("launch:" + path.substring(8));
		} else {
			status = 404;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] xml(String text) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + text).getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
