// Small working replacement for the socket.io 0.9 Java client (gson flavour): not the real
// library. What SocketIO reports for its namespace.
package io.socket;

import com.google.gson.JsonElement;

public interface IOCallback {
	void onDisconnect();

	void onConnect();

	/** A message packet (type 3). */
	void onMessage(String data, IOAcknowledge ack);

	/** A JSON message packet (type 4). */
	void onMessage(JsonElement json, IOAcknowledge ack);

	/** An event packet (type 5) with its arguments. */
	void on(String event, IOAcknowledge ack, JsonElement... args);

	void onError(SocketIOException socketIOException);
}
