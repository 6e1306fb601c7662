// Small working replacement for Connect SDK's HttpConnection (over HttpURLConnection), written from this project's callers: not the real library.
package com.connectsdk.etc.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/** One HTTP request: set method, headers and payload, execute, then read the answer. */
public class HttpConnection {
	public enum Method {
		GET, POST, PUT, DELETE
	}

	private final HttpURLConnection connection;
	private String payload;
	private int responseCode;
	private String responseString;

	private HttpConnection(URI uri) throws IOException {
		connection = (HttpURLConnection) uri.toURL().openConnection();
		connection.setConnectTimeout(3000);
		connection.setReadTimeout(5000);
	}

	public static HttpConnection newInstance(URI uri) throws IOException {
		return new HttpConnection(uri);
	}

	public void setMethod(Method method) throws IOException {
		connection.setRequestMethod(method.name());
	}

	public void setHeader(String name, String value) {
		connection.setRequestProperty(name, value);
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void execute() throws IOException {
		if (payload != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(payload.getBytes(StandardCharsets.UTF_8));
			}
		}
		responseCode = connection.getResponseCode();
		InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream stream = in) {
				byte[] buffer = new byte[4096];
				for (int n; (n = stream.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
			}
		}
		responseString = body.toString("UTF-8");
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseString() {
		return responseString;
	}

	public String getResponseHeader(String name) {
		return connection.getHeaderField(name);
	}
}
