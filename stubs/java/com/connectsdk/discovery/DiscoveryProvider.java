// Small working replacement for Connect SDK's DiscoveryProvider, written from this project's callers: not the real library.
package com.connectsdk.discovery;

/**
 * A way of finding TVs. Implementations have a public constructor taking an android Context and
 * report to their listeners from any thread.
 */
public interface DiscoveryProvider {
	void addDeviceFilter(DiscoveryFilter filter);

	void addListener(DiscoveryProviderListener listener);

	void start();

	void stop();
}
