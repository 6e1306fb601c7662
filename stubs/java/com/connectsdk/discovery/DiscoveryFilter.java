// Small working replacement for Connect SDK's DiscoveryFilter, written from this project's callers: not the real library.
package com.connectsdk.discovery;

/** Pairs a service id with the SSDP search target (ST) its TVs answer to. */
public class DiscoveryFilter {
	private final String serviceId;
	private final String serviceFilter;

	public DiscoveryFilter(String serviceId, String serviceFilter) {
		this.serviceId = serviceId;
		this.serviceFilter = serviceFilter;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getServiceFilter() {
		return serviceFilter;
	}
}
