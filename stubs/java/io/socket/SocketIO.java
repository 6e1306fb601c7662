// Small working replacement for the socket.io 0.9 Java client (gson flavour): not the real
// library. Handshake with "GET /socket.io/1/" (answer "sid:heartbeat:close:transports"), then the
// websocket transport (okhttp) at /socket.io/1/websocket/<sid>, joined to the namespace that is
// the URL's path. Packets are "type:id:endpoint:data": 0 disconnect, 1 connect, 2 heartbeat
// (echoed), 3 message, 4 JSON message, 5 event, 7 error.
package io.socket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class SocketIO {
	private final String host;
	private final String namespace;
	private final OkHttpClient http = new OkHttpClient();
	private IOCallback callback;
	private WebSocket ws;
	private volatile boolean connected;
	private volatile boolean closed;

	public SocketIO(String url) throws MalformedURLException {
		URL u = new URL(url);
		host = u.getHost() + ":" + (u.getPort() == -1 ? u.getDefaultPort() : u.getPort());
		namespace = u.getPath().equals("/") ? "" : u.getPath();
	}

	public void connect(IOCallback callback) {
		this.callback = callback;
		// The scheme is fixed to http and ws, so an https URL still connects without TLS, unlike
		// the socket.io client, which follows the URL's scheme.
		Request handshake = new Request.Builder().url("http://" + host + "/socket.io/1/").build();
		http.newCall(handshake).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				SocketIO.this.callback.onError(new SocketIOException("handshake failed", e));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String[] parts = response.body().string().split(":");
				if (!response.isSuccessful() || parts.length < 4 || !parts[3].contains("websocket")) {
					SocketIO.this.callback.onError(new SocketIOException("handshake refused: " + response.code()));
					return;
				}
				Request request = new Request.Builder().url("ws://" + host + "/socket.io/1/websocket/" + parts[0]).build();
				ws = http.newWebSocket(request, new Listener());
			}
		});
	}

	/** Sends the caller's JSON event ({"name":..,"args":[..]}) as an event packet. */
	public void send(String message) {
		// A message sent before the websocket is open is dropped, unlike the socket.io client,
		// which buffers it until connected.
		if (ws != null) {
			ws.send("5::" + namespace + ":" + message);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
		closed = true;
		if (ws != null) {
			ws.send("0::" + namespace);
			ws.close(1000, null);
		}
	}

	private class Listener extends WebSocketListener {
		@Override
		public void onMessage(WebSocket webSocket, String text) {
			String[] packet = text.split(":", 4);
			String endpoint = packet.length > 2 ? packet[2] : "";
			String data = packet.length > 3 ? packet[3] : "";
			switch (packet[0]) {
				case "1":
					if (endpoint.equals(namespace)) {
						connected = true;
						callback.onConnect();
					} else {
						webSocket.send("1::" + namespace);
					}
					break;
				case "2":
					webSocket.send("2::");
					break;
				case "0":
					if (endpoint.isEmpty() || endpoint.equals(namespace)) {
						webSocket.close(1000, null);
						lost(null);
					}
					break;
				case "3":
					callback.onMessage(data, null);
					break;
				case "4":
					callback.onMessage(new JsonParser().parse(data), null);
					break;
				case "5":
					JsonObject event = new JsonParser().parse(data).getAsJsonObject();
					JsonArray args = event.has("args") ? event.getAsJsonArray("args") : new JsonArray();
					JsonElement[] list = new JsonElement[args.size()];
					for (int i = 0; i < list.length; i++) {
						list[i] = args.get(i);
					}
					callback.on(event.get("name").getAsString(), null, list);
					break;
				case "7":
					callback.onError(new SocketIOException(data));
					break;
				default:
					break;
			}
		}

		@Override
		public void onClosing(WebSocket webSocket, int code, String reason) {
			webSocket.close(1000, null);
		}

		@Override
		public void onClosed(WebSocket webSocket, int code, String reason) {
			lost(null);
		}

		@Override
		public void onFailure(WebSocket webSocket, Throwable t, Response response) {
			// A transport failure ends the connection for good, whereas the socket.io client would
			// try to reconnect.
			lost(new SocketIOException("transport failed", t));
		}
	}

	/** Reports the end of a connection the caller did not close: onError for a failure, else onDisconnect. */
	private synchronized void lost(SocketIOException error) {
		if (closed) {
			return;
		}
		closed = true;
		connected = false;
		if (error != null) {
			callback.onError(error);
		} else {
			callback.onDisconnect();
		}
	}
}
