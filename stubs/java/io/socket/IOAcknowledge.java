// Small working replacement for the socket.io 0.9 Java client (gson flavour): not the real
// library. An acknowledgement handle given to callbacks; this client asks for none, so callbacks
// get null.
package io.socket;

public interface IOAcknowledge {
}
