// Replacement for the Avachat chat server, which cannot be had here: a small working server written from the SDK's side
// of the protocol (shared/protocol.md), with only what the SDK calls. HTTP JSON API under /chat/ (JDK HttpServer) and a
// WebSocket under /ws (Java-WebSocket); all state lives in memory. Start it with
//   java -cp <stubs jar + gson + Java-WebSocket> com.calvitix.avachat.stubserver.ChatServer [httpPort wsPort apiKey secretKey]
package com.calvitix.avachat.stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
    public static final int PAGE_SIZE = 20;
    public static final int MAX_INVITE_PER_DAY = 5;
    public static final int GIFT_QUANTITY_EACH_TIME = 1;
    public static final int MIN_PEOPLE_PER_TIME = 3;

    public static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class User {
        long id;
        String email, password, username, avatar = "";
        boolean resetRequested;
    }

    static class UserAccount {
        long id;
        String identifier;
        Long userId;
        boolean abaddoned;
    }

    static class Account {
        long id, serverId, userAccountId, unread;
        String identifier, username, avatar = "", ascTitle = "", statusContent, statusDecorate, gcmToken;
        Date createdAt = new Date(), statusCreatedAt;
        final Set<Long> friends = new HashSet<>(), blocks = new HashSet<>(), watchers = new HashSet<>();
        int todayGifts, unclaimedGifts;
    }

    static class Conversation {
        long id, serverId;
        String type, name = "", avatar = "", identifier;
        Date createdAt = new Date(), updatedAt = new Date();
        final Map<Long, String> ranks = new LinkedHashMap<>();
        final Map<Long, Date> lastView = new HashMap<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final String apiKey, secretKey;
    private final HttpServer http;
    private final Hub hub;
    private final Timer flusher = new Timer(true);
    private long nextId = 1;
    private final Map<String, Object> game = new LinkedHashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> userTokens = new HashMap<>(), gameTokens = new HashMap<>();
    private final Map<String, UserAccount> userAccounts = new LinkedHashMap<>();
    private final Map<String, Long> servers = new LinkedHashMap<>();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Conversation> conversations = new LinkedHashMap<>();
    private final Map<Long, long[]> chatSessions = new HashMap<>(), gameSessions = new HashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<WebSocket, Long> sockets = new ConcurrentHashMap<>();
    public final List<String> passwordResets = new ArrayList<>();

    public ChatServer(int httpPort, int wsPort, String apiKey, String secretKey, String gameName) throws IOException {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        game.put("id", nextId++);
        game.put("name", gameName);
        game.put("game_icon", "");
        game.put("game_big_icon", "");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handleHttp);
        if (wsPort == 0) {
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                wsPort = free.getLocalPort();
            }
        }
        hub = new Hub(new InetSocketAddress("127.0.0.1", wsPort));
    }

    public void start() {
        http.start();
        hub.start();
        // Java-WebSocket 1.3.0's selector can set a key back to READ just after another thread queued a frame: write it out
        flusher.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (hub.connections()) {
                    for (WebSocket socket : hub.connections()) {
                        if (!((WebSocketImpl) socket).outQueue.isEmpty()) {
                            hub.onWriteDemand(socket);
                        }
                    }
                }
            }
        }, 50, 50);
    }

    public void stop() throws Exception {
        flusher.cancel();
        http.stop(0);
        // Java-WebSocket 1.3.0's stop() can deadlock with its selector while it closes open sockets: close them first
        List<WebSocket> open;
        synchronized (hub.connections()) {
            open = new ArrayList<>(hub.connections());
        }
        for (WebSocket socket : open) {
            socket.close(1001);
        }
        for (int i = 0; i < 50 && !hub.connections().isEmpty(); i++) {
            Thread.sleep(20);
        }
        hub.stop();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/chat/";
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + hub.getPort() + "/ws";
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085, args.length > 1 ? Integer.parseInt(args[1]) : 8086,
                args.length > 2 ? args[2] : "example-api-key", args.length > 3 ? args[3] : "example-secret-key", "Example Game");
        server.start();
        System.out.println("Avachat replacement server: " + server.baseUrl() + " and " + server.socketUrl());
    }

    // region Operations the game's own server side would do

    /** Ends every session of a game account: its tokens stop working and connected sockets get session_timeout. */
    public synchronized void expireSessions(long accountId) {
        gameTokens.values().removeIf(id -> id == accountId);
        for (Map.Entry<WebSocket, Long> entry : sockets.entrySet()) {
            if (entry.getValue() == accountId) {
                send(entry.getKey(), push("session_timeout", null));
            }
        }
    }

    public synchronized void createUser(String email, String password) throws ApiError {
        register(email, password, password);
    }

    public synchronized Long accountIdForIdentifier(String serverIdentifier, String identifier) {
        Account account = findAccount(servers.get(serverIdentifier), identifier);
        return account == null ? null : account.id;
    }

    /** Drops every WebSocket as a failing network would (code 1006 on the device). */
    public void dropConnections() {
        for (WebSocket socket : sockets.keySet()) {
            socket.closeConnection(1006, "dropped");
        }
    }

    /** The identifier of the user account linked to the user, or null. */
    public synchronized String userAccountOf(String email) throws ApiError {
        UserAccount userAccount = linkedUserAccount(userByEmail(email));
        return userAccount == null ? null : userAccount.identifier;
    }

    /** Whether the first account follows the second's online status, friends it, blocks it. */
    public synchronized boolean[] relation(long from, long to) {
        Account target = accounts.get(to);
        return new boolean[]{target.watchers.contains(from), accounts.get(from).friends.contains(to), accounts.get(from).blocks.contains(to)};
    }

    public synchronized String profile(long accountId) {
        Account a = accounts.get(accountId);
        return a.username + "|" + a.avatar + "|" + a.statusContent + "|" + a.ascTitle;
    }

    public synchronized boolean gameSessionOpen(long accountId) {
        return sessionOpen(gameSessions, accountId);
    }

    public synchronized boolean chatSessionOpen(long accountId) {
        return sessionOpen(chatSessions, accountId);
    }

    private boolean sessionOpen(Map<Long, long[]> sessions, long accountId) {
        for (long[] session : sessions.values()) {
            if (session[0] == accountId) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean lastViewed(long accountId) {
        for (Conversation c : conversations.values()) {
            if (c.lastView.containsKey(accountId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized String gcmToken(long accountId) {
        return accounts.get(accountId).gcmToken;
    }

    public synchronized int messageCount(long conversationId) {
        return conversations.get(conversationId).messages.size();
    }

    // endregion

    // region HTTP

    private static final Pattern PATH_ID = Pattern.compile("^(.+?)/(\\d+)/(.*)$");

    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object answer;
        int status = 200;
        try {
            if (path.startsWith("/media/") && uploads.containsKey(path.substring(7))) {
                byte[] bytes = uploads.get(path.substring(7));
                exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
                return;
            }
            if (!path.startsWith("/chat/")) {
                throw new ApiError(404, "err:not_found");
            }
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X_API_KEY"))
                    || !secretKey.equals(exchange.getRequestHeaders().getFirst("X_SECRET_KEY"))) {
                throw new ApiError(401, "err:wrong_api_key");
            }
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, Object> json = new HashMap<>();
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            } else if (contentType.startsWith("application/json") && body.length > 0) {
                json = gson.fromJson(new String(body, StandardCharsets.UTF_8), new TypeToken<HashMap<String, Object>>() {}.getType());
            }
            synchronized (this) {
                answer = route(exchange, path.substring(6), params, json, contentType, body);
            }
        } catch (ApiError e) {
            status = e.code;
            answer = errorBody(e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = errorBody(500, "err:server_error");
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        if (System.getProperty("chatserver.log") != null) {
            System.out.println("chatserver: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static Map<String, Object> errorBody(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error_code", code);
        error.put("message", message);
        return error;
    }

    private Object route(HttpExchange exchange, String path, Map<String, String> p, Map<String, Object> json, String contentType, byte[] body) throws ApiError {
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String userToken = exchange.getRequestHeaders().getFirst("X_USER_TOKEN");
        switch (path) {
            case "game/current/":
                return game;
            case "verify_email/":
                verifyNewEmail(p.get("email"));
                return new HashMap<>();
            case "register/user/":
                return register(p.get("email"), p.get("password"), p.get("confirm_password"));
            case "login/user/":
                return login(userByEmail(p.get("username")), p.get("password"));
            case "password_reset/": {
                User user = userByEmail(p.get("email"));
                user.resetRequested = true;
                passwordResets.add(user.email);
                return new HashMap<>();
            }
            case "user/refresh_token/": {
                User user = users.get(userTokens.remove(String.valueOf(userToken)));
                if (user == null) {
                    throw new ApiError(400, "err:invalid_user_token");
                }
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("token", newToken(userTokens, user.id));
                putUserAccountOf(user, result);
                return result;
            }
            case "user/user_account/game_account/get/":
                return gameAccountGet(userToken, p.get("user_account_identifier"), p.get("server_identifier"), p.get("game_account_identifier"));
            case "user/user_account/integrate/": {
                User user = userByEmail(p.get("username"));
                if (!user.password.equals(p.get("password"))) {
                    throw new ApiError(400, "err:wrong_password");
                }
                UserAccount userAccount = userAccount(required(p, "identifier"));
                for (UserAccount other : userAccounts.values()) {
                    if (other.userId != null && other.userId == user.id) {
                        other.userId = null;
                    }
                }
                userAccount.userId = user.id;
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("user_account", userAccountJson(userAccount));
                result.put("identifier", userAccount.identifier);
                return result;
            }
            case "user/user_account/mark_abaddon/":
                userAccount(required(p, "identifier")).abaddoned = true;
                return new HashMap<>();
        }
        Account me = accounts.get(gameTokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X_TOKEN"))));
        if (me == null) {
            throw new ApiError(403, "err:session_timeout");
        }
        switch (path) {
            case "conversation/list/": {
                List<Conversation> mine = conversationsOf(me);
                mine.sort((a, b) -> b.updatedAt.compareTo(a.updatedAt));
                return page(host, path, p, new ArrayList<Object>(jsonConversations(mine, me)));
            }
            case "conversation/search/": {
                List<Object> found = new ArrayList<>();
                for (Conversation c : conversationsOf(me)) {
                    if (matches(displayName(c, me), p.get("search"))) {
                        found.add(conversationJson(c, me));
                    }
                }
                return page(host, path, p, found);
            }
            case "game_account/search/": {
                List<Object> found = new ArrayList<>();
                for (Account a : accounts.values()) {
                    if (a.serverId == me.serverId && a.id != me.id && matches(a.username, p.get("search"))) {
                        found.add(accountJson(a, me));
                    }
                }
                return page(host, path, p, found);
            }
            case "game_account/block/list/":
                return page(host, path, p, jsonAccounts(me.blocks, me));
            case "game_account/friend/add/":
            case "game_account/friend/remove/":
            case "game_account/block/":
            case "game_account/unblock/":
                return relationship(me, path, account(required(p, "game_account_id")));
            case "game_account/status/post/":
                me.statusContent = p.getOrDefault("content", "");
                me.statusDecorate = p.getOrDefault("decorate_data", "");
                me.statusCreatedAt = new Date();
                return new HashMap<>();
            case "upload/": {
                byte[] file = multipartFile(contentType, body, "upload_file");
                String name = UUID.randomUUID() + ".jpg";
                uploads.put(name, file);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("absolute_url", host + "/media/" + name);
                result.put("relative_url", "media/" + name);
                return result;
            }
            case "verify_game_account_username/": {
                String username = required(p, "username");
                for (Account a : accounts.values()) {
                    if (a.serverId == me.serverId && a.id != me.id && username.equalsIgnoreCase(a.username)) {
                        throw new ApiError(400, "err:username_taken");
                    }
                }
                return new HashMap<>();
            }
            case "session/chat/start/":
                return sessionStart(chatSessions, me.id);
            case "session/game/start/":
                return sessionStart(gameSessions, me.id);
            case "gift/":
                return giftData(me);
            case "gift/record/":
                required(p, "fb_request_id");
                if (me.todayGifts >= MAX_INVITE_PER_DAY) {
                    throw new ApiError(400, "err:max_limit_per_day");
                }
                me.todayGifts++;
                me.unclaimedGifts += GIFT_QUANTITY_EACH_TIME;
                return giftData(me);
            case "gift/claim/":
                if (me.unclaimedGifts == 0) {
                    throw new ApiError(400, "err:no_gift_to_claim");
                }
                me.unclaimedGifts = 0;
                return giftData(me);
        }
        Matcher m = PATH_ID.matcher(path);
        if (!m.matches()) {
            throw new ApiError(404, "err:not_found");
        }
        long id = Long.parseLong(m.group(2));
        switch (m.group(1) + "/{id}/" + m.group(3)) {
            case "message/{id}/":
                return messages(conversationOf(id, me), p, me);
            case "conversation/{id}/mark_last_view/":
                conversationOf(id, me).lastView.put(me.id, new Date());
                return new HashMap<>();
            case "conversation/{id}/game_account/list/":
                return page(host, path, p, jsonAccounts(conversationOf(id, me).ranks.keySet(), me));
            case "game_account/{id}/profile/":
                return accountJson(account(id), me);
            case "game_account/{id}/attachment/": {
                Account a = account(id);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("username", a.username);
                result.put("avatar", a.avatar);
                return result;
            }
            case "game_account/{id}/friend/list/":
                return page(host, path, p, jsonAccounts(account(id).friends, me));
            case "game_account/{id}/friend/added_by_list/": {
                List<Long> addedBy = new ArrayList<>();
                for (Account a : accounts.values()) {
                    if (a.friends.contains(id)) {
                        addedBy.add(a.id);
                    }
                }
                return page(host, path, p, jsonAccounts(addedBy, me));
            }
            case "game_account/{id}/friend/search/": {
                List<Long> found = new ArrayList<>();
                for (Long friend : account(id).friends) {
                    if (matches(accounts.get(friend).username, p.get("search"))) {
                        found.add(friend);
                    }
                }
                return page(host, path, p, jsonAccounts(found, me));
            }
            case "session/chat/{id}/end/":
                return sessionEnd(chatSessions, id);
            case "session/game/{id}/end/":
                return sessionEnd(gameSessions, id);
        }
        throw new ApiError(404, "err:not_found");
    }

    /** A parameter of an HTTP form or of a WebSocket request's data, trimmed; missing or blank is err:missing_parameters. */
    private static String required(Map<String, ?> values, String key) throws ApiError {
        Object value = values.get(key);
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            throw new ApiError(400, "err:missing_parameters");
        }
        return String.valueOf(value).trim();
    }

    private void verifyNewEmail(String email) throws ApiError {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "err:wrong_email");
        }
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                throw new ApiError(400, "err:email_taken");
            }
        }
    }

    private Map<String, Object> register(String email, String password, String confirmPassword) throws ApiError {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new ApiError(400, "err:missing_parameters");
        }
        verifyNewEmail(email);
        if (!password.equals(confirmPassword)) {
            throw new ApiError(400, "err:confirm_password_mismatch");
        }
        User user = new User();
        user.id = nextId++;
        user.email = email;
        user.password = password;
        user.username = email.substring(0, email.indexOf('@'));
        users.put(user.id, user);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("user", userJson(user));
        result.put("token", newToken(userTokens, user.id));
        return result;
    }

    private User userByEmail(String email) throws ApiError {
        if (email == null || email.isEmpty()) {
            throw new ApiError(400, "err:empty_email");
        }
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        throw new ApiError(400, "err:wrong_email");
    }

    private Map<String, Object> login(User user, String password) throws ApiError {
        if (!user.password.equals(password)) {
            throw new ApiError(400, "err:wrong_password");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("user", userJson(user));
        result.put("token", newToken(userTokens, user.id));
        UserAccount userAccount = putUserAccountOf(user, result);
        if (userAccount != null) {
            for (Account a : accounts.values()) {
                if (a.userAccountId == userAccount.id) {
                    result.put("username", a.username);
                }
            }
        }
        return result;
    }

    private UserAccount linkedUserAccount(User user) {
        for (UserAccount userAccount : userAccounts.values()) {
            if (userAccount.userId != null && userAccount.userId == user.id && !userAccount.abaddoned) {
                return userAccount;
            }
        }
        return null;
    }

    private UserAccount putUserAccountOf(User user, Map<String, Object> result) {
        UserAccount userAccount = linkedUserAccount(user);
        if (userAccount != null) {
            result.put("user_account", userAccountJson(userAccount));
        }
        return userAccount;
    }

    private static String newToken(Map<String, Long> tokens, long id) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        return token;
    }

    private UserAccount userAccount(String identifier) {
        UserAccount userAccount = userAccounts.get(identifier);
        if (userAccount == null) {
            userAccount = new UserAccount();
            userAccount.id = nextId++;
            userAccount.identifier = identifier;
            userAccounts.put(identifier, userAccount);
        }
        return userAccount;
    }

    private Map<String, Object> gameAccountGet(String userToken, String userAccountIdentifier, String serverIdentifier, String identifier) throws ApiError {
        if (userAccountIdentifier == null || serverIdentifier == null || identifier == null) {
            throw new ApiError(400, "err:missing_parameters");
        }
        UserAccount userAccount = userAccount(userAccountIdentifier);
        Long userId = userTokens.get(String.valueOf(userToken));
        if (userId != null && userAccount.userId == null) {
            userAccount.userId = userId;
        }
        Account account = accountFor(serverIdentifier, identifier);
        account.userAccountId = userAccount.id;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", newToken(gameTokens, account.id));
        result.put("game_account", accountJson(account, account));
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("id", account.serverId);
        server.put("game_id", game.get("id"));
        server.put("identifier", serverIdentifier);
        result.put("server", server);
        result.put("game", game);
        result.put("user_account", userAccountJson(userAccount));
        return result;
    }

    private Account findAccount(Long serverId, String identifier) {
        for (Account a : accounts.values()) {
            if (serverId != null && a.serverId == serverId && a.identifier.equals(identifier)) {
                return a;
            }
        }
        return null;
    }

    private Account accountFor(String serverIdentifier, String identifier) {
        if (!servers.containsKey(serverIdentifier)) {
            servers.put(serverIdentifier, nextId++);
        }
        Account account = findAccount(servers.get(serverIdentifier), identifier);
        if (account == null) {
            account = new Account();
            account.id = nextId++;
            account.serverId = servers.get(serverIdentifier);
            account.identifier = identifier;
            account.username = identifier;
            accounts.put(account.id, account);
        }
        return account;
    }

    private Account account(Object id) throws ApiError {
        Account account = accounts.get(Double.valueOf(String.valueOf(id)).longValue());
        if (account == null) {
            throw new ApiError(404, "err:no_game_account_identifier");
        }
        return account;
    }

    private Conversation conversationOf(Object id, Account me) throws ApiError {
        Conversation c = conversations.get(Double.valueOf(String.valueOf(id)).longValue());
        if (c == null || !c.ranks.containsKey(me.id)) {
            throw new ApiError(404, "err:no_conversation");
        }
        return c;
    }

    private List<Conversation> conversationsOf(Account me) {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.ranks.containsKey(me.id)) {
                mine.add(c);
            }
        }
        return mine;
    }

    private Map<String, Object> relationship(Account me, String path, Account other) {
        if (path.equals("game_account/friend/add/")) {
            me.friends.add(other.id);
        } else if (path.equals("game_account/friend/remove/")) {
            me.friends.remove(other.id);
        } else if (path.equals("game_account/block/")) {
            me.blocks.add(other.id);
            me.friends.remove(other.id);
        } else {
            me.blocks.remove(other.id);
        }
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("added_by_count", addedByCount(other));
        details.put("friend_count", other.friends.size());
        details.put("current_account_added_by_count", addedByCount(me));
        details.put("current_account_friend_count", me.friends.size());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("details", details);
        return result;
    }

    private int addedByCount(Account account) {
        int count = 0;
        for (Account a : accounts.values()) {
            if (a.friends.contains(account.id)) {
                count++;
            }
        }
        return count;
    }

    private Map<String, Object> messages(Conversation c, Map<String, String> p, Account me) {
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 50;
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> message : c.messages) {
            long index = (Long) message.get("message_index");
            if (p.containsKey("current_newest_message_index") && index <= Long.parseLong(p.get("current_newest_message_index"))) {
                continue;
            }
            if (p.containsKey("current_oldest_message_index") && index >= Long.parseLong(p.get("current_oldest_message_index"))) {
                continue;
            }
            selected.add(messageJson(message, me));
        }
        if (!p.containsKey("current_newest_message_index") && selected.size() > limit) {
            selected = selected.subList(selected.size() - limit, selected.size());
        } else if (selected.size() > limit) {
            selected = selected.subList(0, limit);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("count", selected.size());
        result.put("next", null);
        result.put("results", new ArrayList<>(selected));
        return result;
    }

    private Map<String, Object> page(String host, String path, Map<String, String> p, List<Object> all) {
        int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(all.size(), from + PAGE_SIZE);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("count", all.size());
        if (to < all.size()) {
            String search = p.containsKey("search") ? "search=" + encode(p.get("search")) + "&" : "";
            result.put("next", host + "/chat/" + path + "?" + search + "page=" + (page + 1));
        }
        result.put("results", new ArrayList<>(all.subList(from, to)));
        return result;
    }

    private Map<String, Object> sessionStart(Map<Long, long[]> sessions, long accountId) {
        long id = nextId++;
        sessions.put(id, new long[]{accountId, System.currentTimeMillis()});
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        return result;
    }

    private Map<String, Object> sessionEnd(Map<Long, long[]> sessions, long id) throws ApiError {
        if (sessions.remove(id) == null) {
            throw new ApiError(404, "err:session_not_found");
        }
        return new HashMap<>();
    }

    private Map<String, Object> giftData(Account me) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("max_invite_per_day", MAX_INVITE_PER_DAY);
        data.put("gift_quantity_each_time", GIFT_QUANTITY_EACH_TIME);
        data.put("min_people_per_time", MIN_PEOPLE_PER_TIME);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("gift_data", data);
        result.put("today_gift_count", me.todayGifts);
        result.put("unclaim_gift_count", me.unclaimedGifts);
        return result;
    }

    // endregion

    // region JSON shapes

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return date == null ? null : format.format(date);
    }

    private Map<String, Object> userJson(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("username", user.username);
        json.put("email", user.email);
        json.put("avatar", user.avatar);
        return json;
    }

    private Map<String, Object> userAccountJson(UserAccount userAccount) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", userAccount.id);
        json.put("game_id", game.get("id"));
        json.put("user_id", userAccount.userId == null ? 0 : userAccount.userId);
        json.put("identifier", userAccount.identifier);
        json.put("is_admin", false);
        return json;
    }

    private boolean online(long accountId) {
        return sockets.containsValue(accountId);
    }

    private Map<String, Object> accountStatusJson(Account a) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", a.id);
        json.put("server_id", a.serverId);
        json.put("status", online(a.id) ? "online" : "offline");
        return json;
    }

    private Map<String, Object> accountJson(Account a, Account viewer) {
        Map<String, Object> json = accountStatusJson(a);
        json.put("username", a.username);
        json.put("avatar", a.avatar);
        json.put("asc_title", a.ascTitle);
        json.put("is_admin", false);
        json.put("friend_count", a.friends.size());
        json.put("added_by_count", addedByCount(a));
        json.put("block_count", a.blocks.size());
        if (a == viewer) {
            json.put("unread_count", a.unread);
        }
        json.put("outgoing_relationship_status", viewer.blocks.contains(a.id) ? "Blocked" : viewer.friends.contains(a.id) ? "Friend" : "");
        json.put("incoming_relationship_status", a.blocks.contains(viewer.id) ? "Blocked" : a.friends.contains(viewer.id) ? "Friend" : "");
        json.put("status_content", a.statusContent == null ? "" : a.statusContent);
        json.put("status_decorate_data", a.statusDecorate == null ? "" : a.statusDecorate);
        json.put("status_created_at", date(a.statusCreatedAt));
        json.put("created_at", date(a.createdAt));
        return json;
    }

    private List<Object> jsonAccounts(Collection<Long> ids, Account viewer) {
        List<Object> list = new ArrayList<>();
        for (Long id : ids) {
            list.add(accountJson(accounts.get(id), viewer));
        }
        return list;
    }

    private String displayName(Conversation c, Account viewer) {
        if (c.type.equals("one_one")) {
            for (Long id : c.ranks.keySet()) {
                if (id != viewer.id) {
                    return accounts.get(id).username;
                }
            }
        }
        return c.name;
    }

    private Map<String, Object> conversationJson(Conversation c, Account viewer) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", c.id);
        json.put("server_id", c.serverId);
        json.put("conversation_type", c.type);
        json.put("name", c.name);
        json.put("avatar", c.avatar);
        json.put("rank", c.ranks.containsKey(viewer.id) ? c.ranks.get(viewer.id) : "normal");
        boolean anyoneOnline = false;
        for (Long id : c.ranks.keySet()) {
            anyoneOnline |= id != viewer.id && online(id);
            if ("owner".equals(c.ranks.get(id))) {
                json.put("owner_id", id);
            }
        }
        json.put("status", anyoneOnline ? "online" : "offline");
        if (c.type.equals("one_one")) {
            List<Long> members = new ArrayList<>(c.ranks.keySet());
            json.put("game_account1_id", members.get(0));
            json.put("game_account2_id", members.get(1));
            json.put("game_account1", accountJson(accounts.get(members.get(0)), viewer));
            json.put("game_account2", accountJson(accounts.get(members.get(1)), viewer));
        }
        if (!c.messages.isEmpty()) {
            Map<String, Object> latest = c.messages.get(c.messages.size() - 1);
            json.put("latest_message_id", latest.get("id"));
            json.put("latest_message", messageJson(latest, viewer));
        }
        json.put("last_view_date", date(c.lastView.get(viewer.id)));
        json.put("created_at", date(c.createdAt));
        json.put("updated_at", date(c.updatedAt));
        return json;
    }

    private List<Object> jsonConversations(List<Conversation> list, Account viewer) {
        List<Object> json = new ArrayList<>();
        for (Conversation c : list) {
            json.add(conversationJson(c, viewer));
        }
        return json;
    }

    private Map<String, Object> messageJson(Map<String, Object> message, Account viewer) {
        Map<String, Object> json = new LinkedHashMap<>(message);
        json.put("author", accountJson(accounts.get((Long) message.get("author_id")), viewer));
        return json;
    }

    // endregion

    // region Conversations and messages

    private Conversation newConversation(String type, long serverId) {
        Conversation c = new Conversation();
        c.id = nextId++;
        c.type = type;
        c.serverId = serverId;
        conversations.put(c.id, c);
        return c;
    }

    private Conversation oneToOne(Account me, Account other) {
        for (Conversation c : conversationsOf(me)) {
            if (c.type.equals("one_one") && c.ranks.containsKey(other.id)) {
                return c;
            }
        }
        Conversation c = newConversation("one_one", me.serverId);
        c.ranks.put(me.id, "normal");
        c.ranks.put(other.id, "normal");
        return c;
    }

    /** Stores a message in the conversation and pushes it to every other member that is connected. */
    private Map<String, Object> post(Conversation c, Account author, String content, String type, String decorateData) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", nextId++);
        message.put("conversation_id", c.id);
        message.put("author_id", author.id);
        message.put("message_index", (long) c.messages.size() + 1);
        message.put("content", content);
        message.put("message_type", type);
        message.put("decorate_data", decorateData);
        message.put("rank", c.ranks.get(author.id));
        message.put("created_at", date(new Date()));
        message.put("updated_at", date(new Date()));
        c.messages.add(message);
        c.updatedAt = new Date();
        for (Long member : c.ranks.keySet()) {
            if (member != author.id) {
                accounts.get(member).unread++;
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("conversation", conversationJson(c, accounts.get(member)));
                data.put("message", messageJson(message, accounts.get(member)));
                pushTo(member, "receive_message", data);
            }
        }
        return message;
    }

    private void pushConversation(Conversation c, String method, Account gameAccount) {
        for (Long member : c.ranks.keySet()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("conversation", conversationJson(c, accounts.get(member)));
            if (gameAccount != null) {
                data.put("game_account", accountJson(gameAccount, accounts.get(member)));
            }
            pushTo(member, method, data);
        }
    }

    // endregion

    // region WebSocket

    private Map<String, Object> push(String method, Map<String, Object> data) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("method", method);
        frame.put("data", data);
        return frame;
    }

    private void send(WebSocket socket, Map<String, Object> frame) {
        if (socket.isOpen()) {
            socket.send(gson.toJson(frame));
        }
    }

    private void pushTo(long accountId, String method, Map<String, Object> data) {
        for (Map.Entry<WebSocket, Long> entry : sockets.entrySet()) {
            if (entry.getValue() == accountId) {
                send(entry.getKey(), push(method, data));
            }
        }
    }

    private void pushStatus(Account account) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("game_account", accountStatusJson(account));
        for (Long watcher : account.watchers) {
            pushTo(watcher, "game_account_status", data);
        }
    }

    private synchronized void onFrame(WebSocket socket, String text) {
        Map<String, Object> request = gson.fromJson(text, new TypeToken<HashMap<String, Object>>() {}.getType());
        String method = String.valueOf(request.get("method"));
        @SuppressWarnings("unchecked")
        Map<String, Object> d = request.get("data") instanceof Map ? (Map<String, Object>) request.get("data") : new HashMap<String, Object>();
        Map<String, Object> data;
        try {
            if (method.equals("auth")) {
                Long accountId = gameTokens.get(String.valueOf(d.get("token")));
                if (accountId == null || !apiKey.equals(d.get("api_key")) || !secretKey.equals(d.get("secret_key"))) {
                    throw new ApiError(403, "err:session_timeout");
                }
                sockets.put(socket, accountId);
                data = new LinkedHashMap<>();
                data.put("unread_count", accounts.get(accountId).unread);
                pushStatus(accounts.get(accountId));
            } else if (method.equals("close_connection")) {
                socket.close(1000);
                return;
            } else {
                Account me = accounts.get(sockets.get(socket));
                if (me == null) {
                    throw new ApiError(403, "err:no_authentication");
                }
                data = call(me, method, d);
            }
        } catch (ApiError e) {
            data = new LinkedHashMap<>();
            data.put("error", e.getMessage());
            if (method.equals("auth")) {
                reply(socket, request, data);
                socket.close(1000);
                return;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            data = new LinkedHashMap<>();
            data.put("error", "err:server_error");
        }
        reply(socket, request, data);
    }

    private void reply(WebSocket socket, Map<String, Object> request, Map<String, Object> data) {
        if (request.get("callId") != null) {
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("callId", request.get("callId"));
            response.put("data", data);
            send(socket, response);
        }
    }

    private Map<String, Object> call(Account me, String method, Map<String, Object> d) throws ApiError {
        Map<String, Object> result = new LinkedHashMap<>();
        switch (method) {
            case "clear_unread_count":
                me.unread = 0;
                break;
            case "update_gcm_token":
                me.gcmToken = required(d, "gcm_device_token");
                break;
            case "send_message": {
                Conversation c;
                if (d.get("conversation_id") != null) {
                    c = conversationOf(d.get("conversation_id"), me);
                } else {
                    Account other = account(required(d, "game_account_id"));
                    if (other.blocks.contains(me.id)) {
                        throw new ApiError(403, "err:blocked_by");
                    }
                    c = oneToOne(me, other);
                }
                Object decorate = d.get("decorate_data");
                Map<String, Object> message = post(c, me, required(d, "content"), "text", decorate == null ? "" : decorate.toString());
                result.put("message", messageJson(message, me));
                result.put("conversation", conversationJson(c, me));
                break;
            }
            case "update_conversation_name": {
                Conversation c = conversationOf(required(d, "id"), me);
                c.name = required(d, "name");
                post(c, me, "change_name|" + me.username, "action", "");
                pushConversation(c, "update_conversation", null);
                break;
            }
            case "update_conversation_avatar": {
                Conversation c = conversationOf(required(d, "id"), me);
                c.avatar = absolute(required(d, "avatar"));
                post(c, me, "change_avatar|" + me.username, "action", "");
                pushConversation(c, "update_conversation", null);
                break;
            }
            case "update_game_account":
                if (d.containsKey("username")) {
                    me.username = required(d, "username");
                }
                if (d.containsKey("asc_title")) {
                    me.ascTitle = String.valueOf(d.get("asc_title"));
                }
                if (d.containsKey("avatar")) {
                    me.avatar = absolute(required(d, "avatar"));
                }
                break;
            case "remove_from_conversation": {
                Conversation c = conversationOf(required(d, "conversation_id"), me);
                Account removed = account(required(d, "game_account_id"));
                if (!c.ranks.containsKey(removed.id)) {
                    throw new ApiError(404, "err:no_conversation");
                }
                if (c.type.equals("one_one") || (removed != me && c.type.equals("guild") && "normal".equals(c.ranks.get(me.id)))) {
                    throw new ApiError(403, "err:not_allowed");
                }
                post(c, me, "remove_account|" + removed.username, "action", "");
                pushConversation(c, "remove_participant", removed);
                c.ranks.remove(removed.id);
                break;
            }
            case "add_to_conversation": {
                Conversation c = conversationOf(required(d, "conversation_id"), me);
                Account added = account(required(d, "game_account_id"));
                if (c.type.equals("one_one")) {
                    Conversation group = newConversation("group", me.serverId);
                    group.ranks.put(me.id, "owner");
                    for (Long member : c.ranks.keySet()) {
                        group.ranks.putIfAbsent(member, "normal");
                    }
                    c = group;
                }
                c.ranks.putIfAbsent(added.id, "normal");
                if (c.name.isEmpty()) {
                    List<String> names = new ArrayList<>();
                    for (Long member : c.ranks.keySet()) {
                        names.add(accounts.get(member).username);
                    }
                    c.name = String.join(", ", names);
                }
                post(c, me, "add_account|" + added.username, "action", "");
                pushConversation(c, "new_participant", added);
                result.put("conversation", conversationJson(c, me));
                break;
            }
            case "check_online_conversations": {
                List<Object> statuses = new ArrayList<>();
                for (Object id : d.get("conversation_ids") instanceof List ? (List<?>) d.get("conversation_ids") : new ArrayList<>()) {
                    Conversation c = conversationOf(id, me);
                    Map<String, Object> json = conversationJson(c, me);
                    json.keySet().retainAll(Arrays.asList("id", "server_id", "status"));
                    statuses.add(json);
                }
                result.put("conversation", statuses);
                break;
            }
            case "get_game_account_status":
                result.put("game_account", accountStatusJson(account(required(d, "game_account_id"))));
                break;
            case "register_for_game_account_status":
                account(required(d, "game_account_id")).watchers.add(me.id);
                break;
            case "unregister_for_game_account_status":
                account(required(d, "game_account_id")).watchers.remove(me.id);
                break;
            case "sync_guild":
                syncGuild(me, required(d, "conversation_identifier"), required(d, "conversation_name"), required(d, "owner_identifier"),
                        (List<?>) d.get("admin_identifiers"), (List<?>) d.get("member_identifiers"));
                break;
            case "get_guild_conversation_id": {
                Conversation guild = guild(me, required(d, "identifier_guild_in_game"));
                if (guild == null) {
                    throw new ApiError(404, "err:no_conversation");
                }
                result.put("conversation_id", guild.id);
                break;
            }
            case "get_game_account_id":
                result.put("game_account_id", accountFor(serverIdentifier(me), required(d, "identifier")).id);
                break;
            default:
                throw new ApiError(404, "err:unknown_method");
        }
        return result;
    }

    private String absolute(String url) {
        return url.startsWith("http") ? url : "http://127.0.0.1:" + http.getAddress().getPort() + "/" + url;
    }

    private String serverIdentifier(Account account) {
        for (Map.Entry<String, Long> server : servers.entrySet()) {
            if (server.getValue() == account.serverId) {
                return server.getKey();
            }
        }
        return null;
    }

    /** The guild conversation of the account's game server that the game knows by this identifier, or null. */
    private Conversation guild(Account me, String identifier) {
        for (Conversation c : conversations.values()) {
            if (c.serverId == me.serverId && identifier.equals(c.identifier)) {
                return c;
            }
        }
        return null;
    }

    private void syncGuild(Account me, String identifier, String name, String ownerIdentifier, List<?> admins, List<?> members) throws ApiError {
        if (members == null || members.isEmpty()) {
            throw new ApiError(400, "err:missing_parameters");
        }
        String serverIdentifier = serverIdentifier(me);
        Conversation guild = guild(me, identifier);
        if (guild == null) {
            guild = newConversation("guild", me.serverId);
            guild.identifier = identifier;
        }
        guild.name = name;
        guild.ranks.clear();
        for (Object member : members) {
            guild.ranks.put(accountFor(serverIdentifier, String.valueOf(member)).id, "normal");
        }
        for (Object admin : admins == null ? new ArrayList<>() : admins) {
            guild.ranks.put(accountFor(serverIdentifier, String.valueOf(admin)).id, "admin");
        }
        guild.ranks.put(accountFor(serverIdentifier, ownerIdentifier).id, "owner");
        guild.updatedAt = new Date();
        pushConversation(guild, "update_conversation", null);
    }

    private class Hub extends WebSocketServer {
        Hub(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Long accountId = sockets.remove(conn);
            if (accountId != null) {
                synchronized (ChatServer.this) {
                    pushStatus(accounts.get(accountId));
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            onFrame(conn, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }
    }

    // endregion

    // region Request parsing

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean matches(String name, String keyword) {
        return keyword != null && name != null && name.toLowerCase().contains(keyword.trim().toLowerCase());
    }

    /** The bytes of the named part of a multipart/form-data body. */
    private static byte[] multipartFile(String contentType, byte[] body, String name) throws ApiError {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            throw new ApiError(400, "err:missing_parameters");
        }
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : latin.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headersEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new ApiError(400, "err:missing_parameters");
    }

    // endregion
}
