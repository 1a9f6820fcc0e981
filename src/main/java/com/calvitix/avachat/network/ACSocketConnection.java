/*
 * Carries the app's chat protocol over the controller's socket manager, in both directions. Each
 * outgoing call becomes an ACSocketRequest with a fresh call id, is kept in a pending list, and is
 * sent as text. When the matching response comes back, handleResponse finds it by call id,
 * schedules its callback through Dispatch.dispatchMainQueue and drops it from the list.
 * Server-initiated requests go through handleRequest, which passes conversation, message or
 * game-account maps to the database by method name and posts a notification for received messages.
 * The remaining public methods each wrap one server method: they build a parameter map, call
 * sendMethod, then turn the response map into database writes and a narrower callback, several of
 * them after first uploading an image through the client while showing progress.
 */
package com.calvitix.avachat.network;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;
import com.calvitix.avachat.database.objects.TempMessage;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ACSocketConnection {
    /**
     * Sole link to the rest of the app: socket manager, database, client, notification center,
     * message store and avaBtn are all reached through it, so every method here depends on the
     * controller passed to the constructor.
     */
    private ACController controller;

    /**
     * Callback shape that carries only an error; the network methods below take
     * ACClient.ErrorBlock with the same single-error form.
     */
    public interface ErrorBlock {
        void onError(GDError error);
    }

    /**
     * Notification name posted by handleRequest once per received message, with the ACMessage as
     * the posted object.
     */
    public static String kReceiveMessageNotification = "ava_message_receive";

    /**
     * Requests still waiting for a response, in send order; sendMethod appends and handleResponse
     * removes the entry whose callId matches. The 1000 is only the ArrayList's starting capacity,
     * so the list grows past it and does not cap the number of pending calls.
     */
    private ArrayList<ACSocketRequest> requests = new ArrayList<>(1000);

    public ACSocketConnection(ACController controller) {
        this.controller = controller;
    }

    /**
     * Every outgoing text, whether registered through sendMethod or sent raw through send, leaves
     * through this one call to the socket manager.
     */
    private void sendTextMessageToConnection(String string) {
        controller.getSocketManager().sendMessage(string);
    }

    /**
     * Sends the string unchanged and registers nothing in requests, so a response to it finds no
     * pending entry and handleResponse reports false for it.
     */
    public void send(final String jsonStr) {
        sendTextMessageToConnection(jsonStr);
    }

    /**
     * The request is added to requests before its payload is sent, so a response handled by
     * handleResponse can already find it by callId; the block is stored on the request and only
     * runs later, from handleResponse, with the response's data and error.
     */
    public void sendMethod(String method, AbstractMap<String, Object> dictionary, MapErrorBlock block) {
        final ACSocketRequest request = new ACSocketRequest();
        {
            // The call id comes from the socket manager and is the key that requestFromCallId
            // later compares with equals against response.callId.
            request.callId = controller.getSocketManager().getNewCallId();
            request.method = method;
            request.data = dictionary;
            request.block = block;
        }
        requests.add(request);
        send(request.payload());
    }

    /**
     * Acts on a request the server sent, choosing a branch by exact method name; a method matching
     * none of the branches is ignored. Each branch reads the maps it needs from request.data under
     * fixed keys such as conversation, message and game_account.
     */
    public void handleRequest(final ACSocketRequest request) {
        final String method = request.method;
        final ACSocketConnection connection = this;
        // The conversation map is handed to the database first and the message map only inside its
        // completion, so the inner callback can set latest_message on the ACConversation that this
        // first step produced.
        if (method.equals("receive_message")) {
            AbstractMap<String, Object> conversationData = (AbstractMap) request.data.get("conversation");
            controller.getDatabase().objectOfClass(ACConversation.class, conversationData, new GDDatabase.CompletionWithObject() {
                @Override
                public void completion(GDDatabaseObject object) {
                    final ACConversation conversation = ((ACConversation) object);
                    AbstractMap<String, Object> messageData = (AbstractMap) request.data.get("message");
                    connection.controller.getDatabase().objectOfClass(ACMessage.class, messageData, new GDDatabase.CompletionWithObject() {
                        @Override
                        public void completion(GDDatabaseObject object) {
                            ACMessage message = (ACMessage) object;
                            // Only a message with non-null, non-empty content becomes the
                            // conversation's latest_message and is written as latest_message_id,
                            // and the notification then waits for that update's completion. A
                            // message with empty content skips the update, but observers still get
                            // the same notification right away.
                            if (message.content != null && message.content.length() > 0) {
                                conversation.latest_message = message;

                                connection.controller.getDatabase().updateObject(conversation, "latest_message_id", message.id, new GDDatabase.Completion() {
                                    @Override
                                    public void completion() {
                                        connection.controller.getNotificationCenter().postNotification(kReceiveMessageNotification, message);
                                    }
                                });

                            } else {
                                connection.controller.getNotificationCenter().postNotification(kReceiveMessageNotification, message);
                            }


                        }
                    });
                }
            });

        } else if (method.equals("conversation_status")) {
            // Both conversation_status here and update_conversation below just hand the
            // conversation map to the database with no completion, so nothing further happens and
            // nobody is notified.
            AbstractMap<String, Object> data = (AbstractMap) request.data.get("conversation");
            controller.getDatabase().objectOfClass(ACConversation.class, data, null);
        } else if (method.equals("new_participant")) {
            AbstractMap<String, Object> conversationData = (AbstractMap) request.data.get("conversation");
            // Read outside the callback and declared final so the anonymous completion can use it;
            // the account map is passed to the database only after the conversation map's
            // completion runs.
            final AbstractMap<String, Object> accountData = (AbstractMap) request.data.get("game_account");
            controller.getDatabase().objectOfClass(ACConversation.class, conversationData, new GDDatabase.CompletionWithObject() {
                @Override
                public void completion(GDDatabaseObject object) {
                    connection.controller.getDatabase().objectOfClass(ACGameAccount.class, accountData, null);
                }
            });
        } else if (method.equals("update_conversation")) {
            AbstractMap<String, Object> data = (AbstractMap) request.data.get("conversation");

            controller.getDatabase().objectOfClass(ACConversation.class, data, null);
        } else if (method.equals("remove_participant")) {
            // Acts only when the removed game account is the client's own gameAccount; a removal
            // of anyone else is ignored here.
            AbstractMap<String, Object> gameAccountData = (AbstractMap) request.data.get("game_account");
            // Utils.castLong turns the raw id into a Long, and equals then compares Long values,
            // so two ids with the same number match even when they are different Long objects.
            Long gameAccountId = Utils.castLong(gameAccountData.get("id"));
            if (gameAccountId.equals(controller.getClient().gameAccount.id)) {
                // this game account is removed from this conversation
                AbstractMap<String, Object> conversationData = (AbstractMap) request.data.get("conversation");

                // The incoming map is changed in place, so request.data itself now carries
                // conversation_type "left", and the database receives that value rather than the
                // conversation's type from the server.
                conversationData.put("conversation_type", "left");
                controller.getDatabase().objectOfClass(ACConversation.class, conversationData, null);
            }
        } else if (method.equals("session_timeout")) {
            // A server session timeout is passed to the client as a new GDError with the code
            // err:session_timeout; the connection takes no other action here.
            controller.getClient().handleSessionTimeout(new GDError("err:session_timeout"));
        } else if (method.equals("game_account_status")) {
            AbstractMap<String, Object> data = (AbstractMap<String, Object>) request.data.get("game_account");
            controller.getDatabase().objectOfClass(ACGameAccount.class, data, null);
        }
    }

    /**
     * Resolves a response against the pending list. When a match is found, the request's own block
     * is scheduled with response.data and response.error, the request is removed, and the caller's
     * block receives true; otherwise the caller's block receives false. The removal and the true
     * report do not wait for the scheduled callback.
     */
    public  void handleResponse(final ACSocketResponse response, FoundAndResponseSuccessBlock block) {
        ACSocketRequest request = requestFromCallId(response.callId);
        if (request != null) {
            if (request.block != null) {
                // The stored MapErrorBlock runs through Dispatch.dispatchMainQueue instead of
                // directly, so the response callbacks defined below run wherever that dispatcher
                // sends them.
                Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                    @Override
                    public void execute() {
                        request.block.block(response.data, response.error);
                    }
                });
            }
            // Removal right after scheduling means a second response carrying the same callId
            // finds no entry and is reported as not found.
            requests.remove(request);
            if (block != null) {
                block.block(true);
            }
        } else {
            // Reached for a callId with no pending entry, for example one already answered or a
            // string sent through send without registration.
            if (block != null) {
                block.block(false);
            }
        }
    }

    /**
     * Tells the caller of handleResponse whether the response matched a pending request: true when
     * one was found, false otherwise.
     */
    public interface FoundAndResponseSuccessBlock {
        void block(boolean success);
    }

    /**
     * Linear scan of the pending list that returns the first request with an equal callId, or null
     * when none matches. With duplicate ids, the one added earliest wins.
     */
    private ACSocketRequest requestFromCallId(String callId) {
        for (ACSocketRequest request : requests) {
            if (request.callId.equals(callId)) {
                return request;
            }
        }
        return null;
    }

    /**
     * Raw response form: the response data map and an error, which every sendMethod caller
     * receives first and then narrows into one of the callback types below.
     */
    public interface MapErrorBlock {
        void block(AbstractMap<String, Object> object, GDError error);
    }

    public interface LongErrorBlock {
        void block(Long value, GDError error);
    }

    public interface StatusErrorBlock {
        void block(String status, GDError error);
    }

    public interface ConversationErrorBlock {
        void block(ACConversation conversation, GDError error);
    }

    public interface ConversationListErrorBlock {
        /**
         * The list is untyped; getConversationStatus fills it with the database objects produced
         * from the response.
         */
        void block(List conversations, GDError error);
    }

    // network functions
    public void clearUnreadCount(final ACClient.ErrorBlock block) {
        final ACSocketConnection connection = this;
        // Sends clear_unread_count with no parameters. Only on success is the client's gameAccount
        // written with unread_count 0 and the avaBtn badge reset; the caller's block gets the
        // error, or null, in both cases.
        sendMethod("clear_unread_count", null, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (error == null) {
                    // The zero is stored as a Long object, and the avaBtn check lets the call
                    // succeed when no button exists, touching only the database.
                    connection.controller.getDatabase().updateObject(connection.controller.getClient().gameAccount, "unread_count", new Long(0), null);
                    if (connection.controller.avaBtn != null) {
                        connection.controller.avaBtn.setNumber(0);
                    }
                }
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    /**
     * Sends the token under gcm_device_token and ignores the response map, passing only the error
     * on to the caller.
     */
    public void updateGCMDeviceToken(String data, final ACClient.ErrorBlock block) {
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("gcm_device_token", data);
        sendMethod("update_gcm_token", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    /**
     * Sends a message into a known conversation by id. If the temp message has a non-empty
     * imageUrl, the file is uploaded first and the resulting URL is sent as the content; otherwise
     * the text content is sent directly. On success the caller's block gets null only after the
     * returned message has gone through the database.
     */
    public void sendMessage(final TempMessage tempMessage, final Long conversationId, final ACClient.ErrorBlock block) {
        if (tempMessage.imageUrl != null && tempMessage.imageUrl.length() > 0) {
            // One-element array so the anonymous callbacks can share and change the progress id; 0
            // means no progress view yet. The first progress callback only starts the view and
            // drops its value, and later ones update it: values 0.1, 0.5 and 1.0 start the view at
            // 0.1 and then show 0.5 and 1.0.
            final int[] progressId = new int[1];
            final ACSocketConnection connection = this;
            controller.getClient().opForUploadFile(tempMessage.imageUrl, new ACClient.ProgressBlock() {
                @Override
                public void progress(double value) {
                    if (progressId[0] == 0) {
                        progressId[0] = Utils.startShowProgress("", connection.controller);
                    } else {
                        Utils.updateProgress("", (float) value, progressId[0], connection.controller);
                    }
                }
            }, new ACClient.FileRelativeErrorBlock() {
                @Override
                public void block(String fileUrl, String relativeUrl, GDError error) {
                    // Hides the progress view only if one was started; if the upload completes
                    // without any progress callback, progressId stays 0 and there is nothing to
                    // hide.
                    if (progressId[0] != 0) {
                        Utils.hideProgress(progressId[0], connection.controller);
                    }
                    if (error != null) {
                        if (block != null) {
                            block.block(error);
                        }
                    } else {
                        // The uploaded image goes out as message_type "text" with the full fileUrl
                        // as content; relativeUrl is not used on this path.
                        AbstractMap<String, Object> dictionary = new HashMap<>();
                        dictionary.put("content", fileUrl);
                        dictionary.put("message_type", "text");
                        dictionary.put("conversation_id", conversationId);
                        // decorate_data is only sent when non-empty; the length check here (!= 0)
                        // and the one in the text path (> 0) accept the same strings.
                        if (tempMessage.decorate_data != null && tempMessage.decorate_data.length() != 0) {
                            dictionary.put("decorate_data", tempMessage.decorate_data);
                        }
                        connection.sendMethod("send_message", dictionary, new MapErrorBlock() {
                            @Override
                            public void block(AbstractMap<String, Object> object, GDError error) {
                                if (error == null) {
                                    // On success the temp message is marked sent, its content
                                    // becomes the uploaded URL and it takes the server's message
                                    // id; a linked photosMessage gets the same sent flag and id.
                                    // Only then is the message store told it was sent and the
                                    // message map passed to the database.
                                    tempMessage.sent = true;
                                    tempMessage.content = fileUrl;
                                    tempMessage.messageId = Utils.castLong(((AbstractMap<String,Object>)object.get("message")).get("id"));

                                    if (tempMessage.photosMessage != null) {
                                        tempMessage.photosMessage.sent = true;
                                        tempMessage.photosMessage.message_id = Utils.castLong(((AbstractMap<String,Object>)object.get("message")).get("id"));
                                    }
                                    connection.controller.getMessageStore().markSentForTempMessage(tempMessage);
                                    connection.controller.getDatabase().objectOfClass(ACMessage.class, (AbstractMap<String,Object>)object.get("message"), new GDDatabase.CompletionWithObject() {
                                        @Override
                                        public void completion(GDDatabaseObject object) {
                                            if (block != null) {
                                                block.block(null);
                                            }
                                        }
                                    });
                                } else {
                                    if (block != null) {
                                        block.block(error);
                                    }
                                }
                            }
                        });
                    }
                }
            });

        } else {
            // Text path: content is sent as the temp message holds it, with no upload or progress
            // view, and the temp message's content is not changed afterwards.
            AbstractMap<String, Object> dictionary = new HashMap<>();
            dictionary.put("content", tempMessage.content);
            dictionary.put("message_type", "text");
            dictionary.put("conversation_id", conversationId);
            if (tempMessage.decorate_data != null && tempMessage.decorate_data.length() > 0) {
                dictionary.put("decorate_data", tempMessage.decorate_data);
            }
            final ACSocketConnection connection = this;
            sendMethod("send_message", dictionary, new MapErrorBlock() {
                @Override
                public void block(AbstractMap<String, Object> object, GDError error) {
                    if (error == null) {
                        tempMessage.sent = true;
                        AbstractMap<String, Object> data = (AbstractMap<String, Object>) object.get("message");
                        tempMessage.messageId = Utils.castLong(data.get("id"));
                        connection.controller.getMessageStore().markSentForTempMessage(tempMessage);
                        connection.controller.getDatabase().objectOfClass(ACMessage.class, data, new GDDatabase.CompletionWithObject() {
                            @Override
                            public void completion(GDDatabaseObject object) {
                                if (block != null) {
                                    block.block(null);
                                }
                            }
                        });
                    } else {
                        if (block != null) {
                            block.block(error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same as the conversation-id overload but addressed by game account id through the
     * game_account_id key. The response also carries a conversation map, which is passed to the
     * database before the message. The callback then receives the conversation id, taken from
     * message.conversation_id on the image path and from the stored ACConversation's id on the
     * text path.
     */
    public void sendMessage(final TempMessage tempMessage, final Long gameAccountId, final LongErrorBlock block) {
        if (tempMessage.imageUrl != null && tempMessage.imageUrl.length() > 0) {
            final int[] progressId = new int[1];
            final ACSocketConnection connection = this;
            controller.getClient().opForUploadFile(tempMessage.imageUrl, new ACClient.ProgressBlock() {
                @Override
                public void progress(double value) {
                    if (progressId[0] == 0) {
                        progressId[0] = Utils.startShowProgress("", connection.controller);
                    } else {
                        Utils.updateProgress("", (float) value, progressId[0], connection.controller);
                    }
                }
            }, new ACClient.FileRelativeErrorBlock() {
                @Override
                public void block(String fileUrl, String relativeUrl, GDError error) {
                    if (progressId[0] != 0) {
                        Utils.hideProgress(progressId[0], connection.controller);
                    }
                    if (error != null) {
                        if (block != null) {
                            // On upload failure the callback gets no conversation id, only the
                            // error, and no send_message request is made.
                            block.block(null, error);
                        }
                    } else {
                        AbstractMap<String, Object> dictionary = new HashMap<>();
                        dictionary.put("content", fileUrl);
                        dictionary.put("message_type", "text");
                        dictionary.put("game_account_id", gameAccountId);
                        if (tempMessage.decorate_data != null && tempMessage.decorate_data.length() != 0) {
                            dictionary.put("decorate_data", tempMessage.decorate_data);
                        }
                        connection.sendMethod("send_message", dictionary, new MapErrorBlock() {
                            @Override
                            public void block(AbstractMap<String, Object> object, GDError error) {
                                if (error == null) {
                                    tempMessage.sent = true;
                                    tempMessage.content = fileUrl;
                                    tempMessage.messageId = Utils.castLong(((AbstractMap<String,Object>)object.get("message")).get("id"));

                                    if (tempMessage.photosMessage != null) {
                                        tempMessage.photosMessage.sent = true;
                                        tempMessage.photosMessage.message_id = Utils.castLong(((AbstractMap<String,Object>)object.get("message")).get("id"));
                                    }
                                    connection.controller.getMessageStore().markSentForTempMessage(tempMessage);
                                    // Conversation first, message second: the callback fires only
                                    // after both database steps have completed, so both records
                                    // have been handed over by the time the caller resumes.
                                    connection.controller.getDatabase().objectOfClass(ACConversation.class, (AbstractMap<String,Object>)object.get("conversation"), new GDDatabase.CompletionWithObject() {
                                        @Override
                                        public void completion(GDDatabaseObject conversation) {
                                            connection.controller.getDatabase().objectOfClass(ACMessage.class, (AbstractMap<String,Object>)object.get("message"), new GDDatabase.CompletionWithObject() {
                                                @Override
                                                public void completion(GDDatabaseObject message) {
                                                    if (block != null) {
                                                        // The returned id is read again from the response's
                                                        // message map rather than from the conversation
                                                        // object produced by the database.
                                                        block.block(Utils.castLong((((AbstractMap<String,Object>)object.get("message"))).get("conversation_id")), null);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else if (block != null) {
                                    block.block(null, error);
                                }
                            }
                        });
                    }
                }
            });

        } else {
            AbstractMap<String, Object> dictionary = new HashMap<>();
            dictionary.put("content", tempMessage.content);
            dictionary.put("message_type", "text");
            dictionary.put("game_account_id", gameAccountId);
            if (tempMessage.decorate_data != null && tempMessage.decorate_data.length() > 0) {
                dictionary.put("decorate_data", tempMessage.decorate_data);
            }
            final ACSocketConnection connection = this;
            sendMethod("send_message", dictionary, new MapErrorBlock() {
                @Override
                public void block(AbstractMap<String, Object> object, GDError error) {
                    if (error == null) {
                        tempMessage.sent = true;
                        AbstractMap<String, Object> data = (AbstractMap<String, Object>) object.get("message");
                        // Both response maps are read once and kept final-free locals that the
                        // nested completions use; data supplies the message id and the later
                        // message write.
                        AbstractMap<String, Object> dataConversation = (AbstractMap<String, Object>) object.get("conversation");

                        tempMessage.messageId = Utils.castLong(data.get("id"));
                        connection.controller.getMessageStore().markSentForTempMessage(tempMessage);
                        connection.controller.getDatabase().objectOfClass(ACConversation.class, dataConversation, new GDDatabase.CompletionWithObject() {
                            @Override
                            public void completion(final GDDatabaseObject object) {
                                connection.controller.getDatabase().objectOfClass(ACMessage.class, data, new GDDatabase.CompletionWithObject() {
                                    @Override
                                    public void completion(GDDatabaseObject obj) {
                                        if (block != null) {
                                            // Here the id comes from the ACConversation the
                                            // database produced, cast from the completion's
                                            // object.
                                            block.block((((ACConversation)object).id), null);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        if (block != null) {
                            block.block(null, error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the conversation id and the avatar string as given and passes only the error back; no
     * local record changes here.
     */
    public void updateConversationAvatar(String data, final Long conversationId, final ACClient.ErrorBlock block) {
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("id", conversationId);
        dictionary.put("avatar", data);
        sendMethod("update_conversation_avatar", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    /**
     * Uploads the image, then writes the full URL into the local conversation's avatar, and only
     * after that write completes sends the relative URL to the server through
     * updateConversationAvatar. An upload error stops before any local write; a server error
     * reaches block while the local avatar stays as written.
     */
    public void updateConversationAvatarWithImage(final String imagePath, final Long conversationId, final ACClient.ErrorBlock block) {
        final int[] progressId = new int[1];
        final ACSocketConnection connection = this;
        controller.getClient().opForUploadFile(imagePath, new ACClient.ProgressBlock() {
            @Override
            public void progress(double value) {
                if (progressId[0] == 0) {
                    progressId[0] = Utils.startShowProgress("", connection.controller);
                } else {
                    Utils.updateProgress("", (float) value, progressId[0], connection.controller);
                }
            }
        }, new ACClient.FileRelativeErrorBlock() {
            @Override
            public void block(String fullImageUrl, String relativeImageUrl, GDError error) {
                if (progressId[0] != 0) {
                    Utils.hideProgress(progressId[0], connection.controller);
                }

                if (error != null) {
                    if (block != null) {
                        block.block(error);
                    }
                    return;
                }

                // This overload of objectOfClass takes an id and returns the object directly,
                // which the following update then writes to.
                GDDatabaseObject object = connection.controller.getDatabase().objectOfClass(ACConversation.class, conversationId);
                connection.controller.getDatabase().updateObject(object, "avatar", fullImageUrl, new GDDatabase.Completion() {
                    @Override
                    public void completion() {
                        AbstractMap<String, Object> dictionary = new HashMap<>();
                        dictionary.put("avatar", relativeImageUrl);
                        connection.updateConversationAvatar(relativeImageUrl, conversationId, new ACClient.ErrorBlock() {
                            @Override
                            public void block(GDError error) {
                                if (block != null) {
                                    block.block(error);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Renames a conversation on the server by id; the response map is ignored and only the error
     * is passed on.
     */
    public void updateConversationName(String data, final Long conversationId, final ACClient.ErrorBlock block) {
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("id", conversationId);
        dictionary.put("name", data);
        sendMethod("update_conversation_name", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    /**
     * Sends the map unchanged as the update_game_account parameters, so callers choose which
     * fields change; updateGameAccountAvatar passes only avatar.
     */
    public void updateGameAccount(AbstractMap<String, Object> data, final ACClient.ErrorBlock block) {
        sendMethod("update_game_account", data, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    /**
     * Same order as the conversation avatar flow, applied to the client's gameAccount: upload,
     * local write of the full URL, then the server update with the relative URL; a server error
     * leaves the local avatar already changed.
     */
    public void updateGameAccountAvatar(final String imagePath, final ACClient.ErrorBlock block) {
        final int[] progressId = new int[1];
        final ACSocketConnection connection = this;
        controller.getClient().opForUploadFile(imagePath, new ACClient.ProgressBlock() {
            @Override
            public void progress(double value) {
                if (progressId[0] == 0) {
                    progressId[0] = Utils.startShowProgress("", connection.controller);
                } else {
                    Utils.updateProgress("", (float) value, progressId[0], connection.controller);
                }
            }
        }, new ACClient.FileRelativeErrorBlock() {
            @Override
            public void block(String fullImageUrl, String relativeImageUrl, GDError error) {
                if (progressId[0] != 0) {
                    Utils.hideProgress(progressId[0], connection.controller);
                }

                if (error != null) {
                    if (block != null) {
                        block.block(error);
                    }
                    return;
                }

                connection.controller.getDatabase().updateObject(connection.controller.getClient().gameAccount, "avatar", fullImageUrl, new GDDatabase.Completion() {
                    @Override
                    public void completion() {
                        AbstractMap<String, Object> dictionary = new HashMap<>();
                        dictionary.put("avatar", relativeImageUrl);
                        connection.updateGameAccount(dictionary, new ACClient.ErrorBlock() {
                            @Override
                            public void block(GDError error) {
                                if (block != null) {
                                    block.block(error);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Asks the server to remove an account from a conversation; nothing is written to the local
     * database here, and only the error reaches the caller.
     */
    public void removeGameAccount(final Long gameAccountId, Long conversationId, final ACClient.ErrorBlock block) {
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("game_account_id", gameAccountId);
        dictionary.put("conversation_id", conversationId);
        sendMethod("remove_from_conversation", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    /**
     * Adds an account to a conversation; on success the returned conversation map is passed to the
     * database and the resulting ACConversation goes to the callback with a null error, and on
     * failure the callback gets null and the error.
     */
    public void addGameAccount(Long gameAccountId, Long conversationId, final ConversationErrorBlock block) {

        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("game_account_id", gameAccountId);
        dictionary.put("conversation_id", conversationId);

        final ACSocketConnection connection = this;
        sendMethod("add_to_conversation", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (error == null) {
                    connection.controller.getDatabase().objectOfClass(ACConversation.class, (AbstractMap) object.get("conversation"), new GDDatabase.CompletionWithObject() {
                        @Override
                        public void completion(GDDatabaseObject object) {
                            if (block != null) {
                                block.block((ACConversation) object, error);
                            }
                        }
                    });
                } else {
                    if (block != null) {
                        block.block(null, error);
                    }
                }
            }
        });
    }

    public void getConversationStatus(List conversations, final ConversationListErrorBlock block) {
        // Every element of conversations is cast to ACConversation, so the list must hold only
        // those; only their ids are sent, in list order.
        List<Long> array = new ArrayList<>(conversations.size());
        for (Object conversation : conversations) {
            ACConversation convo = (ACConversation) conversation;
            array.add(convo.id);
        }

        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("conversation_ids", array);
        final ACSocketConnection connection = this;
        sendMethod("check_online_conversations", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (error != null) {
                    if (block != null) {
                        block.block(null, error);
                    }
                } else {
                    // The response key is the singular "conversation", but its value is a list of
                    // conversation maps, which objectsOfClass turns into the list handed to the
                    // callback.
                    ArrayList<AbstractMap<String, Object>> conversations = (ArrayList<AbstractMap<String, Object>>) object.get("conversation");

                    connection.controller.getDatabase().objectsOfClass(ACConversation.class, conversations, new GDDatabase.CompletionWithObjects() {
                        @Override
                        public void completion(List<GDDatabaseObject> conversations) {
                            if (block != null) {
                                block.block(conversations, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches one account's status: the returned game_account map is first passed to the database,
     * then the status string is read from that same response map and not from the stored object.
     */
    public void getGameAccountStatus(Long gameAccountId, final StatusErrorBlock block) {
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("game_account_id", gameAccountId);
        final ACSocketConnection connection = this;
        sendMethod("get_game_account_status", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (error != null) {
                    if (block != null) {
                        block.block(null, error);
                    }
                } else {
                    connection.controller.getDatabase().objectOfClass(ACGameAccount.class, (AbstractMap) object.get("game_account"), new GDDatabase.CompletionWithObject() {
                        @Override
                        public void completion(GDDatabaseObject obj) {
                            if (block != null) {
                                AbstractMap<String, Object> gameAccount = (AbstractMap<String, Object>) object.get("game_account");
                                block.block((String) gameAccount.get("status"), null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server to register for status updates of one game account; only the error is
     * reported back, and no local state changes here.
     */
    public void registerForGameAccountStatus(Long gameAccountId, final ACClient.ErrorBlock block) {
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("game_account_id", gameAccountId);
        sendMethod("register_for_game_account_status", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    /**
     * Counterpart of registerForGameAccountStatus with the same single-id parameter and error-only
     * callback.
     */
    public void unregisterForGameAccountStatus(Long gameAccountId, final ACClient.ErrorBlock block) {
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("game_account_id", gameAccountId);
        sendMethod("unregister_for_game_account_status", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    public void createGuild(final String guildName, final String identifierGuildInGame, final ACClient.ErrorBlock block) {
        // Both strings must be non-null, since length() is called on them; an empty name or
        // identifier ends the call with err:missing_parameters before anything is sent.
        if (guildName.length() == 0 || identifierGuildInGame.length() == 0) {
            if (block != null) {
                block.block(new GDError("err:missing_parameters"));
            }
            return;
        }
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("identifier_guild_in_game", identifierGuildInGame);
        dictionary.put("name", guildName);
        final ACSocketConnection connection = this;
        sendMethod("create_guild_conversation", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (error != null) {
                    if (block != null) {
                        block.block(error);
                    }
                } else {
                    // On success the new conversation id is cached in the client's
                    // conversationIdentifiers under the in-game identifier, before the caller's
                    // block runs with null.
                    connection.controller.getClient().conversationIdentifiers.put(identifierGuildInGame, Utils.castLong(object.get("conversation_id")));
                    if (block != null) {
                        block.block(null);
                    }
                }
            }
        });
    }

    /**
     * Promotes an account to admin in a guild conversation; this, demoteAccount and changeOwner
     * all send game_account_id and conversation_id and pass back only the error.
     */
    public void promoteAccount(final Long accountId, Long conversationId, final ACClient.ErrorBlock block) {
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("game_account_id", accountId);
        dictionary.put("conversation_id", conversationId);
        sendMethod("promote_admin_guild_conversation", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    /**
     * Reverse of promoteAccount, sending the same two ids under the same keys.
     */
    public void demoteAccount(final Long accountId, Long conversationId, final ACClient.ErrorBlock block) {
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("game_account_id", accountId);
        dictionary.put("conversation_id", conversationId);
        sendMethod("demote_admin_guild_conversation", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    /**
     * Hands guild ownership to the given account; the same two keys as promote and demote, with
     * only the error coming back.
     */
    public void changeOwner(final Long accountId, Long conversationId, final ACClient.ErrorBlock block) {
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("game_account_id", accountId);
        dictionary.put("conversation_id", conversationId);
        sendMethod("change_owner_guild_conversation", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    public void syncGuild(final String conversationName,
                          final String conversationIdentifier,
                          final String ownerIdentifier,
                          List<String> adminIdentifiers,
                          List<String> memberIdentifiers,
                          final ACClient.ErrorBlock block) {
        // Rejects a null or empty name, conversation identifier or owner, and a null or empty
        // member list, with err:missing_parameters and no request; for example, an empty
        // memberIdentifiers list stops here even when all the strings are set.
        if (conversationName == null || conversationName.length() == 0 || conversationIdentifier == null ||
                conversationIdentifier.length() == 0 || ownerIdentifier == null || ownerIdentifier.length() == 0 ||
                memberIdentifiers == null || memberIdentifiers.size() == 0) {
            if (block != null) {
                block.block(new GDError("err:missing_parameters"));
            }
            return;
        }

        // Admins are optional: a null list becomes an empty one, so admin_identifiers is always
        // present in the request, as an empty list when no admins were given.
        if (adminIdentifiers == null) {
            adminIdentifiers = new ArrayList<>();
        }

        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("conversation_identifier", conversationIdentifier);
        dictionary.put("conversation_name", conversationName);
        dictionary.put("owner_identifier", ownerIdentifier);
        dictionary.put("admin_identifiers", adminIdentifiers);
        dictionary.put("member_identifiers", memberIdentifiers);
        sendMethod("sync_guild", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    public void getGuildConversationIdFromIdentifierGuildInGame(final String identifierGuildInGame, final LongErrorBlock block) {
        // An empty identifier is rejected locally with a null id and err:missing_parameters; a
        // null identifier would fail on length() instead.
        if (identifierGuildInGame.length() == 0) {
            if (block != null) {
                block.block(null, new GDError("err:missing_parameters"));
            }
            return;
        }
        AbstractMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("identifier_guild_in_game", identifierGuildInGame);
        final ACSocketConnection connection = this;
        sendMethod("get_guild_conversation_id", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (error != null) {
                    if (block != null) {
                        block.block(null, error);
                    }
                } else {
                    // The resolved id is cached in the client's conversationIdentifiers under the
                    // in-game identifier and then also returned; castLong is applied separately
                    // for the cache and for the callback.
                    connection.controller.getClient().conversationIdentifiers.put(identifierGuildInGame, Utils.castLong(object.get("conversation_id")));
                    if (block != null) {
                        block.block(Utils.castLong(object.get("conversation_id")), null);
                    }
                }
            }
        });
    }

    public void getGameAccountIdFromIdentifierGuildInGame(final String identifierInGame, final LongErrorBlock block) {
        // Same local check as the guild lookup: an empty identifier returns a null id and
        // err:missing_parameters without a request.
        if (identifierInGame.length() == 0) {
            if (block != null) {
                block.block(null, new GDError("err:missing_parameters"));
            }
            return;
        }
        AbstractMap<String, Object> dictionary = new HashMap<>();
        // The parameter is sent under the plain key "identifier", unlike the guild lookup's
        // identifier_guild_in_game.
        dictionary.put("identifier", identifierInGame);
        final ACSocketConnection connection = this;
        sendMethod("get_game_account_id", dictionary, new MapErrorBlock() {
            @Override
            public void block(AbstractMap<String, Object> object, GDError error) {
                if (error != null) {
                    if (block != null) {
                        block.block(null, error);
                    }
                } else {
                    // The resolved account id is cached in the client's gameAccountIdentifiers
                    // before being handed to the callback with a null error.
                    connection.controller.getClient().gameAccountIdentifiers.put(identifierInGame, Utils.castLong(object.get("game_account_id")));
                    if (block != null) {
                        block.block(Utils.castLong(object.get("game_account_id")), null);
                    }
                }
            }
        });
    }
}
