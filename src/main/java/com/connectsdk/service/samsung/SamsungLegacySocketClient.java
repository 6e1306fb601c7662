/*
 * Talks to older Samsung TVs over a raw TCP socket opened through AndroidAsync. connect opens the
 * socket to the service's host and port. When that succeeds, handleConnectCompleted installs data,
 * close and end callbacks and sends an authentication frame from the inner message builder.
 * Incoming chunks are matched against fixed byte patterns and turned into listener calls: access
 * granted, denied or timed out, and keyboard open, close or text sync. The builder makes each
 * outgoing frame as a string of byte-valued chars, with 16-bit length prefixes and Base64
 * payloads. sendData writes these frames and silently drops them until the socket is open.
 */
package com.connectsdk.service.samsung;

import android.graphics.Point;
import android.util.Base64;
import android.util.Log;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.SamsungService;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

/**
 * Binary socket protocol for A to F series. Frames are built as Java strings, one char per byte,
 * and sent as ISO-8859-1, so each char stays one byte.
 */
public class SamsungLegacySocketClient implements SamsungSocketClient{
    /**
     * Written as a length-prefixed string right after the leading 0x00 of every frame the builder
     * makes.
     */
    private static final String APP_STRING = "iphone.iapp.samsung";
    /**
     * Number of chars cut from the front of a keyboard sync string after its header markers are
     * removed and before Base64 decoding.
     */
    private static final int STRING_HEADER_PAYLOAD = 6;

    /**
     * Each pattern is searched for anywhere in an incoming chunk, in the order of the if chain in
     * the data callback, so a chunk that matches several fires only the first.
     */
    private static final byte[] ACCESS_GRANTED_BYTES = new byte[] { 0x64, 0x00, 0x01, 0x00 };
    private static final byte[] ACCESS_DENIED_BYTES = new byte[] { 0x64, 0x00, 0x00, 0x00 };
    private static final byte[] ACCESS_TIMEOUT_OR_CANCELLED_BYTES = new byte[] { 0x65, 0x00 };
    private static final byte[] OPEN_KEY_BOARD_BYTES = new byte[] { 0x00, (byte) 0xc8, 0x00, 0x02 };
    private static final byte[] CLOSE_KEY_BOARD_BYTES = new byte[] { 0x00, (byte) 0xc8, 0x00, 0x01, 0x00, 0x02, 0x00 };
    private static final byte[] KEY_BOARD_SYNC_BYTES = new byte[] { 0x00, 0x03 };
    private static final byte[] REMOTE_COMMAND_SEND_DATA_BYTES = new byte[] { 0x04, 0x00, 0x00, 0x00 };
    private static final byte[] HARDWARE_REMOTE_COMMAND_SEND_DATA_BYTES = new byte[] { 0x03, 0x00, 0x00, 0x00 };
    
    private SamsungService service;
    private SamsungLegacyMessageBuilder messageBuilder;
    private SamsungSocketClientListener listener;
    /**
     * Null until a connect succeeds, and reset to null when one fails; isConnected also checks
     * isOpen, so a closed socket left here counts as disconnected.
     */
    private AsyncSocket socket;
    
    public SamsungLegacySocketClient(SamsungService service){
        this.service = service;
        this.messageBuilder = new SamsungLegacyMessageBuilder();
    }
    
    /**
     * The listener is read when each callback runs, so it may be set before or after connect;
     * events that arrive with no listener are dropped.
     */
    @Override
    public void setListener(SamsungSocketClientListener listener) {
        this.listener = listener;
    }

    @Override
    public SamsungMessageBuilder getMessageBuilder() {
        return this.messageBuilder;
    }
    
    @Override
    public void connect() {
        // Returns with no callback when already connected, when there is no service, or when the
        // host is null or empty; otherwise the result arrives later through
        // handleConnectCompleted.
        if(isConnected()){ return;  }      
        if(service == null){ return; }
        
        String host = service.getServiceDescription().getIpAddress();
        if (host == null || host.length() == 0) {
            return;
        }
        
        Integer port = service.getServiceDescription().getPort();
        
        AsyncServer.getDefault().connectSocket(host, port, new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket socket) {
                handleConnectCompleted(ex, socket);
            }
        });
    }
    
    private void handleConnectCompleted(Exception ex, final AsyncSocket socket){
        // A failed connect is reported through onClose, the same call used for a later close or
        // end of stream.
        if (ex != null) {
            this.socket = null;
            if(this.listener != null){
                this.listener.onClose();
            }
        }
        else {
            // Stored before the authentication frame is sent, because sendData checks isConnected
            // through this field.
            this.socket = socket;
            socket.setDataCallback(new DataCallback() {
                @Override
                public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                    if(listener != null){
                        byte[] receivedBytes = bb.getAllByteArray();
                        
                        // These two patterns are tested first and ignored, so they hide any other
                        // pattern in the same chunk.
                        if(foundBytes(receivedBytes, REMOTE_COMMAND_SEND_DATA_BYTES) || foundBytes(receivedBytes, HARDWARE_REMOTE_COMMAND_SEND_DATA_BYTES)){
                            /* Do nothing */
                        }else if(foundBytes(receivedBytes, ACCESS_GRANTED_BYTES)){
                            listener.onConnectSucceded();
                        }else if(foundBytes(receivedBytes, ACCESS_DENIED_BYTES)){
                            listener.onConnectDenied();
                        }else if(foundBytes(receivedBytes, ACCESS_TIMEOUT_OR_CANCELLED_BYTES)){
                            listener.onConnectTimeout();
                        }else if(foundBytes(receivedBytes, OPEN_KEY_BOARD_BYTES)){
                            TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                            textInputStatusInfo.setFocused(true);
                            listener.onOpenKeyboard(textInputStatusInfo);
                        }else if(foundBytes(receivedBytes, CLOSE_KEY_BOARD_BYTES)){
                            TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                            textInputStatusInfo.setFocused(false);
                            listener.onCloseKeyboard(textInputStatusInfo);
                        }else if(foundBytes(receivedBytes, KEY_BOARD_SYNC_BYTES)){
                            // new String uses the platform default charset here, while sendData
                            // encodes outgoing frames as ISO-8859-1.
                            String receivedString = new String(receivedBytes);
                            
                            String headerValue = new String(new byte[] { 0x02, 0x0C, 0x00, 0x69, 0x61, 0x70, 0x70, 0x2E, 0x73, 0x61, 0x6D, 0x73, 0x75, 0x6E, 0x67 });
                            // When the marker occurs more than once, text from its last occurrence
                            // onward is dropped, so a chunk holding two sync messages keeps only
                            // the first.
                            int firstAppHeaderIndex = receivedString.indexOf(headerValue);
                            int lastAppHeaderIndex = receivedString.lastIndexOf(headerValue);
                            
                            if(firstAppHeaderIndex != lastAppHeaderIndex){
                                receivedString = receivedString.substring(0, lastAppHeaderIndex);
                            }
                            
                            receivedString = receivedString.replaceAll(headerValue, "");
                            
                            // A string of STRING_HEADER_PAYLOAD chars or fewer is passed on whole
                            // to the checks below.
                            if(receivedString.length() > STRING_HEADER_PAYLOAD){
                                receivedString = receivedString.substring(STRING_HEADER_PAYLOAD);
                            }
                            
                            // This literal, in any letter case, becomes empty content without
                            // being decoded.
                            if(receivedString.equalsIgnoreCase("aa==")){
                                receivedString = "";
                            }else {
                                try {
                                    receivedString = new String(Base64.decode(receivedString, Base64.DEFAULT), "UTF-8");
                                    // Control characters are stripped from the decoded text before
                                    // it reaches the listener.
                                    receivedString = receivedString.replaceAll("\\p{Cc}", "");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            
                            // A sync is reported as onOpenKeyboard with focus true and the text as
                            // content, the same call used for a plain open.
                            TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                            textInputStatusInfo.setContent(receivedString);
                            textInputStatusInfo.setFocused(true);
                            listener.onOpenKeyboard(textInputStatusInfo);
                        }
                    }
                }
            });
            // Both the closed and the end callbacks report onClose.
            socket.setClosedCallback(new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    if(listener != null){
                        listener.onClose();
                    }
                }
            });
            socket.setEndCallback(new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    if(listener != null){
                        listener.onClose();
                    }
                }
            });
            // The authentication frame is the first thing sent. The data callback above matches
            // the reply as granted, denied or timeout, and a null frame is ignored by sendData.
            sendData(messageBuilder.authenticationData());
        }
    }
    
    /**
     * Finds a byte sequence anywhere in target by turning both arrays into strings with the
     * default charset and calling contains. It returns false when either array is null or empty.
     * For example, {0x00, 0x64, 0x00, 0x01, 0x00} contains ACCESS_GRANTED_BYTES.
     */
    private boolean foundBytes(byte[] target, byte[] search){
        boolean result = false;
        
        if(target == null || target.length == 0){
            return result;
        }
        
        if(search == null || search.length == 0){
            return result;
        }
        
        String targetString = new String(target);
        String searchString = new String(search);
        result = targetString.contains(searchString);
        
        return result;
    }

    @Override
    public void disconnect() {
        // Does nothing when no open socket is held.
        if(isConnected()){
            this.socket.close();
        }
    }

    @Override
    public void sendData(Object data) {
        if(data == null){ return; }
        if(!isConnected()){ return; }
        
        Util.writeAll(this.socket, ((String)data).getBytes(StandardCharsets.ISO_8859_1), null);
    }

    @Override
    public boolean isConnected() {
        return this.socket != null && this.socket.isOpen();
    }
    
    @Override
    public boolean touchEnabled() {
        return true;
    }

    /**
     * Each frame it builds is 0x00, then APP_STRING with its length prefix, then a message body.
     * Methods that return null make no frame, and sendData ignores null.
     */
    private class SamsungLegacyMessageBuilder implements SamsungMessageBuilder{

        @Override
        public Object remoteKeyCodeData(String keyCode) {
            String message = null;
            
            if(keyCode == null || keyCode.length() == 0){
                return message;
            }
            
            StringWriter payload = new StringWriter();
            
            payload.write(0x00);
            writeString(payload, APP_STRING);
            writeString(payload, remoteKeyCodeDataPayload(keyCode));
            
            message = payload.toString();
            return message;
        }
        
        @Override
        public Object moveKeyCodeData(String keyCode) {
            // Not implemented
            return null;
        }

        @Override
        public Object releaseKeyCodeData(String keyCode) {
            // Not implemented
            return null;
        }

        private String remoteKeyCodeDataPayload(String keyCode){
            StringWriter stringWriter = new StringWriter();
            
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            writeBase64(stringWriter, keyCode);
            
            return stringWriter.toString(); 
        }
        
        @SuppressWarnings("unused")
        private byte[] intToNetworkByteOrder(int num) {
            byte[] buf = new byte[4];
            intToNetworkByteOrder(num, buf, 0, 4);
            return buf;
        }

        private void intToNetworkByteOrder(int num, byte[] buf, int start, int count) {
            // Fills buf from index start + count - 1 back to start, so the lowest byte lands last;
            // with count 2, the value 258 writes 0x01 0x02.
            if (count > 4) {
                throw new IllegalArgumentException("Cannot handle more than 4 bytes");
            }
            for (int i = count - 1; i >= 0; i--) {
                buf[start + i] = (byte) (num & 0xff);
                num >>>= 8;
            }
        }
        
        @Override
        public Object touchMoveData(Point point, Point delta) {
            StringWriter stringWriter = new StringWriter();
            
            stringWriter.write(0x00);
            writeString(stringWriter, APP_STRING);
            stringWriter.write(0x22);
            stringWriter.write(0x00);
            stringWriter.write(0x07);
            stringWriter.write(0x00);
            stringWriter.write(0x0d);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            writeInt(stringWriter, point.x);
            writeInt(stringWriter, point.y);
            writeInt(stringWriter, delta.x);
            writeInt(stringWriter, delta.y);
            writeInt(stringWriter, 1);
            writeInt(stringWriter, 0);
            writeInt(stringWriter, 0);
            print(stringWriter);
            
            return stringWriter.toString();
        }
        
        /**
         * Little-endian, low byte first; 256 writes 0x00 0x01 0x00 0x00 and -1 writes 0xFF four
         * times. Each byte is masked to 0 to 255 so it stays one char and one ISO-8859-1 byte.
         */
        private void writeInt(StringWriter stringWriter, int integer){
            byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(integer).array();

            for(int i = 0; i < 4; i++){
                int unsignedByte = bytes[i] & 0xFF;
                stringWriter.write(unsignedByte);
            }
        }

        @Override
        public Object touchReleaseData(Point point) {
            StringWriter stringWriter = new StringWriter();
            
            stringWriter.write(0x00);
            writeString(stringWriter, APP_STRING);
            stringWriter.write(0x1e);
            stringWriter.write(0x00);
            stringWriter.write(0x07);
            stringWriter.write(0x00);
            stringWriter.write(0x0c);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            writeInt(stringWriter, point.x);
            writeInt(stringWriter, point.y);
            writeInt(stringWriter, 0);
            writeInt(stringWriter, 0);
            writeInt(stringWriter, 0);
            writeInt(stringWriter, 0);
            print(stringWriter);
            
            return stringWriter.toString();
        }

        @Override
        public Object registerRemoteControlData() {
            // Not implemented
            return null;
        }
        
        @Override
        public Object authenticationData() {
            String ip = getLocalIpAddress();
            String deviceID = com.connectsdk.core.Util.uniqueID();
            String name = "Remotie";
            String base64Payload;
            
            StringWriter stringWriter = new StringWriter();
            
            stringWriter.write(0x00);
            writeString(stringWriter, APP_STRING);
            try {
                base64Payload = authenticationDataPayload(ip, deviceID, name);
                writeString(stringWriter, base64Payload);
                
                return stringWriter.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return null;
        }

        /**
         * 0x64 0x00 followed by the Base64 of the IP address, device ID and name, each with its
         * own length prefix. The first two bytes match the start of ACCESS_GRANTED_BYTES and
         * ACCESS_DENIED_BYTES.
         */
        private String authenticationDataPayload(String ip, String deviceID, String name) throws IOException {
            StringWriter stringWriter = new StringWriter();
            
            stringWriter.write(0x64);
            stringWriter.write(0x00);
            writeBase64(stringWriter, ip);
            writeBase64(stringWriter, deviceID);
            writeBase64(stringWriter, name);

            stringWriter.flush();
            
            return stringWriter.toString();
        }
        
        /**
         * Returns the first non-loopback IPv4 address in the order the interfaces and their
         * addresses are listed, skipping IPv6. It returns null when none is found or when listing
         * interfaces throws SocketException.
         */
        private String getLocalIpAddress(){
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()&&inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }catch (SocketException ex){
                ex.printStackTrace();
            }
            
            return null;
        }
        
        /**
         * Base64.DEFAULT output ends with a newline, and the newline is counted in the length
         * prefix. For example, 3 input bytes encode to 4 chars plus a newline, prefixed 0x05 0x00.
         */
        private void writeBase64(Writer writer, String string){
            String base64String;
            
            try {
                base64String = Base64.encodeToString(string.getBytes("UTF-8"), Base64.DEFAULT);
                writeString(writer, base64String);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Length as a 16-bit little-endian count, low byte first. For example, APP_STRING is 19
         * chars and is written as 0x13 0x00. A null string writes nothing, not even the length.
         */
        private void writeString(Writer writer, String string){
            if(string == null){ return; }
            
            try {
                writer.write(string.length() & 0xFF);
                writer.write(string.length() >> 8);
                writer.write(string);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Object sendStringData(String string) {
            String message = null;
            
            if(string == null){ return message; }
            
            StringWriter payload = new StringWriter();
            
            payload.write(0x00);
            writeString(payload, APP_STRING);
            payload.write(string.length() + 7);
            payload.write(0x00);
            payload.write(0x01);
            payload.write(0x00);
            try {
                String base64String = Base64.encodeToString(string.getBytes("UTF-8"), Base64.NO_PADDING);
                payload.write(base64String.length() & 0xFF);
                payload.write(base64String.length() >> 8);
                payload.write(base64String);
                
                message = payload.toString();
                return message;
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return message;
        }

        /**
         * Two uppercase hex chars per byte, high nibble first; 0xC8 gives 'C', '8'.
         */
        private char[] getHexValue(byte[] bytes){
            final char[] hexArray = "0123456789ABCDEF".toCharArray();

            char[] hexChars = new char[bytes.length * 2];
            
            for ( int i = 0; i < bytes.length; i++ ){
                int v = bytes[i] & 0xFF;
                hexChars[i * 2 + 1] = hexArray[v & 0x0F];
                hexChars[i * 2] = hexArray[v >> 4];            
            }

            return hexChars;
        }
        
        /**
         * Logs the frame as hex at debug level. It encodes with UTF-8, so chars 0x80 to 0xFF show
         * as two bytes in the log although sendData sends one.
         */
        private void print(StringWriter stringWriter){
            if(stringWriter == null) { return; }
            
            try {
                byte[] bytes = stringWriter.toString().getBytes("UTF-8");
                char[] hexValue = getHexValue(bytes);
                String result = String.valueOf(hexValue);
                Log.d("Payload: ", result);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public Object endInputData() {
            StringWriter stringWriter = new StringWriter();
            
            stringWriter.write(0x00);
            writeString(stringWriter, APP_STRING);
            stringWriter.write(0x08);
            stringWriter.write(0x00);
            stringWriter.write(0x04);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            stringWriter.write(0x00);
            
            return stringWriter.toString();
        }

        @Override
        public Object keepAliveData() {
            // Not implemented
            return null;
        }
    }
}
