// Small working replacement for Connect SDK's TextInputStatusInfo, written from this project's callers: not the real library.
package com.connectsdk.core;

/** Keyboard state a TV reports: whether a text field has focus, and its content. */
public class TextInputStatusInfo {
	private boolean focused;
	private String content;

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
