/*
 * Connects to the device's companion Socket.IO endpoint and exchanges JSON messages encrypted with
 * the session key from the service config through SecurePairingApi. Outgoing commands are built as
 * JSON by the inner message builder, then encrypted and wrapped by pack into an event frame
 * string, which sendData passes to the socket only while it reports connected. On connect the
 * listener is told first, then a push registration is sent. Incoming "receivePush" events are
 * parsed from a comma-separated byte list, decrypted, and mapped to keyboard open or close
 * callbacks. The config must hold a session key and a numeric session ID before anything is packed
 * or decrypted.
 */
package com.connectsdk.service.samsung;

import android.graphics.Point;
import android.util.Base64;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.SamsungService;
import com.connectsdk.service.config.SamsungServiceConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;

class SamsungPairingSocketClient implements SamsungSocketClient {

    private SamsungService service;
    private SamsungSocketClientListener listener;

    /**
     * Stays null until connect succeeds in building it, which is why isConnected checks for null
     * first.
     */
    private SocketIO socket;

    /**
     * Builds messages lazily: each call reads the current session key and ID from the service
     * config inside pack.
     */
    private SamsungPairingMessageBuilder messageBuilder;

    public SamsungPairingSocketClient(SamsungService service) {
        this.messageBuilder = new SamsungPairingMessageBuilder();
        this.service = service;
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
        // Calling connect while already connected does nothing, so a live socket is never
        // replaced.
        if (!isConnected()) {
            String host = service.getServiceDescription().getIpAddress();
            Integer port = service.getServiceDescription().getPort();

            String uri = "http://" + host + ":" + port + "/com.samsung.companion";
            try {
                socket = new SocketIO(uri);
                IOCallback ioCallback = new IOCallback() {
                    @Override
                    public void onMessage(JsonElement json, IOAcknowledge ack) {
                    }

                    @Override
                    public void onMessage(String data, IOAcknowledge ack) {
                    }

                    @Override
                    public void on(String event, IOAcknowledge ack, JsonElement... args) {
                        // Only "receivePush" events with at least one argument are handled; any
                        // other event is ignored. With no listener set, the payload is dropped
                        // without being decoded.
                        if ((event != null) && (event.equals("receivePush")) && (args.length != 0)) {
                            if (listener != null) {
                                String datas = args[0].toString();
                                // convert received byte array from string to byte array
                                datas = datas.replace("[", "");
                                datas = datas.replace("]", "");
                                datas = datas.replace("\"", "");
                                String[] array = datas.split(",");

                                if (array.length != 0) {
                                    byte[] dataBytes = new byte[array.length];

                                    for (int i = 0; i < array.length; i++) {
                                        String s = array[i];
                                        Integer j = Integer.parseInt(s);
                                        // byteValue keeps only the low 8 bits, so 255 becomes -1
                                        // and 5 stays 5, undoing the & 0xff used in pack.
                                        dataBytes[i] = j.byteValue();
                                    }

                                    SecurePairingApi api = service.getSecurePairingApi();
                                    SamsungServiceConfig samsungServiceConfig = (SamsungServiceConfig) service.getServiceConfig();
                                    // The key is encoded as UTF-8 exactly as in pack, so
                                    // decryptbody1 mirrors the encryption used for outgoing
                                    // frames.
                                    byte[] sessionKey = samsungServiceConfig.getSessionKey().getBytes(Charset.forName("UTF-8"));
                                    byte[] decryptedBytesData = api.decryptbody1(sessionKey, dataBytes, dataBytes.length);
                                    // This uses the platform default charset, unlike the explicit
                                    // UTF-8 used for outgoing payloads.
                                    String decryptedStringData = new String(decryptedBytesData);

                                    Integer lastIndex = decryptedStringData.lastIndexOf("}");
                                    Integer firstIndex = decryptedStringData.indexOf("{");
                                    // Keeps only the text from the first '{' to the last '}', so
                                    // decrypted output such as xx{"event":100}yy becomes
                                    // {"event":100}.
                                    decryptedStringData = decryptedStringData.substring(firstIndex, lastIndex + 1);
                                    JsonParser parser = new JsonParser();
                                    JsonObject object = (JsonObject) parser.parse(decryptedStringData);

                                    // The event field must be numeric. Codes other than 100, 101
                                    // and 102 produce no callback.
                                    Integer code = object.get("event").getAsInt();

                                    // Code 100 reports an open keyboard with focus and no content.
                                    if(code == 100) {
                                        TextInputStatusInfo statusInfo = new TextInputStatusInfo();
                                        statusInfo.setFocused(true);
                                        listener.onOpenKeyboard(statusInfo);
                                    } else if (code == 101) {
                                        TextInputStatusInfo statusInfo = new TextInputStatusInfo();
                                        statusInfo.setFocused(false);
                                        listener.onCloseKeyboard(statusInfo);
                                    } else if(code == 102) {
                                        String encodedText = object.get("data1").getAsString();
                                        TextInputStatusInfo statusInfo = new TextInputStatusInfo();
                                        statusInfo.setFocused(true);
                                        // This fixed value is compared without regard to case and
                                        // reported as empty content without being decoded.
                                        if(encodedText.toLowerCase().equals("aaa=")) {
                                            statusInfo.setContent("");
                                            listener.onOpenKeyboard(statusInfo);
                                        } else {
                                            try {
                                                // If the UTF-8 conversion throws, only the stack
                                                // trace is printed and no callback fires.
                                                String content = new String(Base64.decode(encodedText, Base64.DEFAULT), "UTF-8");
                                                statusInfo.setContent(content);
                                                listener.onOpenKeyboard(statusInfo);
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(SocketIOException socketIOException) {
                        // Both errors and disconnects reach the listener as onClose, so the
                        // listener cannot tell them apart.
                        socketIOException.printStackTrace();
                        if (listener != null) {
                            listener.onClose();
                        }
                    }

                    @Override
                    public void onDisconnect() {
                        if (listener != null) {
                            listener.onClose();
                        }
                    }

                    @Override
                    public void onConnect() {
                        if (listener != null) {
                            listener.onConnectSucceded();
                        }
                        // Registration for push events is sent on every connect, after the
                        // listener has been told, so that receivePush events can follow.
                        sendData(messageBuilder.registerRemoteControlData());
                    }
                };

                // The callbacks above take effect only once they are passed here. If the URI is
                // malformed, the stack trace is printed and no connection is attempted.
                socket.connect(ioCallback);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void disconnect() {
        if (isConnected()) {
            socket.disconnect();
        }
    }

    @Override
    public void sendData(Object data) {
        // A null message, such as the null from builder methods with no payload, is silently
        // dropped. Non-null data must be a String, which is what pack returns.
        if (data != null && isConnected()) {
            String message = (String) data;
            socket.send(message);
        }
    }

    @Override
    public boolean isConnected() {
        return (socket != null) && socket.isConnected();
    }

    @Override
    public boolean touchEnabled() {
        return true;
    }

    private class SamsungPairingMessageBuilder implements SamsungMessageBuilder {

        /**
         * A null keyCode yields null, which sendData then drops. With isPut true the frame uses
         * PUT and param4 is an empty string. Otherwise it uses POST with type EMP and API Execute,
         * and param4 is the boolean false.
         */
        Object keyCodeData(String keyCode, String param2, boolean isPut) {
            if (keyCode == null)
                return null;

            // Create body
            JsonObject body = new JsonObject();
            body.addProperty("plugin", "RemoteControl");
            body.addProperty("version", "1.000");
            body.addProperty("api", "SendRemoteKey");
            body.addProperty("param1", "");
            body.addProperty("param2", param2);
            body.addProperty("param3", keyCode);

            // Create pack
            JsonObject json = new JsonObject();
            if (isPut) {
                body.addProperty("param4", "");
                json.addProperty("method", "PUT");
            } else {
                body.addProperty("param4", false);
                json.addProperty("method", "POST");
                json.addProperty("type", "EMP");
                json.addProperty("API", "Execute");
            }
            json.add("body", body);
            return pack("callCommon", json);
        }

        @Override
        public Object remoteKeyCodeData(String keyCode) {
            // A click is sent as a single PUT, while press and release below use the POST form.
            return keyCodeData(keyCode, "Click", true);
        }

        @Override
        public Object moveKeyCodeData(String keyCode) {
            return keyCodeData(keyCode, "Press", false);
        }

        @Override
        public Object releaseKeyCodeData(String keyCode) {
            return keyCodeData(keyCode, "Release", false);
        }

        @Override
        public Object touchMoveData(Point startTouch, Point delta) {
            // A start of (10,20) and a delta of (3,-4) give param3 "10,20,3,-4".
            String param3 = startTouch.x + "," + startTouch.y + "," + delta.x + "," + delta.y;
            // Create body
            JsonObject body = new JsonObject();
            body.addProperty("plugin", "RemoteControl");
            body.addProperty("version", "1.000");
            body.addProperty("api", "SendRemoteKey");
            body.addProperty("param1", "ProcessTouchDevice");
            body.addProperty("param2", "move");
            body.addProperty("param3", param3);

            // Create pack
            JsonObject json = new JsonObject();
            json.addProperty("method", "POST");
            json.addProperty("type", "EMP");
            json.addProperty("API", "Execute");
            json.add("body", body);

            return pack("callCommon", json);
        }

        @Override
        public Object touchReleaseData(Point endTouch) {
            // Returns null, so a touch release is never sent by sendData.
            return null;
        }

        @Override
        public Object registerRemoteControlData() {
            // Create Pack
            JsonObject object = new JsonObject();
            object.addProperty("eventType", "EMP");
            object.addProperty("plugin", "RemoteControl");

            // Uses the "registerPush" event name, unlike command frames, which all use
            // "callCommon".
            return pack("registerPush", object);
        }

        @Override
        public Object authenticationData() {
            return null;
        }

        @Override
        public Object sendStringData(String string) {
            if (string == null)
                return null;

            String base64data = null;
            try {
                // The text is sent as Base64 of its UTF-8 bytes, and param3 names the encoding so
                // the receiver can decode param2.
                base64data = Base64.encodeToString(string.getBytes("UTF-8"), Base64.DEFAULT);

                // Create body
                JsonObject body = new JsonObject();
                body.addProperty("plugin", "RemoteControl");
                body.addProperty("version", "1.000");
                body.addProperty("api", "SendKeyString");
                body.addProperty("param1", "");
                body.addProperty("param2", base64data);
                body.addProperty("param3", "base64");
                body.addProperty("param4", "");

                // Create pack
                JsonObject json = new JsonObject();
                json.addProperty("method", "PUT");
                json.add("body", body);
                return pack("callCommon", json);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Reached only when the UTF-8 conversion throws.
            return null;
        }

        @Override
        public Object endInputData() {
            // Create body
            JsonObject body = new JsonObject();
            body.addProperty("plugin", "RemoteControl");
            body.addProperty("version", "1.000");
            // Ends text input. Every parameter is empty, so only the api name carries meaning.
            body.addProperty("api", "SendInputEnd");
            body.addProperty("param1", "");
            body.addProperty("param2", "");
            body.addProperty("param3", "");
            body.addProperty("param4", "");

            //Create pack
            JsonObject json = new JsonObject();
            json.addProperty("method", "PUT");
            json.add("body", body);

            return pack("callCommon", json);
        }

        @Override
        public Object keepAliveData() {
            // Returns null, so no keep-alive is ever sent on this socket.
            return null;
        }

        /**
         * Serialises the object, encrypts it with the session key, and returns the event frame as
         * a string ready for sendData.
         */
        private Object pack(String event, Object object) {
            SamsungServiceConfig samsungServiceConfig = (SamsungServiceConfig) service.getServiceConfig();
            byte[] sessionKey = samsungServiceConfig.getSessionKey().getBytes(Charset.forName("UTF-8"));
            // The session ID is stored as a string and must parse as an int; otherwise parseInt
            // throws NumberFormatException.
            Integer sessionID = Integer.parseInt(samsungServiceConfig.getSessionID());

            SecurePairingApi api = service.getSecurePairingApi();
            byte[] charsPayload = object.toString().getBytes(Charset.forName("UTF-8"));
            byte[] encryptedJSONString = api.encryptbody1(sessionKey, charsPayload, charsPayload.length);

            // Each signed byte is written as its unsigned value, so the encrypted bytes {-1, 5}
            // become "[255,5]".
            String data = "[";
            for (int i = 0; i < encryptedJSONString.length; i++) {
                int j = encryptedJSONString[i];
                data += j & 0xff;
                data += i < (encryptedJSONString.length - 1) ? "," : "]";
            }

            JsonObject pack = new JsonObject();
            // The byte list goes in as a JSON string rather than an array, matching the receive
            // side, which strips quotes and brackets before parsing numbers.
            pack.addProperty("Session_Id", sessionID);
            pack.addProperty("body", data);

            JsonObject json = new JsonObject();
            json.addProperty("name", event);

            JsonArray array = new JsonArray();
            array.add(pack);
            json.add("args", array);

            // The frame has the form {"name":event,"args":[{"Session_Id":id,"body":"[...]"}]}.
            return json.toString();
        }
    }
}
