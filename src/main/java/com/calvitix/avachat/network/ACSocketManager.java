/*
 * Runs WebSocket connect, auth, ping, send and close requests one at a time and keeps the link
 * authenticated. Public methods wrap a method name and data into a map and queue it on the
 * "socket" DispatchQueue. handleActionData runs the head action, which stays current until a
 * handler or a later socket callback marks it finished; finishing starts the next action. Socket
 * callbacks hop to the main queue, update shared connection and auth state and post notifications,
 * then return to the socket queue to finish the waiting action. Failures and abnormal closes
 * schedule a throttled reconnect, and a repeating check shows or hides a reconnecting indicator.
 */
package com.calvitix.avachat.network;

import android.util.Log;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.GDHandler;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;
import com.calvitix.avachat.components.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class ACSocketManager {

    /**
     * Names posted on the controller's notification center. Open carries null, auth carries the
     * auth reply data, close carries a reason/code map, and exception carries the Exception.
     */
    public static final String kSocketManagerOpenNotification = "socket_open";
    public static final String kSocketManagerAuthNotification = "socket_auth";
    public static final String kSocketManagerCloseNotification = "socket_close";
    public static final String kSocketManagerReceiveMessageNotification = "socket_receive_message";
    public static final String kSocketManagerExceptionNotification = "socket_exception";

    private ACController controller;
    private ACSocketConnection socketConnection;
    private ACWebSocketClient conn;
    private DispatchQueue queue;
    /**
     * Pending actions in arrival order. The head is the action being executed and is removed only
     * when it is marked finished.
     */
    private List<AbstractMap<String, Object>> actionQueue;

    /**
     * True from the start of an action until markFinishExecutingAction runs. While it is set, new
     * actions wait in actionQueue.
     */
    private boolean isExecutingAction;
    /**
     * The running action. The checkAndMarkFinish helpers read its method to decide whether a
     * callback completes it.
     */
    private AbstractMap<String, Object> currentActionData;

    /**
     * Messages not yet acknowledged. Messages sent before auth stay here and are queued again once
     * auth succeeds.
     */
    private List<String> pendingMessages;
    /**
     * Message of the sendMessage action in flight. It is removed from pendingMessages when its
     * response arrives.
     */
    private String currentPendingMessage;

    /**
     * callId of the last auth request, used to pick its reply out of the responses
     * socketConnection did not match.
     */
    private String authCallbackId;

    /**
     * Counter behind getNewCallId, reset to 0 in startApp.
     */
    private int callbackIdCounter;
    /**
     * Set by a successful auth reply and cleared by cleanUpToCloseSocket. isAuth also requires the
     * socket to be open.
     */
    private boolean authSuccess;
    /**
     * When the last reconnect was scheduled. Any further retry within 1000 * kRetryDelay ms of it
     * is dropped.
     */
    private Date reconnectingDate;
    /**
     * Id of the reconnecting progress indicator on screen, or 0 when none has been assigned.
     */
    private int reconnectProgressId;
    /**
     * Passed as the delay to Dispatch.dispatchDelay for retries. Multiplied by 1000, it is also
     * the throttle window in ms and the period of the indicator check.
     */
    public static final int kRetryDelay = 5;
    private Runnable reconnectingCheckRunnable;
    private GDHandler reconnectingHandler;
    /**
     * Stops showReconnectingProgress from acting again while an indicator is already requested.
     */
    private boolean alreadyShowReconnectingProgress;

    // constructor
    public ACSocketManager(ACController controller) {
        this.controller = controller;
    }

    // public interface
    public void startApp() {
        // Must run before any public action. queueAction and the handlers use the queue, lists and
        // socketConnection created here, which stay null until this point.
        queue = new DispatchQueue("socket");
        actionQueue = new ArrayList<AbstractMap<String, Object>>();
        pendingMessages = new ArrayList<String>();
        callbackIdCounter = 0;
        socketConnection = new ACSocketConnection(controller);

        // The first indicator check fires after 1000 * kRetryDelay = 5000. Each run reposts the
        // same runnable, so the check keeps repeating.
        reconnectingHandler = new GDHandler();
        final ACSocketManager manager = this;
        reconnectingCheckRunnable = new Runnable() {
            @Override
            public void run() {
                manager.checkAndShowReconnectingIndicator();
            }
        };
        reconnectingHandler.postDelayed(reconnectingCheckRunnable, 1000 * kRetryDelay);
    }

    /**
     * Each public method below only builds an action map with a method and optional data, then
     * queues it. The real work happens later in handleActionData on the socket queue.
     */
    public void startConnection() {
        AbstractMap<String, Object> actionData = new HashMap<String, Object>();
        actionData.put("method", "startConnection");
        queueAction(actionData);
    }

    public void sendPing(String pingData) {
        AbstractMap<String, Object> actionData = new HashMap<String, Object>();
        actionData.put("method", "ping");

        // The ping text is nested under data.data so that handlePing can read it back as a String.
        AbstractMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("data", pingData);
        actionData.put("data", dataMap);
        queueAction(actionData);
    }

    public void auth() {
        AbstractMap<String, Object> actionData = new HashMap<String, Object>();
        actionData.put("method", "auth");
        queueAction(actionData);
    }

    public void close(boolean forced) {
        AbstractMap<String, Object> actionData = new HashMap<String, Object>();
        actionData.put("method", "close");

        AbstractMap<String, Object> dataMap = new HashMap<String, Object>();
        // Boxed so that handleClose can read it back out of the Object-valued map.
        dataMap.put("forced", new Boolean(forced));
        actionData.put("data", dataMap);

        queueAction(actionData);
    }

    public void sendMessage(String message) {
        AbstractMap<String, Object> actionData = new HashMap<String, Object>();
        actionData.put("method", "sendMessage");

        AbstractMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("message", message);
        actionData.put("data", dataMap);

        queueAction(actionData);
    }

    // Dispatch
    private void queueAction(final AbstractMap<String, Object> actionData) {
        // The append runs on the socket queue, so actionQueue and isExecutingAction are only
        // touched there. If nothing is executing, the new action starts at once; otherwise it
        // waits for the current one to finish.
        final ACSocketManager manager = this;
        Dispatch.dispatchAsync(queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                manager.actionQueue.add(actionData);
                manager.notifyNewActionAddedToQueue();
            }
        });
    }

    private void markStartExecutingAction() {
        isExecutingAction = true;
    }

    /**
     * For callers on the main queue. It moves to the socket queue before finishing, so queue state
     * is changed on one queue only.
     */
    private void markFinishExecutingActionWithQueue() {
        final ACSocketManager manager = this;
        Dispatch.dispatchAsync(queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                manager.markFinishExecutingAction();
            }
        });
    }

    // must use with mark
    private void markFinishExecutingAction() {
        isExecutingAction = false;
        if (currentActionData != null) {
            // currentActionData is the head taken by processNewAction. remove therefore drops the
            // first equal entry, which is that head, even when an identical action is queued
            // behind it.
            actionQueue.remove(currentActionData);
        }
        // Finishing tries the next action right away. An action that finishes inside its own
        // handler therefore chains recursively into the next one.
        notifyFinishAction();
    }

    private void notifyNewActionAddedToQueue() {
        tryToProcessNewAction();
    }

    private void notifyFinishAction() {
        tryToProcessNewAction();
    }

    /**
     * Only one action runs at a time; a running action blocks the start of another.
     */
    private void tryToProcessNewAction() {
        if (!isExecutingAction) {
            processNewAction();
        }
    }

    private void processNewAction() {
        // With an empty queue nothing starts and isExecutingAction stays false, so the next queued
        // action starts immediately.
        if (actionQueue.size() > 0) {
            AbstractMap<String, Object> anAction = actionQueue.get(0);
            handleActionData(anAction);
        }
    }

    /**
     * Marks the action as running and branches on its method name. Handlers that complete
     * synchronously call markFinishExecutingAction directly. A connect attempt, a sent auth, a
     * sent close and an authenticated send stay running until a socket callback finishes them. An
     * unknown method is logged and finished so the queue keeps moving.
     */
    private void handleActionData(AbstractMap<String, Object> actionData) {
        markStartExecutingAction();
        currentActionData = actionData;
        String method = (String) actionData.get("method");
        AbstractMap<String, Object> data = null;
        if (actionData.containsKey("data")) {
            // Only ping, close and sendMessage carry data. For the other methods data stays null
            // and is never read.
            data = (AbstractMap<String, Object>) actionData.get("data");
        }

        if (method.equals("startApp")) {
            handleStartApp();
        }
        else if (method.equals("startConnection"))  {
            handleStartConnection();
        }
        else if (method.equals("ping")) {
            handlePing((String) data.get("data"));
        }
        else if (method.equals("auth")) {
            handleAuth();
        }
        else if (method.equals("close")) {
            handleClose((Boolean) data.get("forced"));
        }
        else if (method.equals("sendMessage")) {
            handleSendMessage((String) data.get("message"));
        }
        else {
            Log.d("avachat", String.format("no such method %s", method));
            markFinishExecutingAction();
        }
    }

    // public interface handler
    private void handleStartApp() {
        markFinishExecutingAction();
    }

    private void handleStartConnection() {
        // An open socket finishes the action at once. Otherwise the action stays running until
        // onOpen, onClose or onError finishes it.
        if (isOpen()) {
            Log.d("avachat", "connection already exist");
            markFinishExecutingAction();
        } else {
            Log.d("avachat", "try to open");

            try {
                final ACSocketManager manager = this;
                conn = new ACWebSocketClient(new URI(ACController.kBaseSocketUrl), new Draft_17(), new ACWebSocketClient.ACWebSocketListener() {
                    @Override
                    public void onOpen(final ServerHandshake handshakedata) {
                        // callback will be on the queue, need to dispatch it to main queue
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                manager.handleOpenConnectionCallback();
                            }
                        });

                    }

                    @Override
                    public void onMessage(final String message) {
                        // callback will be on the queue, need to dispatch it to main queue
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                manager.handleOnMessageCallback(message);
                            }
                        });

                    }

                    @Override
                    public void onClose(final int code, final String reason, final boolean remote) {
                        // callback will be on the queue, need to dispatch it to main queue
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                manager.handleCloseConnectionCallback(code, reason);
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception ex) {
                        // callback will be on the queue, need to dispatch it to main queue
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                manager.handleExceptionWhenOpenCallback(ex);
                            }
                        });
                    }
                });

                // wss URLs need the TLS context built by SSLManager.start, so that method must
                // have run earlier.
                if (ACController.kBaseSocketUrl.startsWith("wss")) {
                    conn.setWebSocketFactory( new DefaultSSLWebSocketClientFactory(SSLManager.sslContext));
                }

                conn.connect();

            } catch (URISyntaxException e) {
                // A malformed URL takes the same path as a failed open: cleanup, exception
                // notification, finishing the action and a throttled retry.
                this.handleExceptionWhenOpenCallback(e);
            }
        }
    }

    private void handlePing(String pingData) {
        // fire and forget: will have a pong and that handle elsewhere.
        conn.send(pingData);
        markFinishExecutingAction();
    }

    private void handleAuth() {
        // Nothing to send when already authenticated or not open, so the action finishes
        // immediately.
        if (this.isAuth()) {
            markFinishExecutingAction();
        } else if (!isOpen()) {
            Log.d("avachat", "not open, cannot auth....");
            markFinishExecutingAction();
        } else if (this.controller.getClient().getToken() == null || this.controller.getClient().getToken().length() == 0) {
            this.conn.close();
            this.cleanUpToCloseSocket();
            this.sendExceptionNotification(new Exception(Utils.localize("err:no_authentication")));
            markFinishExecutingAction();
        } else {
            ACSocketRequest request = new ACSocketRequest();
            // The callId is stored in authCallbackId so that handleOnMessageCallback can match the
            // reply. The action is not finished here but when that reply arrives or the socket
            // fails.
            request.callId = this.getNewCallId();
            request.method = "auth";
            AbstractMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", this.controller.getClient().getToken());
            params.put("api_key", this.controller.getApiKey());
            params.put("secret_key", this.controller.getSecretKey());
            request.data = params;
            this.authCallbackId = request.callId;

            this.conn.send(request.payload());
        }
    }

    private void handleClose(Boolean forced) {
        if (!isOpen()) {
            Log.d("avachat", "already close, cannot close again");
            markFinishExecutingAction();
        } else if (!forced && this.controller.applicationIsForeground){
            Log.d("avachat", "application is foreground, will not close");
            markFinishExecutingAction();
        } else {
            // Asks the server to close. The action finishes when onClose arrives and
            // checkAndMarkFinishForClose runs.
            ACSocketRequest request = new ACSocketRequest();
            request.callId = this.getNewCallId();
            request.method = "close_connection";

            conn.send(request.payload());
        }
    }

    private void handleSendMessage(String message) {
        Log.d("avachat", String.format("send message %s", message));
        // Recorded before sending. An unauthenticated send keeps the message for resending after
        // auth, and an acknowledged one is removed by checkAndMarkFinishForResponse.
        this.currentPendingMessage = message;
        pendingMessages.add(message);
        if (isAuth()) {
            // fire and forget: will have a ack and that handle elsewhere.
            conn.send(message);
        } else {
            // Not authenticated: the message stays in pendingMessages and the action finishes so
            // the queue moves on.
            markFinishExecutingAction();
        }
    }

    // check socket state
    private boolean isOpen() {
        // A null connection, before the first connect or after cleanup, counts as closed.
        return conn != null && conn.getReadyState() == WebSocket.READYSTATE.OPEN;
    }

    public boolean isAuth() {
        return this.isOpen() && this.authSuccess;
    }

    /**
     * Pre-increments, so after startApp the ids run callId_1, callId_2 and so on.
     */
    public String getNewCallId() {
        this.callbackIdCounter += 1;
        return String.format("callId_%d", this.callbackIdCounter);
    }

    // cleanup
    private void cleanUpToCloseSocket() {
        // Dropping conn makes isOpen false, so the next startConnection builds a new client.
        this.authSuccess = false;
        this.conn = null;
    }

    /**
     * Runs on the main queue when the auth reply has no error.
     */
    private void handleFinishAuthConnection() {
        this.authSuccess = true;

        if (this.reconnectProgressId != 0) {
            this.hideReconnectingProgress();
        }

        Log.d("avachat", String.format("going to send %s", this.pendingMessages));
        // Each pending message is queued again as a new sendMessage action, and the list is then
        // cleared. Each requeued send adds its message back to the list when it runs.
        for (String message: this.pendingMessages) {
            this.sendMessage(message);
        }
        this.pendingMessages.clear();
    }

    /**
     * Each of these three helpers runs on the socket queue. It finishes the current action only if
     * the action's method is one the callback completes, so a callback does not end an action of
     * another kind.
     */
    private void checkAndMarkFinishForOpenOrAuthAction() {
        final ACSocketManager manager = this;
        Dispatch.dispatchAsync(queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                if (manager.isExecutingAction) {
                    String method = (String) manager.currentActionData.get("method");
                    if (method.equals("startConnection") || method.equals("auth")) {
                        manager.markFinishExecutingAction();
                    }
                }
            }
        });
    }

    private void checkAndMarkFinishForResponse() {
        final ACSocketManager manager = this;
        Dispatch.dispatchAsync(queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                if (manager.isExecutingAction) {
                    String method = (String) manager.currentActionData.get("method");
                    if (method.equals("sendMessage")) {
                        // Removes only the first entry equal to the acknowledged message.
                        manager.pendingMessages.remove(manager.currentPendingMessage);
                        manager.markFinishExecutingAction();
                    }
                }
            }
        });

    }

    private void checkAndMarkFinishForClose() {
        final ACSocketManager manager = this;
        Dispatch.dispatchAsync(queue, new Dispatch.Executor() {
            @Override
            public void execute() {
                if (manager.isExecutingAction) {
                    String method = (String) manager.currentActionData.get("method");
                    if (method.equals("close")) {
                        manager.markFinishExecutingAction();
                    }
                }

            }
        });
    }

    // utils
    private void checkAndShowReconnectingIndicator() {
        // When not authenticated, the indicator is shown; when authenticated, it is hidden. The
        // runnable reposts itself at the end of every run.
        if (!isAuth()) {
            this.showReconnectingProgress();
        } else {
            this.hideReconnectingProgress();
        }
        reconnectingHandler.postDelayed(reconnectingCheckRunnable, 1000 * kRetryDelay);
    }

    private void showReconnectingProgress() {
        // The flag is set on the calling thread at once, while the progress id is assigned later
        // on the main queue. A repeat call in between therefore does nothing.
        if (!alreadyShowReconnectingProgress) {
            final ACSocketManager manager = this;
            Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                @Override
                public void execute() {
                    // A leftover id means an indicator is still on screen, so it is updated
                    // instead of a second one being opened.
                    if (manager.reconnectProgressId != 0) {
                        Utils.updateProgress(Utils.localize("txt:reconnecting..."), 0, manager.reconnectProgressId, manager.controller);
                    } else {
                        manager.reconnectProgressId = Utils.startShowProgress(Utils.localize("txt:reconnecting..."), manager.controller);
                    }
                }
            });
            alreadyShowReconnectingProgress = true;
        }

    }

    private void hideReconnectingProgress() {
        if (this.alreadyShowReconnectingProgress) {
            // The id is reset to 0 on the main queue after hiding. handleFinishAuthConnection
            // therefore skips hiding when no id is held.
            if (this.reconnectProgressId != 0) {
                final ACSocketManager manager = this;
                Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                    @Override
                    public void execute() {
                        Utils.hideProgress(manager.reconnectProgressId, manager.controller);
                        manager.reconnectProgressId = 0;
                    }
                });

            }
            this.alreadyShowReconnectingProgress = false;
        }

    }

    // socket callback handler
    private void handleOpenConnectionCallback() {
        // auth is queued behind the still-running startConnection action. The finish dispatched
        // next removes startConnection and lets auth start.
        Log.d("avachat", "finally open");

        sendOpenNotification();
        auth();
        markFinishExecutingActionWithQueue();
    }

    private void handleExceptionWhenOpenCallback(Exception ex) {
        Log.d("avachat", String.format("fail with error %s", ex.toString()));
        // Reached from the main queue for socket errors and from the socket queue for a malformed
        // URL.
        cleanUpToCloseSocket();
        sendExceptionNotification(ex);

        // Together the three checks finish whichever action was waiting on this socket: connect or
        // auth, close, or a message send.
        checkAndMarkFinishForOpenOrAuthAction();
        checkAndMarkFinishForClose();
        checkAndMarkFinishForResponse();
        // Example: a failure at t=0 with no earlier retry schedules one and stores t=0. A failure
        // at t=3000 ms falls inside the 5000 ms window and schedules nothing. A failure at t=6000
        // ms schedules again.
        if (reconnectingDate == null || new Date().getTime() - reconnectingDate.getTime() > (1000 * kRetryDelay)) {
            reconnectingDate = new Date();
            final ACSocketManager manager = this;
            // The retry goes through startConnection, so it is queued like any other action.
            Dispatch.dispatchDelay(kRetryDelay, new Dispatch.Executor() {
                @Override
                public void execute() {
                    manager.startConnection();
                }
            });
        }
    }

    private void handleCloseConnectionCallback(int code, String reason) {
        cleanUpToCloseSocket();
        AbstractMap<String, Object> closeData = new HashMap<String, Object>();
        // The posted map always has a reason string, and the code is boxed as a Long.
        if (reason != null) {
            closeData.put("reason", reason);
        }
        else {
            closeData.put("reason", "");
        }
        closeData.put("code", new Long(code));

        sendCloseNotification(closeData);

        checkAndMarkFinishForOpenOrAuthAction();
        checkAndMarkFinishForClose();
        checkAndMarkFinishForResponse();

        // A normal closure does not reconnect. Any other code retries under the same throttle as
        // errors.
        if (code != CloseFrame.NORMAL) {
            // not a normal closure, retry
            if (reconnectingDate == null || new Date().getTime() - reconnectingDate.getTime() > (1000 * kRetryDelay)) {
                reconnectingDate = new Date();
                final ACSocketManager manager = this;
                Dispatch.dispatchDelay(kRetryDelay, new Dispatch.Executor() {
                    @Override
                    public void execute() {
                        manager.startConnection();
                    }
                });
            }
        }
    }

    private void didReceivePong(String pongPayload) {
        // echo reply
        this.sendPing(pongPayload);
    }

    private void handleOnMessageCallback(String message) {
        Log.d("avachat", "message " + message);

        Gson gson = new Gson();
        // Gson decodes into a plain map, so JSON numbers come back as Double and nested objects as
        // maps.
        HashMap<String, Object> data = gson.fromJson(message, new TypeToken<HashMap<String, Object>>(){}.getType());

        // A message with a method is a request from the server. A message without one is a reply
        // to a call sent from here.
        if (data.get("method") != null) {
            ACSocketRequest request = new ACSocketRequest(data);
            this.socketConnection.handleRequest(request);
        } else {
            final ACSocketResponse response = new ACSocketResponse(data);
            final ACSocketManager manager = this;
            this.socketConnection.handleResponse(response, new ACSocketConnection.FoundAndResponseSuccessBlock() {
                @Override
                public void block(boolean foundAndResponseSuccess) {
                    // A reply matched by socketConnection finishes the running action only when
                    // that action is a sendMessage.
                    if (foundAndResponseSuccess) {
                        manager.checkAndMarkFinishForResponse();
                    } else {
                        // Unmatched replies are compared with the auth callId; any other unmatched
                        // reply is only logged.
                        if (response.callId.equals(manager.authCallbackId)) {
                            if (response.error != null) {
                                // An error in the auth reply goes to the client's session-timeout
                                // handling. The auth action then finishes without setting
                                // authSuccess.
                                manager.controller.getClient().handleSessionTimeout(new GDError("err:session_timeout"));
                                manager.checkAndMarkFinishForOpenOrAuthAction();
                            }
                            else {
                                // On success, auth state is set and pending messages are requeued
                                // before the auth action finishes and the reply data is posted.
                                manager.handleFinishAuthConnection();
                                manager.checkAndMarkFinishForOpenOrAuthAction();
                                manager.sendAuthNotification(response.data);
                            }
                        } else {
                            Log.d("avachat", String.format("nothing handle this %s", message));
                        }
                    }
                }
            });
        }

    }

    // notification
    private void sendOpenNotification() {
        this.controller.getNotificationCenter().postNotification(kSocketManagerOpenNotification, null) ;
    }

    private void sendAuthNotification(AbstractMap<String, Object> data) {
        this.controller.getNotificationCenter().postNotification(kSocketManagerAuthNotification, data) ;
    }

    private void sendCloseNotification(AbstractMap<String, Object> closeData) {
        this.controller.getNotificationCenter().postNotification(kSocketManagerCloseNotification, closeData) ;
    }

    private void sendReceiveMessageNotification(AbstractMap<String, Object> messageData) {
        this.controller.getNotificationCenter().postNotification(kSocketManagerReceiveMessageNotification, messageData) ;
    }

    private void sendExceptionNotification(Exception exception) {
        this.controller.getNotificationCenter().postNotification(kSocketManagerExceptionNotification, exception) ;
    }

    public ACSocketConnection getSocketConnection() {
        return socketConnection;
    }
}
