// Small working replacement for Connect SDK's ServiceCommandError, written from this project's callers: not the real library.
package com.connectsdk.service.command;

/** Failure of a command: an HTTP status (0 when the TV could not be reached) and a message. */
public class ServiceCommandError extends Error {
	private final int code;

	/**
	 * This stub drops the payload argument, while Connect SDK's class keeps it for getPayload().
	 */
	public ServiceCommandError(int code, String message, Object payload) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ServiceCommandError notSupported() {
		return new ServiceCommandError(503, "not supported", null);
	}

	public static ServiceCommandError getError(int code) {
		String message;
		switch (code) {
			case 400: message = "Bad Request"; break;
			case 401: message = "Unauthorized"; break;
			case 403: message = "Forbidden"; break;
			case 404: message = "Not Found"; break;
			case 500: message = "Internal Server Error"; break;
			case 503: message = "Service Unavailable"; break;
			default: message = "HTTP error " + code; break;
		}
		return new ServiceCommandError(code, message, null);
	}
}
