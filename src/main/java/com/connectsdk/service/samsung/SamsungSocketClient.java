package com.connectsdk.service.samsung;

/**
 * The transport between SamsungService and a TV: the legacy socket, the Tizen websocket or the
 * socket.io channel opened after PIN pairing. SamsungBuilderSocketClient picks one by series.
 */
public interface SamsungSocketClient {
	void setListener(SamsungSocketClientListener listener);

	/** Builds the frames this transport's TV understands; sendData takes what it returns. */
	SamsungMessageBuilder getMessageBuilder();

	/**
	 * The outcome comes back through the listener (succeeded, denied or timed out), so call
	 * setListener before connect.
	 */
	void connect();

	void disconnect();

	void sendData(Object data);

	boolean isConnected();

	boolean touchEnabled();
}
