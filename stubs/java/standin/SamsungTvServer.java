// Part of the stand-in Samsung TVs (devices, not real ones): a tiny loopback server that answers
// plain HTTP/1.1 requests and websocket upgrades on the given ports, one thread per connection.
// A TV overrides http() and the websocket hooks, or serve() for a raw socket protocol.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SamsungTvServer {
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	protected final List<Socket> clients = new CopyOnWriteArrayList<>();
	private final String name;
	private final int[] ports;
	private final List<ServerSocket> servers = new ArrayList<>();

	protected SamsungTvServer(String name, int... ports) {
		this.name = name;
		this.ports = ports;
	}

	public void start() throws IOException {
		for (int port : ports) {
			final ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			servers.add(server);
			daemon(() -> {
				while (!server.isClosed()) {
					try {
						Socket socket = server.accept();
						clients.add(socket);
						daemon(() -> {
							try {
								serve(socket);
							} catch (IOException ignored) {
								// the client went away
							} finally {
								close(socket);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			});
		}
	}

	public void stop() {
		for (ServerSocket server : servers) {
			close(server);
		}
		servers.clear();
		dropClients();
	}

	/** Closes every open connection, as a TV does when it goes away. */
	public void dropClients() {
		for (Socket socket : clients) {
			close(socket);
		}
		clients.clear();
	}

	protected void record(String line) {
		received.add(line);
		System.out.println(name + ": " + line);
	}

	/** The body answered with 200 to a plain request, or null for 404. */
	protected String http(String method, String path, String body) {
		return null;
	}

	protected void onOpen(Socket socket, String path) throws IOException {
	}

	protected void onText(Socket socket, String text) throws IOException {
	}

	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		String[] request = line(in).split(" ");
		String key = null;
		int length = 0;
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			String[] pair = header.split(":", 2);
			if (pair[0].equalsIgnoreCase("Sec-WebSocket-Key")) {
				key = pair[1].trim();
			} else if (pair[0].equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(pair[1].trim());
			}
		}
		OutputStream out = socket.getOutputStream();
		if (key == null) {
			byte[] body = new byte[length];
			in.readFully(body);
			String answer = http(request[0], request[1], new String(body, StandardCharsets.UTF_8));
			byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			out.write(((answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: application/json"
					+ "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(bytes);
			out.flush();
			return;
		}
		String accept = Base64.getEncoder().encodeToString(sha1(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
				+ accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		onOpen(socket, request[1]);
		while (true) {
			int opcode = in.readUnsignedByte() & 0x0f;
			int second = in.readUnsignedByte();
			long size = second & 0x7f;
			if (size == 126) {
				size = in.readUnsignedShort();
			} else if (size == 127) {
				size = in.readLong();
			}
			byte[] mask = new byte[4];
			if ((second & 0x80) != 0) {
				in.readFully(mask);
			}
			byte[] payload = new byte[(int) size];
			in.readFully(payload);
			for (int i = 0; i < payload.length; i++) {
				payload[i] ^= mask[i % 4];
			}
			// Each frame is handled on its own. The FIN bit is never read and continuation frames
			// (opcode 0) match no branch, so they are dropped. A text message split over several
			// frames therefore reaches onText as its first piece only. RFC 6455 instead has the
			// server join the fragments before it delivers the message.
			if (opcode == 8) {
				frame(socket, 8, payload);
				return;
			} else if (opcode == 9) {
				frame(socket, 10, payload);
			} else if (opcode == 1) {
				onText(socket, new String(payload, StandardCharsets.UTF_8));
			}
		}
	}

	/** Sends a websocket text frame to one client. */
	protected void send(Socket socket, String text) throws IOException {
		frame(socket, 1, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void frame(Socket socket, int opcode, byte[] payload) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x80 | opcode);
		if (payload.length < 126) {
			frame.write(payload.length);
		} else {
			frame.write(126);
			frame.write(payload.length >> 8);
			frame.write(payload.length & 0xff);
		}
		frame.write(payload);
		synchronized (socket) {
			socket.getOutputStream().write(frame.toByteArray());
			socket.getOutputStream().flush();
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("closed");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static byte[] sha1(String text) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.US_ASCII));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "standin");
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException ignored) {
			// already closed
		}
	}
}
