// Small working replacement for Connect SDK's SSDPDiscoveryProvider, written from this project's callers: not the real library.
package com.connectsdk.discovery.provider;

import android.content.Context;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.DiscoveryProviderListener;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Repeats an SSDP M-SEARCH for each filter's search target, reads the LOCATION device description
 * of each answer (friendlyName, modelName, UDN) and reports the service with the IP and port of
 * that LOCATION. A service not seen for REMOVE_AFTER_MS is reported removed. The search goes to
 * the SSDP multicast group, or to the "host:port[,host:port...]" of the system property
 * connectsdk.ssdp.target.
 */
public class SSDPDiscoveryProvider implements DiscoveryProvider {
	public static final String TARGET_PROPERTY = "connectsdk.ssdp.target";
	private static final String MULTICAST_TARGET = "239.255.255.250:1900";
	/**
	 * A search every second and removal after 3.5 s unseen make this far quicker than the
	 * library's provider, which rescans less often and keeps unseen services longer.
	 */
	private static final int SEARCH_INTERVAL_MS = 1000;
	private static final int REMOVE_AFTER_MS = 3500;

	private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<DiscoveryFilter>();
	private final List<DiscoveryProviderListener> listeners = new CopyOnWriteArrayList<DiscoveryProviderListener>();
	private final Map<String, ServiceDescription> found = new HashMap<String, ServiceDescription>();
	private final Map<String, Long> lastSeen = new HashMap<String, Long>();
	private volatile DatagramSocket socket;
	private volatile boolean running;

	/**
	 * The context is ignored, unlike in the library's provider, which stores it.
	 */
	public SSDPDiscoveryProvider(Context context) {
	}

	@Override
	public void addDeviceFilter(DiscoveryFilter filter) {
		filters.add(filter);
	}

	@Override
	public void addListener(DiscoveryProviderListener listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized void start() {
		if (running) {
			return;
		}
		try {
			socket = new DatagramSocket();
		} catch (IOException e) {
			for (DiscoveryProviderListener listener : listeners) {
				listener.onServiceDiscoveryFailed(this, new ServiceCommandError(0, e.getMessage(), e));
			}
			return;
		}
		running = true;
		Thread thread = new Thread(this::run, "ssdp-discovery");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public synchronized void stop() {
		running = false;
		if (socket != null) {
			socket.close();
		}
	}

	private void run() {
		DatagramSocket socket = this.socket;
		List<InetSocketAddress> targets = new ArrayList<InetSocketAddress>();
		for (String target : System.getProperty(TARGET_PROPERTY, MULTICAST_TARGET).split(",")) {
			String[] hostPort = target.trim().split(":");
			targets.add(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
		}
		byte[] buffer = new byte[4096];
		while (running) {
			for (DiscoveryFilter filter : filters) {
				byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + MULTICAST_TARGET + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
						+ filter.getServiceFilter() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
				for (InetSocketAddress target : targets) {
					try {
						socket.send(new DatagramPacket(search, search.length, target));
					} catch (IOException e) {
						Log.w(Util.T, "SSDP search to " + target + " failed: " + e.getMessage());
					}
				}
			}
			long roundEnd = System.currentTimeMillis() + SEARCH_INTERVAL_MS;
			for (long left; running && (left = roundEnd - System.currentTimeMillis()) > 0; ) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.setSoTimeout((int) left);
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				} catch (IOException e) {
					return; // closed by stop()
				}
				handleAnswer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			}
			removeLost();
		}
	}

	private void handleAnswer(String answer) {
		String st = header(answer, "ST");
		String location = header(answer, "LOCATION");
		if (st == null || location == null) {
			return;
		}
		for (DiscoveryFilter filter : filters) {
			if (!filter.getServiceFilter().equals(st)) {
				continue;
			}
			String key = filter.getServiceId() + " " + location;
			lastSeen.put(key, System.currentTimeMillis());
			if (found.containsKey(key)) {
				continue;
			}
			ServiceDescription description = describe(location);
			if (description != null) {
				description.setServiceID(filter.getServiceId());
				found.put(key, description);
				for (DiscoveryProviderListener listener : listeners) {
					listener.onServiceAdded(this, description);
				}
			}
		}
	}

	private void removeLost() {
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			if (now - entry.getValue() > REMOVE_AFTER_MS) {
				it.remove();
				ServiceDescription description = found.remove(entry.getKey());
				if (description != null) {
					for (DiscoveryProviderListener listener : listeners) {
						listener.onServiceRemoved(this, description);
					}
				}
			}
		}
	}

	/** Fetches the device description at the location; null when it cannot be read. */
	private ServiceDescription describe(String location) {
		try {
			URI uri = URI.create(location);
			HttpConnection connection = HttpConnection.newInstance(uri);
			connection.execute();
			String xml = connection.getResponseString();
			if (connection.getResponseCode() != 200 || element(xml, "UDN") == null) {
				return null;
			}
			ServiceDescription description = new ServiceDescription();
			description.setIpAddress(uri.getHost());
			description.setPort(uri.getPort() == -1 ? 80 : uri.getPort());
			description.setFriendlyName(element(xml, "friendlyName"));
			description.setModelName(element(xml, "modelName"));
			description.setUUID(element(xml, "UDN"));
			return description;
		} catch (IOException | IllegalArgumentException e) {
			Log.w(Util.T, "cannot read device description at " + location + ": " + e.getMessage());
			return null;
		}
	}

	private static String header(String message, String name) {
		Matcher m = Pattern.compile("^" + name + ":[ \\t]*(.*?)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(message);
		return m.find() ? m.group(1) : null;
	}

	private static String element(String xml, String name) {
		// This matches only a bare <name>text</name> with no attributes, prefix or nested markup,
		// takes the first match anywhere in the document, and unescapes just five entities; the
		// library reads the description with an XML parser.
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? unescape(m.group(1).trim()) : null;
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
