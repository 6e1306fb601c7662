package com.connectsdk.service.samsung;

import com.connectsdk.core.TextInputStatusInfo;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

/**
 * What a SamsungSocketClient reports to its owner (SamsungService). Calls may come from the
 * transport's own thread.
 */
public interface SamsungSocketClientListener {
	void onError(Exception error);

	void onConnectSucceded();

	/**
	 * Denied and timeout each end an attempt that never reaches onConnectSucceded. The owner
	 * reports them as two different failures.
	 */
	void onConnectDenied();

	void onConnectTimeout();

	void onClose();

	void onOpenKeyboard(TextInputStatusInfo info);

	void onCloseKeyboard(TextInputStatusInfo info);

	void onPairingRequired();

	/** The pairing library holding the session, used to encrypt and decrypt socket.io bodies. */
	SecurePairingApi getSecurePairingApi();
}
