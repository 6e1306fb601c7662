// Stand-in for a Samsung TV of the A-F series (a device, not a real one): the legacy remote-control
// socket on 127.0.0.1:55000. Frames are 0x00, a length-prefixed app name, then a payload; it
// answers the authentication as `answer` says and keeps the keys, text, moves and releases it gets.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SamsungLegacyTv extends SamsungTvServer {
	/** The third byte of the answer tells granted (1) from denied (0); 0x65 is a timeout. */
	public enum Answer { GRANTED, DENIED, TIMEOUT }

	public volatile Answer answer = Answer.GRANTED;

	public SamsungLegacyTv() {
		super("SamsungLegacyTv", 55000);
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		while (in.read() == 0x00) {
			in.readFully(new byte[le16(in)]);
			le16(in); // the payload length, not relied on: text frames count it differently
			int type = in.readUnsignedByte();
			if (type == 0x64) {
				in.readUnsignedByte();
				record("auth " + text(in) + " " + text(in) + " " + text(in));
				byte[] reply = answer == Answer.GRANTED ? new byte[] { 0x64, 0, 1, 0 }
						: answer == Answer.DENIED ? new byte[] { 0x64, 0, 0, 0 } : new byte[] { 0x65, 0 };
				java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
				frame.write(new byte[] { 0x00, 0x0c, 0x00, 'i', 'a', 'p', 'p', '.', 's', 'a', 'm', 's', 'u', 'n', 'g', (byte) reply.length, 0 });
				frame.write(reply);
				socket.getOutputStream().write(frame.toByteArray());
			} else if (type == 0x00) {
				in.readFully(new byte[2]);
				record("key " + text(in));
			} else if (type == 0x01) {
				in.readUnsignedByte();
				record("text " + text(in));
			} else if (type == 0x07) {
				in.readUnsignedByte();
				boolean move = in.readUnsignedByte() == 0x0d;
				in.readFully(new byte[3]);
				int x = Integer.reverseBytes(in.readInt());
				int y = Integer.reverseBytes(in.readInt());
				in.readFully(new byte[move ? 20 : 16]);
				record((move ? "move " : "release ") + x + "," + y);
			} else if (type == 0x04) {
				in.readFully(new byte[7]);
				record("enter");
			}
		}
	}

	private static int le16(DataInputStream in) throws IOException {
		return in.readUnsignedByte() | in.readUnsignedByte() << 8;
	}

	/** A length-prefixed Base64 string, decoded. */
	private static String text(DataInputStream in) throws IOException {
		byte[] base64 = new byte[le16(in)];
		in.readFully(base64);
		return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
	}
}
