// Small working replacement for Connect SDK's ServiceCommand, written from this project's callers: not the real library.
package com.connectsdk.service.command;

import com.connectsdk.service.capability.listeners.ResponseListener;

import java.util.HashMap;

/** One request to a TV (target URL, HTTP method, headers, payload); send() hands it to its processor. */
public class ServiceCommand<T extends ResponseListener<? extends Object>> {
	public interface ServiceCommandProcessor {
		void unsubscribe(URLServiceSubscription<?> subscription);

		void unsubscribe(ServiceSubscription<?> subscription);

		void sendCommand(ServiceCommand<?> command);
	}

	private final ServiceCommandProcessor processor;
	private final String target;
	private final Object payload;
	private final T responseListener;
	private final HashMap<String, String> headers = new HashMap<String, String>();
	private String httpMethod = "POST";

	public ServiceCommand(ServiceCommandProcessor processor, String target, Object payload, T listener) {
		this.processor = processor;
		this.target = target;
		this.payload = payload;
		this.responseListener = listener;
	}

	public void send() {
		processor.sendCommand(this);
	}

	public String getTarget() {
		return target;
	}

	public Object getPayload() {
		return payload;
	}

	public T getResponseListener() {
		return responseListener;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}
}
