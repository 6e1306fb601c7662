package com.connectsdk.service.sony;

import com.connectsdk.core.TextInputStatusInfo;

/**
 * Events of the connection to a Sony TV: pairing, connection state and the TV's keyboard.
 */
public interface SonyConnectionListener {
	public void onError(Exception error);

	public void onConnectSucceded();

	/**
	 * A failed connect arrives here with a message, not as an exception through onError.
	 */
	public void onConnectFail(String message);

	public void onClose();

	public void onOpenKeyboard(TextInputStatusInfo info);

	public void onCloseKeyboard(TextInputStatusInfo info);

	public void onPairingRequired();
}
