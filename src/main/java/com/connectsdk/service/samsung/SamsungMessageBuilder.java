package com.connectsdk.service.samsung;

import android.graphics.Point;

/**
 * Builds one transport's messages. A null result means the transport has no such message, and
 * sendData then sends nothing.
 */
public interface SamsungMessageBuilder {
	/**
	 * Results are Object because each transport has its own frame type. Pass them only to the
	 * sendData of the client that owns this builder.
	 */
	Object remoteKeyCodeData(String keyCode);

	Object moveKeyCodeData(String keyCode);

	Object releaseKeyCodeData(String keyCode);

	Object touchMoveData(Point point, Point delta);

	Object touchReleaseData(Point point);

	Object registerRemoteControlData();

	Object authenticationData();

	Object sendStringData(String string);

	Object endInputData();

	Object keepAliveData();
}
