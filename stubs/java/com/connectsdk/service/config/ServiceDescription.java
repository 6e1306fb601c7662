// Small working replacement for Connect SDK's ServiceDescription, written from this project's callers: not the real library.
package com.connectsdk.service.config;

/**
 * What discovery found of one service on a TV: the service id of the matching filter, the TV's
 * unique device name (UUID), address and port, names.
 */
public class ServiceDescription {
	private String serviceID;
	private String UUID;
	private String ipAddress;
	private int port;
	private String friendlyName;
	private String modelName;

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
}
