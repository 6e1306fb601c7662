// Small working replacement for the socket.io 0.9 Java client (gson flavour): not the real
// library. A failed handshake, transport or error packet.
package io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message) {
		super(message);
	}

	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
