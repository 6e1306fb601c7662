/*
 * Drives a Samsung Tizen TV's remote control channel over an OkHttp WebSocket, turning incoming
 * JSON events into listener callbacks and building the JSON messages sent back. connect opens the
 * socket to the service's host and port. The TV's connect event stores the channel id in UUID,
 * reports success, sends a first keep-alive and starts a heartbeat timer, then a GET to the
 * remoteControl path decides touchEnabled. The timer, socket callbacks and message builder share
 * UUID, didReceivePing and touchEnabled, so keepAliveData yields null until that connect event has
 * arrived. Closing or failure of the current socket cancels the heartbeat and clears UUID and ws.
 */
package com.connectsdk.service.samsung;

import android.graphics.Point;
import android.util.Base64;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.SamsungService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.command.URLServiceSubscription;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the processor of the touch-status ServiceCommand built in connect, which
 * sendCommand executes as a background GET.
 */
class SamsungTizenSocketClient implements SamsungSocketClient, ServiceCommand.ServiceCommandProcessor {
    /**
     * Receives connect, close, keyboard and denial callbacks; onMessage drops every message while
     * it is null, and onClosed and onFailure skip it.
     */
    private SamsungSocketClientListener listener = null;

    private SamsungService service;
    private OkHttpClient client;
    /**
     * The current socket: non-null means connected for isConnected, sendData and disconnect, and
     * onClosed compares against it to ignore sockets replaced by a later connect.
     */
    private WebSocket ws = null;

    /**
     * Channel id taken from the connect event's data.id; keepAliveData returns null while it is
     * null or empty, and unscheduleHeartbeat clears it.
     */
    private String UUID = null;
    /**
     * The builder that will create the JSON objects with the defined format
     */
    private SamsungTizenMessageBuilder messageBuilder = new SamsungTizenMessageBuilder();

    /**
     * Timer that will control our heartbeat with the TV
     */
    private Timer heartbeatTimer;

    /**
     * Property to understand if we've received a ping from the TV
     */
    private Boolean didReceivePing = false;

    /**
     * Set by touchEnable and touchDisable events, reset to true on connect and then overwritten by
     * the remoteControl query; remoteKeyCodeData reads it to choose Press over Click for arrow
     * keys.
     */
    private Boolean touchEnabled = true;

    public SamsungTizenSocketClient(SamsungService service) {
        this.service = service;
        client = new OkHttpClient();
    }

    /**
     * Schedule a heartbeat timer with the 5 seconds as the standard time
     */
    private void scheduleHeartbeat() {
        // The guard keeps a single timer per connection. The task runs every 5000 ms from the
        // connect event on, until the heartbeat is unscheduled.
        if (heartbeatTimer == null) {
            heartbeatTimer = new Timer();
            // After 5 seconds we check if we've received a ping: if we did, we send back the keep alive data,
            // if we didn't, we close the connection.
            heartbeatTimer.schedule(new TimerTask() {
                // Runs on the timer's own thread; each tick consumes the flag that onMessage sets,
                // so the TV must ping at least once per 5 second interval or the socket is closed.
                @Override
                public void run() {
                    // Check if we received a ping
                    if (didReceivePing) {
                        // Reset value
                        didReceivePing = false;
                        // All good, send the keep alive data back
                        sendData(messageBuilder.keepAliveData());
                    } else {
                        // Didn't receive a ping. Close the socket
                        ws.close(1000, "");
                    }
                }
            }, 5000, 5000);
        }
    }

    /**
     * Disable our heartbeat and clean up some properties when we disconnect
     */
    private void unscheduleHeartbeat() {
        // Cancelling and nulling the timer lets the next scheduleHeartbeat pass its null guard and
        // start a fresh one.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        // Resetting the flag keeps a stale ping from satisfying the first tick of a later
        // heartbeat, and clearing UUID makes keepAliveData return null until a new connect event
        // supplies an id.
        didReceivePing = false;
        UUID = null;
    }

    @Override
    public void setListener(SamsungSocketClientListener listener) {
        this.listener = listener;
    }

    @Override
    public SamsungMessageBuilder getMessageBuilder() {
        return messageBuilder;
    }

    @Override
    public void connect() {
        // An open socket is closed with normal code 1000 before reconnecting; because ws is
        // replaced below, that old socket's onClosed finds a different ws and returns early.
        if (isConnected()) {
            ws.close(1000, null);
            ws = null;
        }

        // A previous connect shut down this client's executor, which takes no new socket.
        if (this.client.dispatcher().executorService().isShutdown()) {
            this.client = new OkHttpClient();
        }

        final String host = service.getServiceDescription().getIpAddress();
        final Integer port = service.getServiceDescription().getPort();
        // Named client, this local shadows the OkHttpClient field, so inside the callbacks client
        // means this socket client while the OkHttpClient is reached only as this.client.
        final SamsungTizenSocketClient client = this;

        String prefix = "http://";
        String query = "/api/v2/channels/samsung.remote.control?name=cmVtb3RpZQ==";
        String uri = prefix + host + ":" + port + query;

        Request request = new Request.Builder().url(uri).build();

        // newWebSocket starts connecting asynchronously and returns at once, so ws, and with it
        // isConnected, is set before the handshake completes.
        ws = this.client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);

                // Empty frames are ignored before any parsing.
                if (text == null || text.length() == 0) {
                    return;
                }

                // Without a listener every event is dropped, including ping and connect, so
                // neither UUID nor the heartbeat is set up.
                if (listener == null) {
                    return;
                }

                try {
                    // Text that is not JSON or lacks an event field throws JSONException, caught
                    // at the end, and the message is ignored.
                    JSONObject obj = new JSONObject(text);

                    // Get the event
                    String event = obj.getString("event");

                    if (event.equalsIgnoreCase("channel.ping")) {
                        // State that we got the ping
                        didReceivePing = true;
                    } else if (event.equalsIgnoreCase("ms.remote.touchEnable")) {
                        touchEnabled = true;
                    } else if (event.equalsIgnoreCase("ms.remote.touchDisable")) {
                        touchEnabled = false;
                    } else if (event.equalsIgnoreCase("ms.channel.connect")) {
                        // If data or its id is missing, getString throws and the rest of the
                        // connect handling is skipped.
                        UUID = obj.getJSONObject("data").getString("id");
                        touchEnabled = true;
                        listener.onConnectSucceded();
                        // The first keep-alive can be built only now that UUID is set; the timer
                        // then repeats it only after pings.
                        sendData(messageBuilder.keepAliveData());

                        scheduleHeartbeat();

                        String touchURL = "http://" + host + ":" + port + "/remoteControl/";
                        ResponseListener<Object> responseListener = new ResponseListener<Object>() {
                            @Override
                            public void onSuccess(Object object) {
                                // A null response turns touch off.
                                if (object == null) {
                                    touchEnabled = false;
                                } else {
                                    JsonParser parser = new JsonParser();
                                    JsonObject jsonObject = (JsonObject) parser.parse(object.toString());

                                    // For a body of {"touchEnable":"disable"} touchEnabled becomes
                                    // false; any other value, for example "enable", makes it true.
                                    String touchEnabledStr = jsonObject.get("touchEnable").getAsString();

                                    // ask the TV whether touch is enabled, so we know if we should send mouse events or not
                                    touchEnabled = !touchEnabledStr.toLowerCase().equalsIgnoreCase("disable");
                                }
                            }

                            @Override
                            public void onError(ServiceCommandError error) {
                                touchEnabled = false;
                            }
                        };

                        // client here is this object acting as processor; sendCommand always
                        // issues a GET to the target and ignores the null payload.
                        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(client, touchURL, null, responseListener);
                        command.setHttpMethod("GET");
                        command.send();
                    } else if (event.equalsIgnoreCase("ms.remote.imeStart")) {
                        // Start and end of text input both reach onOpenKeyboard, differing only in
                        // the focused flag.
                        TextInputStatusInfo status = new TextInputStatusInfo();
                        status.setFocused(true);

                        listener.onOpenKeyboard(status);
                    } else if (event.equalsIgnoreCase("ms.remote.imeEnd")) {
                        TextInputStatusInfo status = new TextInputStatusInfo();
                        status.setFocused(false);

                        listener.onOpenKeyboard(status);
                    } else if (event.equalsIgnoreCase("ms.channel.unauthorized")) {
                        listener.onConnectDenied();
                    } else if (event.equalsIgnoreCase("ms.error")) {
                        // Only the message "no authorized" counts as a denial; any other error is
                        // ignored.
                        String error = obj.getString("data");

                        if (error != null && error.equalsIgnoreCase("no authorized")) {
                            listener.onConnectDenied();
                        }
                    } else if (event.equalsIgnoreCase("ms.channel.timeOut")) {
                        listener.onConnectTimeout();
                    } else if (event.equalsIgnoreCase("ms.remote.imeUpdate")) {
                        // The payload is base64 of UTF-8 text.
                        String base64 = obj.getString("data");
                        byte[] decoded = null;

                        try {
                            // The decoded UTF-8 text becomes the whole content of the reported
                            // input field.
                            decoded = Base64.decode(base64, Base64.DEFAULT);
                            String value = new String(decoded, "UTF-8");

                            TextInputStatusInfo status = new TextInputStatusInfo();
                            status.setContent(value);
                            status.setFocused(true);

                            listener.onOpenKeyboard(status);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                // A socket that a later connect replaced no longer speaks for this client.
                if (ws != null && webSocket != ws) {
                    return;
                }

                // The listener hears onClose for the current socket, including one closed by
                // disconnect, since ws is already null then.
                if (listener != null) {
                    listener.onClose();
                }

                // Stopping the heartbeat and clearing ws makes sendData and isConnected stop using
                // the closed socket.
                unscheduleHeartbeat();
                ws = null;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // Only a failure of the current socket clears state, but the listener is told of a
                // denial whichever socket failed.
                if (webSocket == ws) {
                    unscheduleHeartbeat();
                    ws = null;
                }

                if (listener != null) {
                    listener.onConnectDenied();
                }
            }
        });

        // Shut down the dispatcher's executor
        this.client.dispatcher().executorService().shutdown();
    }

    @Override
    public void disconnect() {
        // ws is nulled before the close completes, so the socket's onClosed passes its check and
        // still notifies the listener.
        if (isConnected()) {
            ws.close(1000, null);
            ws = null;
            unscheduleHeartbeat();
        }
    }

    @Override
    public void sendData(Object data) {
        // Null data, such as keepAliveData before a UUID or a builder method that returns null, is
        // dropped, as is anything sent while disconnected.
        if (data == null || !isConnected()) {
            return;
        }

        ws.send(data.toString());
    }

    @Override
    public boolean isConnected() {
        // Reflects only that a socket object exists, not that its handshake has finished.
        return ws != null;
    }

    @Override
    public boolean touchEnabled() {
        return touchEnabled;
    }

    /**
     * Subscriptions are not supported here, so there is nothing to release.
     */
    @Override
    public void unsubscribe(URLServiceSubscription<?> subscription) {
        // do nothing
    }

    @Override
    public void unsubscribe(ServiceSubscription<?> subscription) {
        // do nothing
    }

    @Override
    public void sendCommand(final ServiceCommand<?> commandParam) {
        // The cast is unchecked; the listener is treated as taking a plain Object result.
        final ServiceCommand<ResponseListener<Object>> command = (ServiceCommand<ResponseListener<Object>>) commandParam;

        // The HTTP call runs off the caller's thread, and results reach the listener through
        // Util.postSuccess or Util.postError.
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpConnection connection = HttpConnection.newInstance(URI.create(command.getTarget()));
                    connection.setMethod(HttpConnection.Method.GET);
                    connection.execute();

                    int code = connection.getResponseCode();

                    // Only status 200 counts as success; any other code, say 404, becomes
                    // ServiceCommandError.getError(code), and an IOException becomes an error with
                    // code 0 and the exception message.
                    if (code == 200) {
                        Util.postSuccess(command.getResponseListener(), connection.getResponseString());
                    } else {
                        Util.postError(command.getResponseListener(), ServiceCommandError.getError(code));
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    Util.postError(command.getResponseListener(), new ServiceCommandError(0, e.getMessage(), null));
                }
            }
        });
    }

    /**
     * Builds the JSON messages sent over the Tizen remote control channel
     */
    private class SamsungTizenMessageBuilder implements SamsungMessageBuilder {

        /**
         * KEY_UP with touch enabled gives Cmd "Press"; KEY_UP with touch disabled, or a non-arrow
         * key such as KEY_ENTER, gives "Click"; a null or empty code returns null.
         */
        @Override
        public Object remoteKeyCodeData(String keyCode) {
            if (keyCode == null || keyCode.length() == 0) {
                return null;
            }

            boolean isNavigation = isNavigation(keyCode);
            String cmd = "Click";

            if (isNavigation && touchEnabled) {
                cmd = "Press";
            }

            JSONObject keyboardData = null;

            try {
                keyboardData = new JSONObject();

                keyboardData.put("method", "ms.remote.control");

                JSONObject params = new JSONObject();
                params.put("Cmd", cmd);
                params.put("DataOfCmd", keyCode);
                params.put("Option", "false");
                params.put("TypeOfRemote", "SendRemoteKey");

                keyboardData.put("params", params);
            } catch (JSONException e) {
                e.printStackTrace();
                keyboardData = null;
            }

            return keyboardData;
        }

        /**
         * Returns null, so sendData sends nothing for it.
         */
        public Object moveKeyCodeData(String keyCode) {
            return null;
        }

        /**
         * Only the four arrow keys yield a Release message, and this holds whether or not touch
         * was enabled when the key was pressed; any other key returns null.
         */
        public Object releaseKeyCodeData(String keyCode) {
            if (keyCode == null || keyCode.length() == 0) {
                return null;
            }

            JSONObject keyboardData = null;
            boolean isNavigation = isNavigation(keyCode);

            if (isNavigation) {
                try {
                    keyboardData = new JSONObject();

                    keyboardData.put("method", "ms.remote.control");

                    JSONObject params = new JSONObject();
                    params.put("Cmd", "Release");
                    params.put("DataOfCmd", keyCode);
                    params.put("Option", "false");
                    params.put("TypeOfRemote", "SendRemoteKey");

                    keyboardData.put("params", params);
                } catch (JSONException e) {
                    e.printStackTrace();
                    keyboardData = null;
                }
            }

            return keyboardData;
        }

        /**
         * Matches the four arrow keys case-insensitively, so key_up counts too.
         */
        private boolean isNavigation(String keyCode) {
            if (keyCode == null) {
                return false;
            }

            return keyCode.equalsIgnoreCase("KEY_DOWN") || keyCode.equalsIgnoreCase("KEY_UP") || keyCode.equalsIgnoreCase("KEY_LEFT") || keyCode.equalsIgnoreCase("KEY_RIGHT");
        }

        @Override
        public Object touchMoveData(Point coordinates, Point delta) {
            JSONObject mouseData = null;

            try {
                mouseData = new JSONObject();

                mouseData.put("method", "ms.remote.control");

                JSONObject params = new JSONObject();
                params.put("Cmd", "Move");
                params.put("TypeOfRemote", "ProcessMouseDevice");

                JSONObject position = new JSONObject();
                position.put("x", coordinates.x);
                position.put("y", coordinates.y);
                position.put("Time", System.currentTimeMillis());
                params.put("Position", position);

                mouseData.put("params", params);
            } catch (JSONException e) {
                e.printStackTrace();
                mouseData = null;
            }

            return mouseData;
        }

        /**
         * Returns null, so nothing is sent for a touch release.
         */
        public Object touchReleaseData(Point delta) {
            return null;
        }

        /**
         * Returns null, so sendData drops it.
         */
        public Object registerRemoteControlData() {
            return null;
        }

        /**
         * Returns null, so sendData drops it.
         */
        public Object authenticationData() {
            return null;
        }

        @Override
        public Object sendStringData(String text) {
            JSONObject textData = null;

            if (text == null) {
                return null;
            }

            try {
                textData = new JSONObject();

                byte[] buf = text.getBytes("UTF-8");
                String base64 = Base64.encodeToString(buf, Base64.DEFAULT);

                textData.put("method", "ms.remote.control");

                JSONObject params = new JSONObject();
                params.put("Cmd", base64);
                params.put("TypeOfRemote", "SendInputString");
                params.put("DataOfCmd", "base64");

                textData.put("params", params);
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
                textData = null;
            }

            return textData;
        }

        @Override
        public Object endInputData() {
            JSONObject endData = null;

            try {
                endData = new JSONObject();

                endData.put("method", "ms.remote.control");

                JSONObject params = new JSONObject();
                params.put("TypeOfRemote", "SendInputEnd");

                endData.put("params", params);
            } catch (JSONException e) {
                e.printStackTrace();
                endData = null;
            }

            return endData;
        }

        /**
         * Creates a "keep alive" data to be sent to the TV. This is gonna help us keep the connection alive and working
         *
         * @return JSONObject with the result
         */
        public Object keepAliveData() {
            // Returns null until the connect event has set UUID, so the keep-alive is addressed
            // through to to that channel id and is never sent without one.
            JSONObject pingData = null;

            if (UUID == null || UUID.length() == 0) {
                return null;
            }

            try {
                pingData = new JSONObject();

                pingData.put("method", "ms.channel.emit");

                JSONObject params = new JSONObject();
                params.put("event", "channel.ping");
                params.put("data", "msfVersion2");
                params.put("to", UUID);

                pingData.put("params", params);
            } catch (JSONException e) {
                e.printStackTrace();
                pingData = null;
            }

            return pingData;
        }
    }
}
