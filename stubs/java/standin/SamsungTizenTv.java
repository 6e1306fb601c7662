// Stand-in for a Samsung Tizen TV, K/M/Q series (a device, not a real one): the remote-control
// websocket on 127.0.0.1:8001 (/api/v2/channels/samsung.remote.control) and GET /remoteControl/.
// It accepts the channel, pings it, keeps the keys, text and moves it gets, and can push keyboard
// text (ime).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SamsungTizenTv extends SamsungTvServer {
	private volatile Socket remote;

	public SamsungTizenTv() {
		super("SamsungTizenTv", 8001);
	}

	@Override
	protected String http(String method, String path, String body) {
		return path.equals("/remoteControl/") ? "{\"touchEnable\":\"enable\"}" : null;
	}

	@Override
	protected void onOpen(Socket socket, String path) throws IOException {
		remote = socket;
		record("open " + path);
		send(socket, "{\"event\":\"ms.channel.connect\",\"data\":{\"id\":\"remote-1\"}}");
		send(socket, "{\"event\":\"channel.ping\"}");
	}

	@Override
	protected void onText(Socket socket, String text) {
		JsonObject message = new JsonParser().parse(text).getAsJsonObject();
		JsonObject params = message.getAsJsonObject("params");
		String type = params.has("TypeOfRemote") ? params.get("TypeOfRemote").getAsString() : "";
		if (type.equals("SendRemoteKey")) {
			record(params.get("Cmd").getAsString() + " " + params.get("DataOfCmd").getAsString());
		} else if (type.equals("SendInputString")) {
			record("text " + new String(Base64.getMimeDecoder().decode(params.get("Cmd").getAsString()), StandardCharsets.UTF_8));
		} else if (type.equals("SendInputEnd")) {
			record("enter");
		} else if (type.equals("ProcessMouseDevice")) {
			JsonObject position = params.getAsJsonObject("Position");
			record("move " + position.get("x").getAsInt() + "," + position.get("y").getAsInt());
		} else {
			record(message.get("method").getAsString() + " " + params.get("event").getAsString());
		}
	}

	/** Tells the connected remote what the TV's text field holds. */
	public void ime(String text) throws IOException {
		String data = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
		send(remote, "{\"event\":\"ms.remote.imeUpdate\",\"data\":\"" + data + "\"}");
	}
}
