/*
 * Keeps an in-memory cache of chat messages for each conversation, plus pending temporary
 * messages, and tells registered listeners when either changes. The four request methods only
 * build a typed payload and hand it to the global Dispatcher. The callback registered in the
 * constructor receives those payloads, along with "update_objects" payloads, and routes each type
 * to a private handler. The handlers read up to 50 contiguous messages from SQLite, ask the server
 * for newer or older messages, and merge incoming batches into lists sorted by message_index.
 * Listener events go out on a private dispatch queue, and close() must be called to detach the
 * store from the Dispatcher.
 */
package com.calvitix.avachat.flux.Store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.database.GDParser;
import com.calvitix.avachat.database.database.GDSqliteDatabase;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;
import com.calvitix.avachat.database.objects.TempMessage;
import com.calvitix.avachat.flux.Dispatcher.Dispatcher;
import com.calvitix.avachat.network.ACClient;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageStore extends Store {
    /**
     * Prefix for listener tokens; with lastID it yields tokens such as "ID_1", then "ID_2".
     */
    private static final String prefix = "ID_";
    /**
     * Being static, this counter is shared by every MessageStore instance, so tokens from
     * different stores stay distinct; it is only incremented inside the dispatchSync block of
     * registerOnChangeEvent.
     */
    private static int lastID = 1;
    /**
     * Maps genKey(conversation id) to that conversation's messages, kept ascending by
     * message_index, so index 0 is the oldest; the merge and pagination code depends on this
     * order.
     */
    private AbstractMap<String, List<ACMessage>> cachedData = new HashMap<>();
    /**
     * Maps genTempKey to pending temporary messages: the conversation id string when a
     * conversation is set, otherwise the string form of the recipient users.
     */
    private AbstractMap<String, List<TempMessage>> cachedTempMessage = new HashMap<>();
    /**
     * Listener token to callback; it is written through dispatchSync on dispatchQueue and read by
     * the emit methods on the same queue.
     */
    private AbstractMap<String, PayloadBlock> registeredCallback = new HashMap<>();
    /**
     * Queue used for both listener registration and event delivery, so callbacks run off the
     * caller's thread.
     */
    private DispatchQueue dispatchQueue = new DispatchQueue("dispatcher_queue_conversation_store");
    /**
     * Token returned by Dispatcher.registerCallback, needed by close() to unregister.
     */
    private String dispatchToken;

    public MessageStore(final ACController controller) {
        super(controller);
        final MessageStore store = this;
        // Every dispatched payload reaches this block, including the ones this store's own request
        // methods dispatch, and the "type" entry picks the branch.
        dispatchToken = Dispatcher.registerCallback(new Dispatcher.AbsmapBlock() {
            @Override
            public void block(AbstractMap<String, Object> payload) {
                String type = (String)payload.get("type");
                // For message updates, the batch is grouped by conversation_id so each
                // conversation is merged and emitted once, not once per message; for example, ids
                // 5, 5 and 7 give two groups.
                if (type.equals("update_objects")) {
                    String classString = (String)payload.get("class");
                    if (classString.equals(ACMessage.class.getSimpleName())) {
                        List<ACMessage> messages = (List<ACMessage>)payload.get("data");
                        AbstractMap<Long, List<ACMessage>> group = new HashMap<>();
                        for (ACMessage message : messages) {
                            List<ACMessage> messagesGroup = group.get(message.conversation_id);
                            if (messagesGroup == null) {
                                messagesGroup = new ArrayList<>();
                                group.put(message.conversation_id, messagesGroup);
                            }
                            messagesGroup.add(message);
                        }
                        for (Long key : group.keySet()) {
                            store.mergeNewMessages(group.get(key), key);
                            store.emitUpdateEventsForConversation(key);
                        }
                    } else if (classString.equals(ACGameAccount.class.getSimpleName())) {
                        List<ACGameAccount> gameAccounts = (List<ACGameAccount>) payload.get("data");
                        Set<Long> conversationsId = new HashSet<>();
                        for (List<ACMessage> messages : store.cachedData.values()) {
                            for (ACMessage message : messages) {
                                for (ACGameAccount gameAccount : gameAccounts) {
                                    if (message.author_id.equals(gameAccount.id)) {
                                        boolean dataChanged = false;
                                        // The boolean returned by applyDataFromObject is used as
                                        // the changed flag; a message with no author object yet
                                        // always counts as changed once one is attached.
                                        if (message.author != null) {
                                            if (message.author.applyDataFromObject(gameAccount))
                                                dataChanged = true;
                                        } else {
                                            message.author = gameAccount;
                                            dataChanged =  true;
                                        }
                                        if (dataChanged)
                                            conversationsId.add(message.conversation_id);
                                    }
                                }
                            }
                        }
                        // Temporary messages addressed to users rather than to a conversation are
                        // collected apart, because their event is keyed by recipients and not by
                        // conversation id.
                        Set<TempMessage> updatedTempMessage = new HashSet<>();
                        for (List<TempMessage> tempMessages : store.cachedTempMessage.values()) {
                            for (TempMessage tempMessage : tempMessages) {
                                for (ACGameAccount gameAccount : gameAccounts) {
                                    if (tempMessage.author_id.equals(gameAccount.id)) {
                                        boolean dataChanged = false;
                                        if (tempMessage.author != null) {
                                            if (tempMessage.author.applyDataFromObject(gameAccount))
                                                dataChanged = true;
                                        } else {
                                            tempMessage.author = gameAccount;
                                            dataChanged =  true;
                                        }
                                        if (dataChanged) {
                                            // A temporary message bound to a conversation is
                                            // reported through its conversation event, which also
                                            // carries the cached messages.
                                            if (tempMessage.sendToConversation != null)
                                                conversationsId.add(tempMessage.conversation_id);
                                            else
                                                updatedTempMessage.add(tempMessage);
                                        }
                                    }
                                }
                            }
                        }
                        for (Long conversationId : conversationsId) {
                            store.emitUpdateEventsForConversation(conversationId);
                        }
                        for (TempMessage tempMessage : updatedTempMessage) {
                            store.emitUpdateEventsForSendTempMessageToUsers(tempMessage);
                        }
                    }
                } else if (type.equals("messages_for_initial_load_from_conversation")) {
                    // The remaining types are checked with separate ifs rather than else-if; the
                    // type strings differ, so at most one handler runs per payload.
                    store.handleMessagesForInitialLoadFromConversation((ACConversation)payload.get("conversation"));
                }
                if (type.equals("messages_for_paginate_from_conversation")) {
                        store.handleMessagesForPaginateFromConversation((ACConversation)payload.get("conversation"),
                                (String)payload.get("token"));
                }
                if (type.equals("add_temp_message")) {
                    store.handleAddTempMessage((TempMessage)payload.get("temp_message"));
                }
                if (type.equals("mark_sent_for_temp_message")) {
                    store.handleMarkSentForTempMessage((TempMessage)payload.get("temp_message"));
                }
            }
        });
    }

    /**
     * The request methods do not touch the cache themselves; the work happens when the Dispatcher
     * delivers the payload to the constructor's callback.
     */
    public void messagesForInitialLoadFromConversation(ACConversation conversation) {
        AbstractMap<String, Object> payload = new HashMap();
        payload.put("type", "messages_for_initial_load_from_conversation");
        payload.put("conversation", conversation);
        Dispatcher.dispatch(payload);
    }

    public void messagesForPaginateFromConversation(ACConversation conversation, String token) {
        AbstractMap<String, Object> payload = new HashMap();
        payload.put("type", "messages_for_paginate_from_conversation");
        payload.put("conversation", conversation);
        payload.put("token", token);
        Dispatcher.dispatch(payload);
    }

    public void addTempMessage(TempMessage tempMessage) {
        AbstractMap<String, Object> payload = new HashMap();
        payload.put("type", "add_temp_message");
        payload.put("temp_message", tempMessage);
        Dispatcher.dispatch(payload);
    }

    public void markSentForTempMessage(TempMessage tempMessage) {
        AbstractMap<String, Object> payload = new HashMap();
        payload.put("type", "mark_sent_for_temp_message");
        payload.put("temp_message", tempMessage);
        Dispatcher.dispatch(payload);
    }

    /**
     * Gathering the temps into a HashSet drops entries that appear under more than one key,
     * according to TempMessage equality, and the returned order is unspecified.
     */
    public List<TempMessage> getAllTempMessages() {
        Set<TempMessage> tempMessages = new HashSet<>();
        for (List<TempMessage> messages : cachedTempMessage.values()) {
            tempMessages.addAll(messages);
        }
        return new ArrayList<>(tempMessages);
    }

    /**
     * The maps are replaced rather than cleared, and listeners receive a "clean_up" event, but
     * registered listeners are kept.
     */
    public void cleanupAllData() {
        this.cachedData = new HashMap();
        this.cachedTempMessage = new HashMap();
        this.emitCleanupEvents();
    }

    /**
     * dispatchSync makes the token exist before this method returns; the one-element array lets
     * the anonymous executor hand the value back.
     */
    public String registerOnChangeEvent(final PayloadBlock block) {
        final String[] strId = new String[1];
        final MessageStore store = this;
        Dispatch.dispatchSync(dispatchQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                strId[0] = String.format("%s%d", prefix, lastID ++);
                store.registeredCallback.put(strId[0], block);
            }
        });
        return strId[0];
    }

    /**
     * Removing a token that is not registered leaves the map unchanged.
     */
    public void unregisterOnChangeEvent(final String token) {
        final MessageStore store = this;
        Dispatch.dispatchSync(dispatchQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                store.registeredCallback.remove(token);
            }
        });
    }

    /**
     * Only the Dispatcher registration is released; registered listeners stay in the map.
     */
    public void close() {
        Dispatcher.unregisterCallback(dispatchToken);
    }

    /**
     * With a cached list, listeners get the cached data at once and the server is asked for newer
     * messages; without one, the newest rows are first read from the database.
     */
    private void handleMessagesForInitialLoadFromConversation(final ACConversation conversation) {
        final String key = this.genKey(conversation.id);
        final List<ACMessage> cachedMessages = this.cachedData.get(key);
        if (cachedMessages != null) {
            emitUpdateEventsForConversation(conversation.id);
            getNewerMessageFromServer(conversation.id);
        } else {
            List<String> fetchRelated = new ArrayList<>();
            fetchRelated.add("author");
            final MessageStore store = this;
            this.getController().getDatabase().query(ACMessage.class, fetchRelated, new GDDatabase.DBBlockReturnArray() {
                @Override
                public List block(SQLiteDatabase db) {
                    // Reads the 50 newest rows by id; the loop below may keep fewer.
                    String query = String.format("SELECT * FROM %s WHERE conversation_id = ? ORDER BY id DESC LIMIT 50;", ACMessage.class.getSimpleName());
                    Cursor cursor = db.rawQuery(query, new String[]{conversation.id.toString()});
                    cursor.moveToFirst();
                    List<AbstractMap<String, Object>> arrayData = new ArrayList<>();
                    // Tracks the message_index expected next and stops at the first gap, so only a
                    // contiguous run from the newest row is kept; for example, rows 40, 39, 37 set
                    // the expected value to 39, accept 39, expect 38, then break on 37, keeping 40
                    // and 39.
                    long messageIndexVerify = 0;
                    while (!cursor.isAfterLast()) {
                        AbstractMap<String, Object> objectData = new HashMap<>();
                        for (String columnName : cursor.getColumnNames()) {
                            // Each column's SQLite type comes from the matching ACMessage property
                            // class; columns that map to neither TEXT nor INTEGER are left out of
                            // the row map.
                            String sqliteType = GDSqliteDatabase.sqliteTypeFromClass(GDParser.classOfProperty(columnName, ACMessage.class));
                            if (sqliteType.equals("TEXT")) {
                                objectData.put(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                            } else if (sqliteType.equals("INTEGER")) {
                                objectData.put(columnName, new Long(cursor.getLong(cursor.getColumnIndex(columnName))));
                            }
                        }
                        long dataMessageIndex = (Long)objectData.get("message_index");
                        // Zero acts as the "nothing seen yet" marker, so the first row is always
                        // accepted.
                        if (messageIndexVerify == 0) {
                            messageIndexVerify = dataMessageIndex - 1;
                            arrayData.add(objectData);
                        } else if (dataMessageIndex == messageIndexVerify) {
                            arrayData.add(objectData);
                            messageIndexVerify --;
                        } else {
                            break;
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                    return arrayData;
                }
            }, new GDDatabase.ListBlock() {
                @Override
                public void block(List<GDDatabaseObject> objects) {
                    // Rows arrive newest first and are sorted ascending before caching; an empty
                    // result removes any cached list for the key.
                    if (objects != null && objects.size() > 0) {
                        Collections.sort(objects, ACMessage.ascending());
                        store.cachedData.put(key, (List)objects);
                    } else {
                        store.cachedData.remove(key);
                    }
                    store.emitUpdateEventsForConversation(conversation.id);
                    store.getNewerMessageFromServer(conversation.id);
                    // Fewer than 50 local messages trigger a server request for the shortfall:
                    // with 30 local messages, 20 older ones are requested.
                    // getOlderMessageFromServer does nothing when the cache for the conversation
                    // is empty.
                    if (objects.size() < 50) {
                        store.getOlderMessageFromServer(conversation.id, 50 - objects.size());
                    }
                }
            });
        }
    }

    private void getNewerMessageFromServer(Long conversationId) {
        String key = this.genKey(conversationId);
        Log.d("avachat", String.format("conversation %d", conversationId));
        if (conversationId.equals(new Long(8818))) {
            Log.d("avachat", "test conversation");
        }
        // The list is ascending, so the loop leaves the last message that has an author, which is
        // the newest authored one.
        List<ACMessage> cachedDataNow = this.cachedData.get(key);
        ACMessage newestMessageWithAuthor = null;
        if (cachedDataNow != null && cachedDataNow.size() > 0) {
            for (ACMessage message : cachedDataNow) {
                if (message.author != null) {
                    newestMessageWithAuthor = message;
                }
            }
        }
        if (newestMessageWithAuthor != null) {
            // An action message's content is split on runs of '|'. When it is a remove_account
            // action naming the current account's username, the conversation is written to the
            // database with conversation_type "left", and no newer messages are requested.
            if (newestMessageWithAuthor.message_type.equals("action")) {
                String[] tokens = newestMessageWithAuthor.content.split("\\|+");
                if (tokens[0].equals("remove_account")) {
                    String removedAccountUsername = tokens[1];
                    if (removedAccountUsername.equals(this.getController().getClient().gameAccount.username)) {
                        AbstractMap<String, Object> conversationData = new HashMap<>();
                        conversationData.put("id", conversationId);
                        conversationData.put("conversation_type", "left");
                        this.getController().getDatabase().objectOfClass(ACConversation.class, conversationData, null);
                    }
                }
            } else {
                // Newer messages are requested starting after the newest authored message's index,
                // 50 at most; the callback only reports errors and ignores the returned list.
                Long currentNewestMessageIndex = newestMessageWithAuthor.message_index;
                int limit = 50;
                final MessageStore store = this;
                this.getController().getClient().opForNewerMessageList(currentNewestMessageIndex, conversationId, limit, new ACClient.MessagesErrorBlock() {
                    @Override
                    public void block(List<ACMessage> messages, GDError error) {
                        if (error != null) {
                            Utils.showError(error, store.getController());
                        }
                    }
                });
            }
        } else {
            int limit = 50;
            final MessageStore store = this;
            // With no authored message cached, a null index is passed for the newest-message
            // request.
            this.getController().getClient().opForNewerMessageList(null, conversationId, limit, new ACClient.MessagesErrorBlock() {
                @Override
                public void block(List<ACMessage> messages, GDError error) {
                    if (error != null) {
                        Utils.showError(error, store.getController());
                    }
                }
            });
        }
    }

    /**
     * Older messages are requested only when a cached list exists and its oldest index is above 1,
     * since index 1 is treated as the conversation's first message.
     */
    private void getOlderMessageFromServer(Long conversationId, int limit) {
        String key = this.genKey(conversationId);
        List<ACMessage> cachedDataNow = this.cachedData.get(key);
        if (cachedDataNow != null && cachedDataNow.size() > 0) {
            // cached messages are sorted ascending, so the oldest one is first
            Long currentOldestMessageIndex = cachedDataNow.get(0).message_index;
            if (currentOldestMessageIndex > 1 && limit > 0) {
                final MessageStore store = this;
                this.getController().getClient().opForOlderMessageList(currentOldestMessageIndex, conversationId, limit, new ACClient.MessagesErrorBlock() {
                    @Override
                    public void block(List<ACMessage> messages, GDError error) {
                        // An "err:no_conversation" error is not shown to the user; any other error
                        // is.
                        if (error != null && !error.getMessage().equals("err:no_conversation")) {
                            Utils.showError(error, store.getController());
                        }
                    }
                });
            }
        }
    }

    /**
     * The token names the one listener that receives "finish_get_more_messages". Without a cached
     * list, or when message_index 1 is already cached, that event is sent immediately.
     */
    private void handleMessagesForPaginateFromConversation(final ACConversation conversation, final String token) {
        final String key = this.genKey(conversation.id);
        final List<ACMessage> cachedMessages = this.cachedData.get(key);
        if (cachedMessages != null) {
            final ACMessage oldestCachedMessage = cachedMessages.get(0);
            if (oldestCachedMessage.message_index == 1) {
                AbstractMap<String, Object> payload = new HashMap<>();
                payload.put("type", "finish_get_more_messages");
                this.emitEventsForToken(token, payload);
            } else {
                List<String> fetchedRelated = new ArrayList<>();
                fetchedRelated.add("author");

                final MessageStore store = this;
                this.getController().getDatabase().query(ACMessage.class, fetchedRelated, new GDDatabase.DBBlockReturnArray() {
                    @Override
                    public List block(SQLiteDatabase db) {
                        // Selects up to 50 rows older than the oldest cached message, newest
                        // first. The expected index starts one below the oldest cached one, so
                        // kept rows must adjoin the cache: with cached oldest 100, rows 99, 98, 96
                        // keep 99 and 98.
                        String query = String.format("SELECT * FROM %s  WHERE conversation_id = ? AND message_index < ?  ORDER BY id DESC LIMIT 50", ACMessage.class.getSimpleName());
                        Cursor cursor = db.rawQuery(query, new String[]{conversation.id.toString(), oldestCachedMessage.message_index.toString()});
                        cursor.moveToFirst();
                        List<AbstractMap<String, Object>> arrayData = new ArrayList<>();
                        long messageIndexVerify = oldestCachedMessage.message_index - 1;
                        while (!cursor.isAfterLast()) {
                            AbstractMap<String, Object> objectData = new HashMap<>();
                            for (String columnName : cursor.getColumnNames()) {
                                String sqliteType = GDSqliteDatabase.sqliteTypeFromClass(GDParser.classOfProperty(columnName, ACMessage.class));
                                if (sqliteType.equals("TEXT")) {
                                    objectData.put(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                                } else if (sqliteType.equals("INTEGER")) {
                                    objectData.put(columnName, new Long(cursor.getLong(cursor.getColumnIndex(columnName))));
                                }
                            }
                            long dataMessageIndex = (Long)objectData.get("message_index");
                            if (dataMessageIndex == messageIndexVerify) {
                                arrayData.add(objectData);
                                messageIndexVerify --;
                            } else {
                                break;
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();
                        return arrayData;
                    }
                }, new GDDatabase.ListBlock() {
                    @Override
                    public void block(List<GDDatabaseObject> objects) {
                        int objectCount = 0;
                        if (objects != null && objects.size() > 0) {
                            objectCount = objects.size();
                            Collections.sort(objects, ACMessage.ascending());
                            // Older rows are sorted and placed before the existing cached messages
                            // in a new list, keeping the whole list ascending.
                            List<ACMessage> newCachedMessages = new ArrayList<>(cachedMessages.size() + objects.size());
                            newCachedMessages.addAll((List)objects);
                            newCachedMessages.addAll(cachedMessages);
                            store.cachedData.put(key, newCachedMessages);
                            store.emitUpdateEventsForConversation(conversation.id);
                        }

                        // Read back from cachedData so the check uses the oldest index after any
                        // prepend; for example, 20 rows found and an oldest index still above 1
                        // means 30 more are requested from the server.
                        Long currentOldestMessageIndex = store.cachedData.get(key).get(0).message_index;
                        if (currentOldestMessageIndex > 1) {
                            int limit = 50 - objectCount;
                            if (limit > 0) {
                                store.getController().getClient().opForOlderMessageList(currentOldestMessageIndex, conversation.id, limit, new ACClient.MessagesErrorBlock() {
                                    @Override
                                    public void block(List<ACMessage> messages, GDError error) {
                                        // The finish event is sent only after the server responds,
                                        // and the return below skips the direct finish, so the
                                        // listener gets a single finish event on this path.
                                        AbstractMap<String, Object> payload = new HashMap<>();
                                        payload.put("type", "finish_get_more_messages");
                                        store.emitEventsForToken(token, payload);
                                        if (error != null) {
                                            Utils.showError(error, store.getController());
                                        }

                                    }
                                });
                                return;
                            }
                        }

                        AbstractMap<String, Object> payload = new HashMap<>();
                        payload.put("type", "finish_get_more_messages");
                        store.emitEventsForToken(token, payload);
                    }
                });
            }
        } else {
            AbstractMap<String, Object> payload = new HashMap<>();
            payload.put("type", "finish_get_more_messages");
            this.emitEventsForToken(token, payload);
        }
    }

    /**
     * The temp message is appended under its key, then either its conversation's event or its
     * recipients' event is emitted so the listener sees it straight away.
     */
    private void handleAddTempMessage(TempMessage tempMessage) {
        String key = this.genTempKey(tempMessage);
        List<TempMessage> cachedTempMessages = this.cachedTempMessage.get(key);
        if (cachedTempMessages != null) {
            cachedTempMessages.add(tempMessage);
        } else {
            cachedTempMessages = new ArrayList<>();
            cachedTempMessages.add(tempMessage);
            this.cachedTempMessage.put(key, cachedTempMessages);
        }
        if (tempMessage.sendToConversation != null) {
            this.emitUpdateEventsForConversation(tempMessage.sendToConversation.id);
        } else {
            this.emitUpdateEventsForSendTempMessageToUsers(tempMessage);
        }
    }

    /**
     * Removes the message from every list that holds it; no event is emitted here.
     */
    private void handleMarkSentForTempMessage(TempMessage tempMessage) {
        for (String key : this.cachedTempMessage.keySet()) {
            List<TempMessage> tempMessages = this.cachedTempMessage.get(key);
            if (tempMessages.contains(tempMessage)) {
                tempMessages.remove(tempMessage);
            }
        }
    }

    /**
     * Merges an ascending batch into the cache. When the cached newest is newer than the batch's
     * newest, an overlapping or adjacent batch is prepended and duplicated cached entries are
     * skipped, while a batch separated by a gap is dropped. Otherwise, an overlapping batch
     * updates matching cached entries in place and appends the rest, while a batch separated by a
     * gap replaces the cache.
     */
    private void mergeNewMessages(List<ACMessage> newMessages, Long conversationId) {
        if (newMessages.size() > 0) {
            String key = this.genKey(conversationId);
            List<ACMessage> cachedMessages = this.cachedData.get(key);
            Collections.sort(newMessages, ACMessage.ascending());
            if (cachedMessages != null) {
                List<ACMessage> merged = new ArrayList<>(cachedMessages.size() + newMessages.size());
                ACMessage newestNewMessage = newMessages.get(newMessages.size() -1);
                ACMessage newestCachedMessage = cachedMessages.get(cachedMessages.size() - 1);
                ACMessage oldestNewMessage = newMessages.get(0);
                ACMessage oldestCachedMessage = cachedMessages.get(0);
                if (newestCachedMessage.message_index > newestNewMessage.message_index) {
                    // Example: cached 10..20 and new 5..12. All new messages are added; three of
                    // them (10, 11, 12) reach the cached oldest, so cached entries from position 3
                    // onward (13..20) follow, giving 5..20. With new 1..5 instead, 5+1 < 10, so
                    // only the cache is kept.
                    if (newestNewMessage.message_index + 1 >= oldestCachedMessage.message_index) {
                        int cacheMessagesIndexInArray = 0;
                        for (ACMessage message : newMessages) {
                            merged.add(message);
                            if (message.message_index >= oldestCachedMessage.message_index) {
                                cacheMessagesIndexInArray ++;
                            }
                        }
                        if (cacheMessagesIndexInArray < cachedMessages.size()) {
                            for (int i = cacheMessagesIndexInArray; i < cachedMessages.size(); i++) {
                                merged.add(cachedMessages.get(i));
                            }
                        }
                    } else {
                        merged.addAll(cachedMessages);
                    }
                } else {
                    // Example: cached 10..20 and new 18..25. No new message is below 10; cached
                    // 10..17 are copied, 18..20 receive data from new entries 0..2, and new 21..25
                    // are appended, giving 10..25. With new 30..35, 29 > 20, so the batch replaces
                    // the cache.
                    if (oldestNewMessage.message_index - 1 <= newestCachedMessage.message_index) {
                        int newMessagesIndexInArray = 0;
                        // Terminates because in this branch the batch's newest index is at least
                        // the cached oldest index.
                        while (newMessages.get(newMessagesIndexInArray).message_index < oldestCachedMessage.message_index) {
                            merged.add(newMessages.get(newMessagesIndexInArray ++));
                        }
                        for (ACMessage message : cachedMessages) {
                            merged.add(message);
                            if (message.message_index >= oldestNewMessage.message_index) {
                                message.applyDataFromObject(newMessages.get(newMessagesIndexInArray));
                                newMessagesIndexInArray ++;
                            }
                        }
                        for (int i = newMessagesIndexInArray; i < newMessages.size(); i ++) {
                            merged.add(newMessages.get(i));
                        }
                    } else {
                        merged.addAll(newMessages);
                    }
                }
                this.cachedData.put(key, merged);
            } else {
                // Without a cached list, the sorted batch itself becomes the cache.
                this.cachedData.put(key, newMessages);
            }
        }
    }

    /**
     * The decimal string of the id matches the conversation branch of genTempKey, so cached and
     * temporary messages of one conversation share a key, as emitUpdateEventsForConversation
     * requires.
     */
    private String genKey(Long conversationId) {
        String key = conversationId.toString();
        return key;
    }

    /**
     * Conversation-bound temps use the conversation id; the others use the toString of
     * willSentToUsers, so temps to the same recipients share a list only when those strings match.
     */
    private String genTempKey(TempMessage tempMessage) {
        return tempMessage.sendToConversation != null ? tempMessage.sendToConversation.id.toString() :
                (tempMessage.willSentToUsers != null ? tempMessage.willSentToUsers.toString() : null);
    }

    /**
     * Every registered listener receives a payload whose "data" map has type "clean_up", delivered
     * asynchronously on dispatchQueue.
     */
    private void emitCleanupEvents() {
        final MessageStore store = this;
        Dispatch.dispatchAsync(dispatchQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                AbstractMap<String, Object> payload = new HashMap<>();
                AbstractMap<String, Object> dataPayload = new HashMap<>();
                dataPayload.put("type", "clean_up");
                payload.put("data", dataPayload);
                for (String token : store.registeredCallback.keySet()) {
                    PayloadBlock block = store.registeredCallback.get(token);
                    block.block(payload);
                }
            }
        });
    }

    /**
     * The list is built on the caller's thread before the async hop, so listeners get the cached
     * messages followed by the temporary ones as they were at call time. Nothing is emitted when
     * both are empty.
     */
    private void emitUpdateEventsForConversation(Long previousConversationId) {
        String key = this.genKey(previousConversationId);
        List<ACMessage> data = this.cachedData.get(key);
        final List<ACMessage> fullData = new ArrayList<>();
        if (data != null && data.size() > 0) {
            fullData.addAll(data);
        }
        List<TempMessage> tempData = this.cachedTempMessage.get(key);
        if (tempData != null && tempData.size() > 0) {
            fullData.addAll(tempData);
        }
        if (fullData.size() > 0) {
            final MessageStore store = this;
            final Long conversationId = previousConversationId;
            Dispatch.dispatchAsync(dispatchQueue, new Dispatch.Executor() {
                @Override
                public void execute() {
                    AbstractMap<String, Object> payload = new HashMap<>();
                    AbstractMap<String, Object> dataPayload = new HashMap<>();
                    dataPayload.put("message", fullData);
                    dataPayload.put("conversation_id", conversationId);
                    payload.put("data", dataPayload);
                    for (String token : store.registeredCallback.keySet()) {
                        PayloadBlock block = store.registeredCallback.get(token);
                        block.block(payload);
                    }
                }
            });
        }
    }

    private void emitUpdateEventsForSendTempMessageToUsers(TempMessage previousTempMessage) {
        String key = this.genTempKey(previousTempMessage);
        // The temp list for the recipients' key is copied first, so the async listeners see it as
        // it was at call time.
        final List<TempMessage> data = new ArrayList<>(this.cachedTempMessage.get(key));
        if (data.size() > 0) {
            final MessageStore store = this;
            final TempMessage tempMessage = previousTempMessage;
            Dispatch.dispatchAsync(dispatchQueue, new Dispatch.Executor() {
                @Override
                public void execute() {
                    AbstractMap<String, Object> payload = new HashMap<>();
                    AbstractMap<String, Object> dataPayload = new HashMap<>();
                    dataPayload.put("message", data);
                    // The recipients are sent instead of a conversation id, so listeners can tell
                    // this event from a conversation update.
                    dataPayload.put("send_to_users", tempMessage.willSentToUsers);
                    payload.put("data", dataPayload);
                    for (String token : store.registeredCallback.keySet()) {
                        PayloadBlock block = store.registeredCallback.get(token);
                        block.block(payload);
                    }
                }
            });
        }
    }

    /**
     * Only the listener registered under the token is called, and an unknown or unregistered token
     * is ignored.
     */
    private void emitEventsForToken(String token, final AbstractMap<String, Object> payload) {
        final MessageStore store = this;
        Dispatch.dispatchAsync(dispatchQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                AbstractMap<String, Object> rootPayload = new HashMap<>();
                rootPayload.put("data", payload);
                PayloadBlock block = store.registeredCallback.get(token);
                if (block != null) {
                    block.block(rootPayload);
                }
            }
        });
    }

    /**
     * Listener callback. Its payload holds a "data" map containing either a "type" ("clean_up" or
     * "finish_get_more_messages") or a "message" list together with "conversation_id" or
     * "send_to_users".
     */
    public interface PayloadBlock {
        void block(AbstractMap<String, Object> payload);
    }
}
