/*
 * Adapts the java_websocket client to a listener interface. Each of the four connection events
 * (open, text message, close, error) is passed unchanged to the listener given at construction, on
 * whichever thread the library raises it.
 */
package com.calvitix.avachat.network;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

public class ACWebSocketClient extends WebSocketClient {
    public interface ACWebSocketListener {
        void onOpen(ServerHandshake handshakedata);

        void onMessage(String message);

        void onClose(int code, String reason, boolean remote);

        void onError(Exception ex);
    }

    private ACWebSocketListener listener;

    public ACWebSocketClient(URI serverURI, Draft draft, ACWebSocketListener listener) {
        super(serverURI, draft);
        // The listener must be non-null; every event calls it without a check.
        this.listener = listener;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        listener.onOpen(handshakedata);
    }

    @Override
    public void onMessage(String message) {
        listener.onMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        listener.onClose(code, reason, remote);
    }

    @Override
    public void onError(Exception ex) {
        listener.onError(ex);
    }
}
