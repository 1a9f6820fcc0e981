/*
 * Acts as another player's device against the test ChatServer. join logs in over HTTP, as a user
 * first if given an e-mail, then gets a game account's token and id, opens the WebSocket and
 * authenticates it. Requests go out through call, which tags each one with a callId and blocks
 * until the matching answer arrives. Every incoming frame is queued for that wait, and frames with
 * a method are kept as pushes for pushed to search. http sends form requests with the API keys and
 * any tokens held, and parses the JSON body even on error statuses.
 */
package com.calvitix.avachat.example;

import com.calvitix.avachat.stubserver.ChatServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Another player on another device, speaking the protocol directly to the replacement server.
public class Peer extends WebSocketClient {
    private static final Gson gson = new Gson();
    private final ChatServer server;
    /**
     * Answers are taken from this queue by call's waits.
     */
    private final LinkedBlockingQueue<Map<String, Object>> frames = new LinkedBlockingQueue<>();
    /**
     * Holds every push for the peer's whole life; the copy-on-write list lets pushed iterate while
     * the socket's thread adds.
     */
    private final List<Map<String, Object>> pushes = new CopyOnWriteArrayList<>();
    private String token;
    public String userToken;
    /**
     * Counter behind the callIds, which read peer_1, peer_2 and so on.
     */
    private int calls;
    public long id;

    private Peer(ChatServer server) throws Exception {
        super(new URI(server.socketUrl()), new Draft_17());
        this.server = server;
    }

    public static Peer join(ChatServer server, String gameAccount) throws Exception {
        return join(server, gameAccount, null, null);
    }

    /** Joins as the game account of a user account; with an e-mail, logs that user in first (the user account is then theirs). */
    public static Peer join(ChatServer server, String gameAccount, String email, String password) throws Exception {
        Peer peer = new Peer(server);
        if (email != null) {
            // The user token goes out as X_USER_TOKEN on every later http request of this peer.
            peer.userToken = (String) peer.http("POST", "login/user/", "username=" + email + "&password=" + password).get("token");
        }
        // The user account identifier is "ua-" plus the game account's name, so villain plays
        // under ua-villain on server s1.
        Map<String, Object> account = peer.http("POST", "user/user_account/game_account/get/",
                "user_account_identifier=ua-" + gameAccount + "&server_identifier=s1&game_account_identifier=" + gameAccount);
        peer.token = (String) account.get("token");
        // The id arrives as a Gson Double and is narrowed to a long.
        peer.id = ((Double) ((Map<?, ?>) account.get("game_account")).get("id")).longValue();
        // Blocks until the socket is open, so the auth call can be sent at once.
        peer.connectBlocking();
        Map<String, Object> auth = new HashMap<>();
        auth.put("token", peer.token);
        auth.put("api_key", ExampleGameActivity.API_KEY);
        auth.put("secret_key", ExampleGameActivity.SECRET_KEY);
        peer.call("auth", auth);
        return peer;
    }

    public Map<String, Object> http(String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X_API_KEY", ExampleGameActivity.API_KEY);
        connection.setRequestProperty("X_SECRET_KEY", ExampleGameActivity.SECRET_KEY);
        if (token != null) {
            connection.setRequestProperty("X_TOKEN", token);
        }
        if (userToken != null) {
            connection.setRequestProperty("X_USER_TOKEN", userToken);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Error statuses (400 and up) still have their JSON body read, from the error stream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        // The whole body is parsed as one JSON object, with numbers as Double.
        return gson.fromJson(body.toString("UTF-8"), new TypeToken<HashMap<String, Object>>() {}.getType());
    }

    /** Sends a WebSocket request and returns the data of its response. */
    public Map<String, Object> call(String method, Map<String, Object> data) throws Exception {
        String callId = "peer_" + (++calls);
        Map<String, Object> request = new HashMap<>();
        request.put("method", method);
        request.put("callId", callId);
        request.put("data", data);
        send(gson.toJson(request));
        return frame(callId);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> frame(String callId) throws Exception {
        // Polls in 100 ms slices for up to 5 seconds; frames with another callId leave the queue,
        // and any push among them is still kept in pushes.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Map<String, Object> frame = frames.poll(100, TimeUnit.MILLISECONDS);
            if (frame != null && callId.equals(frame.get("callId"))) {
                return (Map<String, Object>) frame.get("data");
            }
        }
        // No matching answer within 5 seconds fails the test.
        throw new AssertionError("no answer to " + callId);
    }

    public Map<String, Object> sendTo(long gameAccountId, String content) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("content", content);
        data.put("message_type", "text");
        data.put("game_account_id", gameAccountId);
        return call("send_message", data);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    /** The data of the last push of the method received so far, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> pushed(String method) {
        Map<String, Object> found = null;
        // Walks through all pushes and keeps the last match, so a later push of the same method
        // replaces an earlier one.
        for (Map<String, Object> frame : pushes) {
            found = method.equals(frame.get("method")) ? (Map<String, Object>) frame.get("data") : found;
        }
        return found;
    }

    @Override
    public void onMessage(String message) {
        Map<String, Object> frame = gson.fromJson(message, new TypeToken<HashMap<String, Object>>() {}.getType());
        frames.add(frame);
        // Frames with a method are pushes; the rest serve only as answers that call waits for.
        if (frame.get("method") != null) {
            pushes.add(frame);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
