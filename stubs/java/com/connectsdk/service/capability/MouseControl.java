// Small working replacement for Connect SDK's MouseControl, written from this project's callers: not the real library.
package com.connectsdk.service.capability;

import android.graphics.PointF;

public interface MouseControl extends CapabilityMethods {
	MouseControl getMouseControl();

	CapabilityPriorityLevel getMouseControlCapabilityLevel();

	void connectMouse();

	void disconnectMouse();

	boolean touchEnabled();

	void click();

	void move(double dx, double dy);

	void move(PointF distance);

	void move(KeyCode keyCode);

	void scroll(double dx, double dy);

	void scroll(PointF distance);

	void release(double x, double y);

	void release(KeyCode keyCode);
}
