// Small working replacement for Connect SDK's AppInfo, written from this project's callers: not the real library.
package com.connectsdk.core;

/** An app on the TV: its id, name and icon address. */
public class AppInfo {
	private String id;
	private String name;
	private String iconURL;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}
}
