// Small working replacement for Connect SDK's CapabilityMethods, written from this project's callers: not the real library.
package com.connectsdk.service.capability;

/** Base of every capability interface; a service rates how well it supports each one. */
public interface CapabilityMethods {
	/**
	 * Connect SDK's enum also has VERY_LOW, LOW, NORMAL and VERY_HIGH; this stub keeps only two
	 * levels.
	 */
	enum CapabilityPriorityLevel {
		NOT_SUPPORTED, HIGH
	}
}
