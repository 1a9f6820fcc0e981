/*
 * Wraps the chat server's REST API for the app. Each opFor method builds an Ion request through
 * genDefaultGetRq or genDefaultPostRq, which attach the API and secret keys plus any user and
 * session tokens, and returns the request's Future, or null when it turns its input away. Every
 * reply goes through responseFromResult, which turns the JSON into a HashMap and an optional
 * GDError; handleError logs the user out when the server reports error code 403. Successful
 * payloads usually go to the controller's GDDatabase to become database objects before the
 * caller's block runs. The signed-in state (user, tokens, credentials, game account, server, game
 * and user account) lives in fields that login, refresh and lookup calls fill and that later
 * requests read through headers and URLs.
 */
package com.calvitix.avachat.network;

import android.util.Log;

import com.calvitix.avachat.avachat.ACAvachat;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.progresshud.GDProgressHUD;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGame;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;
import com.calvitix.avachat.database.databaseobjects.ACServer;
import com.calvitix.avachat.database.databaseobjects.ACUser;
import com.calvitix.avachat.database.databaseobjects.ACUserAccountForGame;
import com.calvitix.avachat.database.objects.ACAttachment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class ACClient {
    /**
     * Cache from a game account identifier string to its numeric id, read by
     * getGameAccountIdFromGameAccountIdentifier. Nothing in this class adds entries, so lookups
     * only hit when entries were put into this public map from outside the methods shown here.
     */
    public HashMap<String, Long> gameAccountIdentifiers = new HashMap<String, Long>();
    /**
     * Conversation counterpart of gameAccountIdentifiers, read by
     * getConversationIdFromConversationIdentifier. This class only reads it and never adds
     * entries.
     */
    public HashMap<String, Long> conversationIdentifiers = new HashMap<String, Long>();
    /**
     * Signed-in user. opForUserLogin and opForUserRegister set it once the "user" map has become
     * an ACUser, and logoutUser clears it.
     */
    public ACUser user;
    public ACServer server;
    public ACGame game;
    /**
     * Current user account. It is set by refresh, login, game account lookup and integrate
     * replies, and is cleared by a refresh reply that has no "user_account".
     * opForGameAccountIdentifier compares its identifier against the one the game passes.
     */
    public ACUserAccountForGame userAccount;
    /**
     * Current player's game account. Its id builds the friend search path in
     * getFriendAttachmentFromKeyWord, and status, friend and block operations write counts and
     * status into it. Those paths need it to be non-null.
     */
    public ACGameAccount gameAccount;
    /**
     * User token, sent as the X_USER_TOKEN header whenever it is non-null. Login, register and
     * refresh replies set it from their "token" key, and logoutUser clears it.
     */
    public String userToken;
    public String username;
    /**
     * Login credentials as passed to opForUserLogin. They are stored only after a successful login
     * and cleared by logoutUser; register does not set them.
     */
    public String password;
    /**
     * Session token, sent as X_TOKEN. Outside logoutUser it is changed only through setToken, so a
     * change of token also closes the socket.
     */
    private String token;
    private ACController controller;
    private ACAvachat avachat;

    /**
     * Only stores the two collaborators and makes no request. Every later request reads the
     * Android context, keys and database from controller when the request is built.
     */
    public ACClient(ACAvachat avachat, ACController controller) {
        this.avachat = avachat;
        this.controller = controller;
    }


    /**
     * Appends the relative path to ACController.kBaseUrl with no separator added, so callers pass
     * paths such as "upload/" or "gift/claim/" without a leading slash and with the trailing slash
     * the server expects.
     */
    public String fullUrl(String relativeUrl) { return String.format("%s%s", ACController.kBaseUrl, relativeUrl); }

    /**
     * In this class each of these blocks receives either a value with a null error on success, or
     * a null value with the error on failure.
     */
    public interface AccountIdErrorBlock {
        void block(Long accountId, GDError error);
    }

    public interface ConversationIdErrorBlock {
        void block(Long conversationId, GDError error);
    }

    public interface AccountErrorBlock {
        void block(ACGameAccount gameAccount, GDError error);
    }

    /**
     * Closes the socket connection when the token is cleared or replaced by a different one.
     * Examples: null to "a" leaves the socket open, "a" to "a" leaves it open, "a" to "b" closes
     * it, and "a" to null closes it. The new value is stored afterwards, even when it is null.
     */
    public void setToken(String token) {
        if (token == null || (this.token != null && !this.token.equals(token))){ controller.getSocketManager().close(true); }
        this.token = token;
    }

    public String getToken() { return token; }

    /**
     * Clears both tokens, the user and the stored credentials, then closes the socket.
     * gameAccount, server, game, userAccount and the two identifier caches keep their values.
     */
    public void logoutUser() {
        userToken = null;
        token = null;
        user = null;
        username = null;
        password = null;
        // Same close(true) call that setToken uses when the token changes.
        controller.getSocketManager().close(true);
    }

    /**
     * Empties the in-memory message, conversation and game account stores first, then the matching
     * database tables. Games, servers, users and user accounts are left untouched.
     */
    public void cleanupOldData() {
        controller.getMessageStore().cleanupAllData();
        controller.getConversationStore().cleanupAllData();
        controller.getGameAccountStore().cleanupAllData();
        controller.getDatabase().cleanupDatabaseForClass(ACMessage.class);
        controller.getDatabase().cleanupDatabaseForClass(ACConversation.class);
        controller.getDatabase().cleanupDatabaseForClass(ACGameAccount.class);
    }

// ---------------------------
// Conversions
// ---------------------------

    public String remotePathForClass(Class dataClass) {
        // Maps a database class to the server path segment used by the list, search and profile
        // URLs. Any other class yields an empty string, so for example opForList would then
        // request "/list/" right after the base URL.
        return dataClass.equals(ACConversation.class) ? "conversation" :
                dataClass.equals(ACMessage.class) ? "message" :
                dataClass.equals(ACGameAccount.class) ? "game_account" :
                dataClass.equals(ACGame.class) ? "game" : "";
    }

    /**
     * On a cache hit the block is called synchronously, before this method returns. On a miss the
     * socket connection resolves the identifier asynchronously and the result is passed on, but it
     * is not written into gameAccountIdentifiers.
     */
    public void getGameAccountIdFromGameAccountIdentifier(final String gameAccountIdentifier, final AccountIdErrorBlock block) {
        if (gameAccountIdentifiers.get(gameAccountIdentifier)!= null) {
            if (block != null) block.block(gameAccountIdentifiers.get(gameAccountIdentifier), null);
        }
        else {
            // Relays the socket reply unchanged: either the error with a null id, or the id with a
            // null error.
            controller.getSocketManager().getSocketConnection().getGameAccountIdFromIdentifierGuildInGame(
                    gameAccountIdentifier,
                    new ACSocketConnection.LongErrorBlock() {
                        @Override
                        public void block(Long accountId, GDError error) {
                            if (error != null) {
                                if (block != null) block.block(null, error);
                            }
                            else {
                                if (block != null) block.block(accountId, null);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Same flow as the game account lookup: a cache hit answers at once, a miss asks the socket
     * connection for the guild conversation id, and the fetched id is not cached here.
     */
    public void getConversationIdFromConversationIdentifier(final String conversationIdentifier, final ConversationIdErrorBlock block) {
        if (conversationIdentifiers.get(conversationIdentifier) != null) {
            if (block != null) block.block(conversationIdentifiers.get(conversationIdentifier), null);
        }
        else {
            controller.getSocketManager().getSocketConnection().getGuildConversationIdFromIdentifierGuildInGame(
                    conversationIdentifier,
                    new ACSocketConnection.LongErrorBlock() {
                        @Override
                        public void block(Long conversationId, GDError error) {
                            if (error != null) {
                                if (block != null) block.block(null, error);
                            }
                            else {
                                if (block != null) block.block(conversationId, null);
                            }
                        }
                    }
            );
        }

    }

    /**
     * Result of responseFromResult and handleError. On success response holds the parsed reply and
     * error is null; on failure response is null and error is set. As a non-static inner class,
     * each instance is tied to an ACClient.
     */
    public class Response {
        public GDError error;
        public HashMap<String, Object> response;
        public Response(HashMap<String, Object> response, GDError error) {
            this.error = error;
            this.response = response;
        }
    }

// ---------------------------
// Internal
// ---------------------------

    private Builders.Any.B genDefaultGetRq(String urlString) {
        // Builds a GET request with the controller's current context, read at call time. The cast
        // to Builders.Any.B exposes the header and timeout setters used in addHeader.
        Builders.Any.B builder = (Builders.Any.B)Ion.with(controller.getCurrentContext())
                                                    .load("GET", urlString);
        return addHeader(builder);
    }

    /**
     * POST counterpart of genDefaultGetRq. Body parameters are added by each caller after the
     * headers are in place.
     */
    private Builders.Any.B genDefaultPostRq(String urlString) {
        Builders.Any.B builder = (Builders.Any.B)Ion.with(controller.getCurrentContext())
            .load("POST", urlString);
        return addHeader(builder);
    }

    /**
     * Every request carries the API key and secret key. The user and session tokens are added only
     * when they are set, so before login a request carries just the two keys.
     */
    private Builders.Any.B addHeader(Builders.Any.B builder) {
        builder = builder.setHeader("X_API_KEY", controller.getApiKey());
        builder = builder.setHeader("X_SECRET_KEY", controller.getSecretKey());

        // Token values are copied into the request at build time, so a token set later does not
        // change a request that is already built or in flight.
        if (userToken != null) builder = builder.setHeader("X_USER_TOKEN", userToken);
        if (token != null) builder = builder.setHeader("X_TOKEN", token);
        // 60000 ms, that is 60 seconds, for each request built here.
        builder = builder.setTimeout(60000);
        return builder;
    }

// ---------------------------
// Requests
// ---------------------------

    public interface ListNextUrlErrorBlock {
        /**
         * Receives one page of results, the server's "next" value as a string, and the "count"
         * total. On failure it receives null, null, 0 and the error.
         */
        void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError error);
    }

    /**
     * Resolves a relative path with fullUrl and delegates to opForList, so message paging and
     * other relative list calls share the same reply handling.
     */
    public Future opForRelativeUrlList(final Class dataClass, String relativeUrlString, final ListNextUrlErrorBlock block) {
        return opForList(dataClass, fullUrl(relativeUrlString), block);
    }

    /**
     * Takes an absolute URL and does not apply fullUrl, so a caller can pass a full URL straight
     * in. On success the "results" array is turned into database objects of dataClass before the
     * block runs, so the block is called from the database completion rather than from the network
     * callback.
     */
    public Future opForList(final Class dataClass, final String urlString, final ListNextUrlErrorBlock block) {
        final ACClient client = this;
        return genDefaultGetRq(urlString)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    final Response response = client.responseFromResult(e, result, urlString);
                    if (response.error == null) {
                        final HashMap<String, Object> dict = response.response;
                        // Gson parses a JSON array into an ArrayList whose items are maps;
                        // objectsOfClass turns each map into an object of dataClass.
                        client.controller.getDatabase().objectsOfClass(dataClass, (ArrayList)dict.get("results"),
                            new GDDatabase.CompletionWithObjects() {
                                @Override
                                public void completion(List<GDDatabaseObject> objects) {
                                    if (block != null) {
                                        String next = null;
                                        // next stays null when the key is missing or holds JSON
                                        // null; otherwise its value is turned into a string.
                                        if (dict.get("next") != null) next = dict.get("next").toString();
                                        // Gson parses untyped JSON numbers as Double, so the count
                                        // goes through Utils.castLong to become a long.
                                        block.block(objects, next, Utils.castLong(dict.get("count")), null);
                                    }
                                }
                            });
                    }
                    else {
                        // On failure total is reported as 0 and the lists are null.
                        if (block!=null) block.block(null, null, 0, response.error);
                    }
                }
            });
    }

    /**
     * Searches "<path>/search/" with the keyword passed as the "search" query parameter. For
     * example, ACGameAccount with "bob" requests "game_account/search/" with search=bob. Paging
     * and result handling match opForList.
     */
    public Future opForListSearch(final Class dataClass, final String keyword, final ListNextUrlErrorBlock block) {
        final String urlString = fullUrl(String.format("%s/search/", remotePathForClass(dataClass)));
        final ACClient client = this;
        return genDefaultGetRq(urlString).addQuery("search", keyword)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    final Response response = client.responseFromResult(e, result, urlString);
                    if (response.error == null) {
                        final HashMap<String, Object> dict = response.response;
                        client.controller.getDatabase().objectsOfClass(dataClass, (ArrayList)dict.get("results"), new GDDatabase.CompletionWithObjects() {
                            @Override
                            public void completion(List<GDDatabaseObject> objects) {
                                if (block!=null) {
                                    String next = null;
                                    if (dict.get("next") != null) next = dict.get("next").toString();
                                    block.block(objects, next, Utils.castLong(dict.get("count")), null);
                                }
                            }
                        });
                    }
                    else {
                        if (block!=null) block.block(null, null, 0, response.error);
                    }
                }
            });
    }

    /**
     * Same search, but on a caller-given relative path, as used by getFriendAttachmentFromKeyWord
     * for "game_account/<id>/friend/search/".
     */
    public Future opForListSearch(final Class dataClass, final String relativeUrlString, final String keyword, final ListNextUrlErrorBlock block) {
        final String urlString = fullUrl(relativeUrlString);
        final ACClient client = this;
        return genDefaultGetRq(urlString).addQuery("search", keyword)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    final Response response = client.responseFromResult(e, result, urlString);
                    if (response.error == null) {
                        final HashMap<String, Object> dict = response.response;
                        client.controller.getDatabase().objectsOfClass(dataClass, (ArrayList)dict.get("results"), new GDDatabase.CompletionWithObjects() {
                            @Override
                            public void completion(List<GDDatabaseObject> objects) {
                                if (block!=null) {
                                    String next = null;
                                    if (dict.get("next") != null) next = dict.get("next").toString();
                                    block.block(objects, next, Utils.castLong(dict.get("count")), null);
                                }
                            }
                        });
                    }
                    else {
                        if (block!=null) block.block(null, null, 0, response.error);
                    }
                }
            });
    }

    /**
     * Lists all objects of a class from "<path>/list/". For example, ACConversation gives
     * "conversation/list/".
     */
    public Future opForList(final Class dataClass, final ListNextUrlErrorBlock block) {
        String urlString = fullUrl(String.format("%s/list/", remotePathForClass(dataClass)));
        return opForList(dataClass, urlString, block);
    }

// ---------------------------
// Conversation related Requests
// ---------------------------

    public interface MessagesErrorBlock {
        void block(List<ACMessage> messages, GDError error);
    }

    /**
     * Pages backwards through a conversation. Without an index the first request asks only for a
     * limit. For example, conversationId 42, index 100 and limit 20 build
     * "message/42/?current_oldest_message_index=100&limit=20".
     */
    public Future opForOlderMessageList(Long currentOldestMessageIndex, Long conversationId, int limit, final MessagesErrorBlock block) {
        // %d prints a null Long as the text "null", so a null conversationId ends up in the path
        // unchanged.
        String urlString = String.format("message/%d/?limit=%d", conversationId, limit);
        if (currentOldestMessageIndex != null) {
            urlString = String.format("message/%d/?current_oldest_message_index=%d&limit=%d", conversationId, currentOldestMessageIndex, limit);
        }

        return opForRelativeUrlList(ACMessage.class, urlString,
                new ListNextUrlErrorBlock() {
                    @Override
                    public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError error) {
                        if (error != null) {
                            if (block!=null) block.block(null, error);
                        }
                        else {
                            // The double cast through the raw List is unchecked. It relies on
                            // objectsOfClass having been given ACMessage.class. nextUrl and total
                            // are dropped because the messages are paged by index instead.
                            if (block!=null) block.block((List<ACMessage>)(List)results, null);
                        }
                    }
                }
        );
    }

    /**
     * Mirror of opForOlderMessageList that sends current_newest_message_index to fetch messages
     * after the newest one held. For example, 42, 250 and 20 build
     * "message/42/?current_newest_message_index=250&limit=20".
     */
    public Future opForNewerMessageList(Long currentNewestMessageIndex, Long conversationId, int limit, final MessagesErrorBlock block) {
        String urlString = String.format("message/%d/?limit=%d", conversationId, limit);
        if (currentNewestMessageIndex != null) {
            urlString = String.format("message/%d/?current_newest_message_index=%d&limit=%d", conversationId, currentNewestMessageIndex, limit);
        }

        return opForRelativeUrlList(ACMessage.class, urlString,
                new ListNextUrlErrorBlock() {
                    @Override
                    public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError error) {
                        if (error != null) {
                            if (block != null) block.block(null, error);
                        } else {
                            if (block != null) block.block((List<ACMessage>) (List) results, null);
                        }
                    }
                }
        );
    }

    public interface ProgressBlock {
        public void progress(double progress);
    }

    public interface FileRelativeErrorBlock {
        void block(String absoluteUrl, String relativeUrl, GDError error);
    }

    /**
     * Uploads one local file as a multipart POST to "upload/". It reports progress as a fraction
     * from 0 to 1 and ends with the server's absolute and relative URLs for the stored file.
     */
    public Future opForUploadFile(String filePath, final ProgressBlock progressBlock, final FileRelativeErrorBlock block) {
        final String url = fullUrl("upload/");
        final String s = filePath.indexOf("file") == 0 ? filePath.replace("file://", ""): filePath;
        File file = new File(s);
        final ACClient client = this;

        return genDefaultPostRq(url)
            .uploadProgressHandler(new ProgressCallback() {
                @Override
                public void onProgress(long uploaded, long total) {
                    // Double division, so 512 of 2048 bytes reports 0.25. A total of 0 gives NaN
                    // or infinity instead of throwing an exception.
                    if (progressBlock != null) progressBlock.progress((uploaded*1.0)/total);
                }
            })
            .setMultipartFile("upload_file", "image/jpeg", file)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        final Response response = client.responseFromResult(e, result, url);
                        if (response.error == null) {
                            final HashMap<String, Object> dict = response.response;
                            // Both "absolute_url" and "relative_url" must be in a successful
                            // reply, since each is turned into a string directly.
                            if (block!=null) block.block(dict.get("absolute_url").toString(), dict.get("relative_url").toString(), null);
                        }
                        else {
                            if (block!=null) block.block(null, null, response.error);
                        }
                    }
                });
    }



    public interface DatabaseObjectErrorBlock {
        void block(GDDatabaseObject object, GDError error);
    }
// ---------------------------
// Client related Requests
// ---------------------------


    public Future opForObject(Long objectId, final Class dataClass, final DatabaseObjectErrorBlock block) {
        // Builds "<path>/<id>/profile" with no trailing slash. For example, ACGame with id 7 gives
        // "game/7/profile". The whole reply map is then turned into one object of dataClass.
        final String urlString = fullUrl(String.format("%s/%d/profile", remotePathForClass(dataClass), objectId));
        final ACClient client = this;

        return genDefaultGetRq(urlString)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    final Response response = client.responseFromResult(e, result, urlString);
                    if (response.error == null) {
                        final HashMap<String, Object> dict = response.response;
                        client.controller.getDatabase().objectOfClass(dataClass, dict, new GDDatabase.CompletionWithObject() {
                            @Override
                            public void completion(GDDatabaseObject object) {
                                if (block!=null) block.block(object, null);
                            }
                        });
                    }
                    else {
                        if (block!=null) block.block(null, response.error);
                    }
                }
            });
    }




    public interface ErrorBlock {
        void block(GDError error);
    }

    /**
     * POSTs with no body, carrying the conversation id in the path. The reply is parsed only when
     * a block is given, so without one even a 403 reply does not reach handleError.
     */
    public Future opForMarkLastView(final ACConversation conversation, final ErrorBlock block) {
        final String url = fullUrl(String.format("conversation/%d/mark_last_view/", conversation.id));
        final ACClient client = this;

        return genDefaultPostRq(url)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (block != null) {
                        final Response response = client.responseFromResult(e, result, url);
                        if (response.error == null) {
                            block.block(null);
                        } else {
                            block.block(response.error);
                        }
                    }
                }
            });
    }

    /**
     * A null identifier is reported through the block at once with
     * "err:no_game_account_identifier", and null is returned instead of a Future.
     */
    public Future opForGetGameAccountFromGameAccountIdentifier(String gameAccountIdentifier, final ErrorBlock block) {
        if (gameAccountIdentifier == null) {
            if (block != null) block.block(new GDError("err:no_game_account_identifier"));
            return null;
        }
        else {
            final String url = fullUrl("game_account/get/");
            final ACClient client = this;

            return genDefaultPostRq(url)
                .setBodyParameter("identifier", gameAccountIdentifier)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        final Response response = client.responseFromResult(e, result, url);
                        if (response.error == null) {
                            final HashMap<String, Object> dict = response.response;
                            // The token is read before the database conversion, but setToken runs
                            // only in the completion. That is where the socket may close and
                            // gameAccount is replaced, together.
                            final String token = dict.get("token").toString();
                            final AbstractMap<String, Object> gameAccountData = (AbstractMap)dict.get("game_account");
                            client.controller.getDatabase().objectOfClass(ACGameAccount.class, gameAccountData, new GDDatabase.CompletionWithObject() {
                                @Override
                                public void completion(GDDatabaseObject object) {
                                    client.setToken(token);
                                    client.gameAccount = (ACGameAccount)object;
                                    if (block != null) block.block(null);
                                }
                            });
                        }
                        else {
                            if (block != null) block.block(response.error);
                        }
                    }
                });
        }
    }

    public interface GameErrorBlock {
        void block(ACGame game, GDError error);
    }

    /**
     * Treats the whole reply as the game map, stores the resulting ACGame in client.game and
     * passes it to the block.
     */
    public Future opForGetCurrentGame(final GameErrorBlock block) {
        final String url = fullUrl("game/current/");
        final ACClient client = this;

        return genDefaultGetRq(url)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    final Response response = client.responseFromResult(e, result, url);
                    if (response.error == null) {
                        final HashMap<String, Object> dict = response.response;
                        client.controller.getDatabase().objectOfClass(ACGame.class, dict, new GDDatabase.CompletionWithObject() {
                            @Override
                            public void completion(GDDatabaseObject object) {
                                client.game = (ACGame)object;
                                if (block != null) block.block(client.game, null);
                            }
                        });
                    }
                    else {
                        // Only a transport failure has an exception to print; a server error reply
                        // arrives with e null.
                        if (e != null) e.printStackTrace();
                        if (block != null) block.block(null, response.error);
                    }
                }
            });
    }

    public interface TokenUserAccountErrorBlock {
        void block(String token, ACUserAccountForGame userAccount, GDError error);
    }

    /**
     * POSTs with no body; the current tokens travel in the headers from addHeader. A success
     * replaces userToken and saves the main account before the optional user account is built, so
     * the block gets the new token.
     */
    public Future opForRefreshUserToken(final TokenUserAccountErrorBlock block) {
        final String url = fullUrl("user/refresh_token/");
        final ACClient client =this;

        return genDefaultPostRq(url)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    final Response response = client.responseFromResult(e, result, url);
                    if (response.error == null) {
                        final HashMap<String, Object> dict = response.response;
                        // The new token is stored before writeMainAccountToFile is called, so the
                        // write runs with the refreshed value in place.
                        client.userToken = dict.get("token").toString();
                        client.controller.writeMainAccountToFile();

                        if (dict.get("user_account") != null) {
                            client.controller.getDatabase().objectOfClass(ACUserAccountForGame.class, (AbstractMap)dict.get("user_account"), new GDDatabase.CompletionWithObject() {
                                @Override
                                public void completion(GDDatabaseObject object) {
                                    client.userAccount = (ACUserAccountForGame)object;
                                    if (block != null) {
                                        block.block(client.userToken, client.userAccount, null);
                                    }
                                }
                            });
                        } else {
                            // A reply without "user_account" clears the field, so an account from
                            // an earlier session does not stay as the current one.
                            client.userAccount = null;
                            if (block != null) {
                                block.block(client.userToken, null, null);
                            }
                        }
                    }
                    else {
                        if (block != null) block.block(null, null, response.error);
                    }
                }
            });
    }

    public interface UserTokenUserAccountSampleUsernameErrorBlock {
        void block(ACUser user, String token, ACUserAccountForGame userAccount, String sampleUsername, GDError error);
    }

    /**
     * Logs in with username and password. When the "user" map has become an ACUser, the token,
     * user and credentials are stored and the main account is written, then the optional user
     * account is built before the block runs.
     */
    public Future opForUserLogin(final String username, final String password, final UserTokenUserAccountSampleUsernameErrorBlock block) {
        final String url = fullUrl("login/user/");
        final ACClient client =this;

        return genDefaultPostRq(url)
            .setBodyParameter("username", username)
            .setBodyParameter("password", password)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    final Response response = client.responseFromResult(e, result, url);
                    if (response.error == null) {
                        final HashMap<String, Object> dict = response.response;
                        client.controller.getDatabase().objectOfClass(ACUser.class, (AbstractMap)dict.get("user"), new GDDatabase.CompletionWithObject() {
                            @Override
                            public void completion(GDDatabaseObject object) {
                                // The token is read from the reply only inside the completion, so
                                // the client state changes only after the user object exists.
                                client.userToken = dict.get("token").toString();
                                client.user = (ACUser)object;
                                client.username = username;
                                client.password = password;
                                client.controller.writeMainAccountToFile();

                                if (dict.get("user_account") != null) {
                                    client.controller.getDatabase().objectOfClass(ACUserAccountForGame.class, (AbstractMap)dict.get("user_account"), new GDDatabase.CompletionWithObject() {
                                        @Override
                                        public void completion(GDDatabaseObject object) {
                                            client.userAccount = (ACUserAccountForGame)object;
                                            // The reply's "username" is passed on as
                                            // sampleUsername only in this branch; without a user
                                            // account the block gets null for it.
                                            String sampleUsername = (String)dict.get("username");
                                            if (block != null) {
                                                block.block(client.user, client.userToken, client.userAccount, sampleUsername, null);
                                            }
                                        }
                                    });
                                }
                                else {
                                    if (block != null) {
                                        block.block(client.user, client.userToken, null, null, null);
                                    }
                                }
                            }
                        });
                    }
                    else {
                        if (block != null) block.block(null, null, null, null, response.error);
                    }
                }
            });
    }

    public interface UserTokenErrorBlock {
        void block(ACUser user, String token, GDError error);
    }

    /**
     * Registers with email, password and its confirmation. A success stores the user and token and
     * writes the main account, but, unlike login, leaves username and password unset.
     */
    public Future opForUserRegister(String email, String password, String confirmPassword, final UserTokenErrorBlock block) {
        final String url = fullUrl("register/user/");
        final ACClient client =this;

        return genDefaultPostRq(url)
            .setBodyParameter("email", email)
            .setBodyParameter("password", password)
            .setBodyParameter("confirm_password", confirmPassword)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    final Response response = client.responseFromResult(e, result, url);
                    if (response.error == null) {
                        final HashMap<String, Object> dict = response.response;
                        client.controller.getDatabase().objectOfClass(ACUser.class, (AbstractMap)dict.get("user"), new GDDatabase.CompletionWithObject() {
                            @Override
                            public void completion(GDDatabaseObject object) {
                                client.userToken = dict.get("token").toString();
                                client.user = (ACUser)object;
                                client.controller.writeMainAccountToFile();

                                if (block != null) {
                                    block.block(client.user, client.userToken, null);
                                }
                            }
                        });
                    }
                    else {
                        if (block != null) {
                            block.block(null, null, response.error);
                        }
                    }
                }
            });
    }


    public interface GameAccountUserAccountServerGameErrorBlock {
        void block(ACGameAccount gameAccount, ACUserAccountForGame userAccount, ACServer server, ACGame game, GDError error);
    }

    public Future opForGameAccountIdentifier(final String serverIdentifier, final String gameAccountIdentifier, String userAccountIdentifier, final GameAccountUserAccountServerGameErrorBlock block) {
        // User account on chat and game must be consistent
        if (userAccount!=null) {
            if (!userAccount.identifier.equals(userAccountIdentifier)) {
                Log.d("avachat", "Different identifier from chat and game for user account");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        final String url = fullUrl("user/user_account/game_account/get/");
        final ACClient client = this;

        return genDefaultPostRq(url)
                .setBodyParameter("user_account_identifier", userAccountIdentifier)
                .setBodyParameter("server_identifier", serverIdentifier)
                .setBodyParameter("game_account_identifier", gameAccountIdentifier)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        final Response response = client.responseFromResult(e, result, url);
                        if (response.error == null) {
                            final HashMap<String, Object> dict = response.response;
                            // The session token is set before any database work, so the socket
                            // closes at once when the token changed.
                            client.setToken(dict.get("token").toString());

                            // Starts four independent conversions. Only the user account
                            // completion calls the block, and it reads gameAccount, server and
                            // game from the fields the other three completions set, so the values
                            // it passes are current only if those completions have already run.
                            client.controller.getDatabase().objectOfClass(ACGameAccount.class, (AbstractMap)dict.get("game_account"), new GDDatabase.CompletionWithObject() {
                                @Override
                                public void completion(GDDatabaseObject object) {
                                    client.gameAccount = (ACGameAccount)object;
                                }
                            });

                            client.controller.getDatabase().objectOfClass(ACServer.class, (AbstractMap)dict.get("server"), new GDDatabase.CompletionWithObject() {
                                @Override
                                public void completion(GDDatabaseObject object) {
                                    client.server = (ACServer)object;
                                }
                            });

                            client.controller.getDatabase().objectOfClass(ACGame.class, (AbstractMap)dict.get("game"), new GDDatabase.CompletionWithObject() {
                                @Override
                                public void completion(GDDatabaseObject object) {
                                    client.game = (ACGame)object;
                                }
                            });

                            client.controller.getDatabase().objectOfClass(ACUserAccountForGame.class, (AbstractMap)dict.get("user_account"), new GDDatabase.CompletionWithObject() {
                                @Override
                                public void completion(GDDatabaseObject object) {
                                    client.userAccount = (ACUserAccountForGame)object;
                                    if (block != null) {
                                        block.block(client.gameAccount, client.userAccount, client.server, client.game, null);
                                    }
                                }
                            });
                        }
                        else {
                            if (block != null) block.block(null, null, null, null, response.error);
                        }
                    }
                });
    }


    public interface UserAccountIdentifierErrorBlock {
        void block(ACUserAccountForGame mainUserAccount, String userAccountIdentifier, GDError error);
    }

    /**
     * Links a user account identifier to the given username and password. On success userAccount
     * is replaced and the block gets the identifier from the reply rather than the argument.
     */
    public Future opForIntegrateUserAccountIdentifier(String userAccountIdentifier, String username, String password, final UserAccountIdentifierErrorBlock block) {
        final String url = fullUrl("user/user_account/integrate/");
        final ACClient client =this;

        return genDefaultPostRq(url)
                .setBodyParameter("username", username)
                .setBodyParameter("password", password)
                .setBodyParameter("identifier", userAccountIdentifier)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        final Response response = client.responseFromResult(e, result, url);
                        if (response.error == null) {
                            final HashMap<String, Object> dict = response.response;
                            final AbstractMap<String, Object> userAccountData = (AbstractMap) dict.get("user_account");
                            client.controller.getDatabase().objectOfClass(ACUserAccountForGame.class, userAccountData, new GDDatabase.CompletionWithObject() {
                                @Override
                                public void completion(GDDatabaseObject object) {
                                    client.userAccount = (ACUserAccountForGame)object;
                                    if (block != null) {
                                        block.block(client.userAccount, dict.get("identifier").toString(), null);
                                    }
                                }
                            });
                        }
                        else {
                            if (block != null) block.block(null, null, response.error);
                        }
                    }
                });

    }

    /**
     * Sends the identifier and leaves the completion empty, so the reply is never parsed: neither
     * errors nor a 403 reach the caller or handleError.
     */
    public Future opForMarkAbaddonUserAccount(String identifier) {
        final String url = fullUrl("user/user_account/mark_abaddon/");

        return genDefaultPostRq(url)
            .setBodyParameter("identifier", identifier)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                }
            });
    }

    /**
     * GET with no parameters besides the headers from addHeader. The reply's "game_account" map
     * becomes client.gameAccount and is passed to the block.
     */
    public Future opForGameAccountFromUser(final AccountErrorBlock block) {
        final String url = fullUrl("user/game_account/");
        final ACClient client =this;

        return genDefaultGetRq(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        final Response response = client.responseFromResult(e, result, url);
                        if (response.error == null) {
                            final AbstractMap<String, Object> gameAccountData = (AbstractMap) response.response.get("game_account");
                            client.controller.getDatabase().objectOfClass(ACGameAccount.class, gameAccountData, new GDDatabase.CompletionWithObject() {
                                @Override
                                public void completion(GDDatabaseObject object) {
                                    client.gameAccount = (ACGameAccount) object;
                                    if (block != null) {
                                        block.block(client.gameAccount, null);
                                    }
                                }
                            });
                        }
                        else {
                            if (block != null)  block.block(null, response.error);
                        }
                    }
                });
    }

    /**
     * A null or empty email is reported through the block at once with "err:empty_email", and null
     * is returned instead of a Future.
     */
    public Future opForVerifyEmail(String email, final ErrorBlock block) {
        if (email ==null || email.length() == 0) {
            if (block != null) block.block(new GDError("err:empty_email"));
            return null;
        }
        else {
            final String url = fullUrl("verify_email/");
            final ACClient client = this;

            return genDefaultPostRq(url)
                .setBodyParameter("email", email)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // As in the other ErrorBlock calls, the reply is parsed only when a block
                        // is given.
                        if (block != null) {
                            final Response response = client.responseFromResult(e, result, url);
                            if (response.error == null) {
                                block.block(null);
                            }
                            else {
                                block.block(response.error);
                            }
                        }
                    }
                });
        }
    }



    /**
     * An empty or null username is reported as "Empty username" at once, without a request, and
     * null is returned.
     */
    public Future opForVerifyGameAccountUsername(String username, final ErrorBlock block) {
        if (username == null || username.length() == 0) {
            if (block != null) block.block(new GDError("Empty username"));
            return null;
        }
        else {
            final String url = fullUrl("verify_game_account_username/");
            final ACClient client = this;

            return genDefaultPostRq(url)
                .setBodyParameter("username", username)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (block != null) {
                            final Response response = client.responseFromResult(e, result, url);
                            if (response.error == null) {
                                block.block(null);
                            }
                            else {
                                block.block(response.error);
                            }
                        }
                    }
                });
        }
    }


    /**
     * Same checks and reply handling as opForVerifyGameAccountUsername, against the user username
     * endpoint.
     */
    public Future opForVerifyUserUsername(String username, final ErrorBlock block) {
        if (username == null || username.length() == 0) {
            if (block != null) block.block(new GDError("Empty username"));
            return null;
        }
        else {
            final String url = fullUrl("verify_user_username/");
            final ACClient client = this;

            return genDefaultPostRq(url)
                .setBodyParameter("username", username)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (block != null) {
                            final Response response = client.responseFromResult(e, result, url);
                            if (response.error == null) {
                                block.block(null);
                            }
                            else {
                                block.block(response.error);
                            }
                        }
                    }
                });
        }
    }


    /**
     * Sends each map entry as a form field, using the value's toString. The map must hold at least
     * one entry, because the request is sent through the builder returned by the first
     * setBodyParameter call.
     */
    public Future opForUpdateUserData(AbstractMap<String, Object> userDict, final ErrorBlock block) {
        final String url = fullUrl("user/update/");
        Builders.Any.B builder = genDefaultPostRq(url);

        Builders.Any.U paramsBuilder = null;
        // The first parameter is set on the B builder, which returns a Builders.Any.U; later
        // parameters are chained on that U.
        for (Map.Entry<String, Object> entry : userDict.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();

            if (paramsBuilder == null) {
                paramsBuilder = builder.setBodyParameter(key, value);
            }
            else {
                paramsBuilder = paramsBuilder.setBodyParameter(key, value);
            }
        }

        final ACClient client = this;

        return paramsBuilder.asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (block != null) {
                        final Response response = client.responseFromResult(e, result, url);
                        if (response.error == null) {
                            block.block(null);
                        }
                        else {
                            block.block(response.error);
                        }
                    }
                }
            });
    }


    /**
     * Unlike the verify calls, the email is not checked before the request is sent.
     */
    public Future opForResetPassword(String email, final ErrorBlock block) {
        final String urlString = fullUrl("password_reset/");
        final ACClient client = this;

        return genDefaultPostRq(urlString)
            .setBodyParameter("email", email)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (block != null) {
                        final Response response = client.responseFromResult(e, result, urlString);
                        if (response.error == null) {
                            block.block(null);
                        }
                        else {
                            block.block(response.error);
                        }
                    }
                }
            });
    }

    public interface GameAccountErrorBlock {
        void block(ACGameAccount gameAccount, GDError error);
    }

    /**
     * Fetches "game_account/<id>/profile/" (with a trailing slash) and passes the built
     * ACGameAccount to the block without storing it in client.gameAccount.
     */
    public Future opForGameAccountProfile(Long gameAccountId, final GameAccountErrorBlock block) {
        final String urlString = fullUrl(String.format("game_account/%d/profile/", gameAccountId));
        final ACClient client = this;

        return genDefaultGetRq(urlString)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response response = client.responseFromResult(e, result, urlString);
                    if (response.error == null) {
                        final HashMap<String, Object> dict = response.response;
                        client.controller.getDatabase().objectOfClass(ACGameAccount.class, dict, new GDDatabase.CompletionWithObject() {
                            @Override
                            public void completion(GDDatabaseObject object) {
                                if (block!=null) block.block((ACGameAccount)object, null);
                            }
                        });
                    }
                    else {
                        if (block!=null) block.block(null, response.error);
                    }
                }
            });

    }


    /**
     * Posts a status text and its decoration data. After the server accepts them, the same values
     * are written into the local gameAccount so the profile shows the new status without another
     * fetch.
     */
    public Future opForSetStatus(String content, String decorateData, final GameAccountErrorBlock block) {
        final String urlString = fullUrl("game_account/status/post/");
        // Null and empty values are both sent as an empty string.
        if (content == null || content.length() == 0) content = "";
        if (decorateData == null || decorateData.length() == 0) decorateData = "";
        // Final copies are needed because the anonymous callback reads these values after the
        // method has returned.
        final String finalContent = content;
        final String finalDecorateData = decorateData;
        final ACClient client = this;

        return genDefaultPostRq(urlString)
            .setBodyParameter("content", content)
            .setBodyParameter("decorate_data", decorateData)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response response = client.responseFromResult(e, result, urlString);
                    if (response.error == null) {
                        final AbstractMap<String, Object> dict = new HashMap<String, Object>();
                        dict.put("status_content", finalContent);
                        dict.put("status_decorate_data", finalDecorateData);
                        // The creation time is the device's current time, not a value taken from
                        // the reply.
                        dict.put("status_created_at", new Date());

                        // Requires client.gameAccount to be set. The block is called only after
                        // this update completes.
                        client.controller.getDatabase().updateObject(client.gameAccount, dict, new GDDatabase.Completion() {
                            @Override
                            public void completion() {
                                // The success message is shown on whichever activity is current
                                // when the update completes, before the caller's block runs.
                                GDProgressHUD.getInstance(client.controller.getCurrentActivity()).showWithSuccess(Utils.localize("txt:status_updated"));
                                if (block != null) block.block(client.gameAccount, null);
                            }
                        });
                    } else {
                        if (block != null) {
                            block.block(null, response.error);
                        }
                    }
                }
            });
    }


    /**
     * Adds a friend by id. The reply's "details" map supplies fresh added-by and friend counts for
     * both the target and the current account, then the target's outgoing status is set to
     * "Friend".
     */
    public Future opForAddFriend(final ACGameAccount gameAccount, final GameAccountErrorBlock block) {
        final String urlString = fullUrl("game_account/friend/add/");
        final ACClient client = this;

        return genDefaultPostRq(urlString)
            .setBodyParameter("game_account_id", gameAccount.id.toString())
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response response = client.responseFromResult(e, result, urlString);
                    if (response.error == null) {
                        final AbstractMap<String, Object> gameAccountCounts = new HashMap<String, Object>();
                        // The "details" map must be present, since it is cast and read without a
                        // null check.
                        gameAccountCounts.put("added_by_count", ((AbstractMap) response.response.get("details")).get("added_by_count"));
                        gameAccountCounts.put("friend_count", ((AbstractMap) response.response.get("details")).get("friend_count"));
                        // The first two updates pass no completion. Only the status update below
                        // reports back, and nothing here waits for the first two.
                        client.controller.getDatabase().updateObject(gameAccount, gameAccountCounts, null);

                        final AbstractMap<String, Object> currentAccountCounts = new HashMap<String, Object>();
                        currentAccountCounts.put("added_by_count", ((AbstractMap) response.response.get("details")).get("current_account_added_by_count"));
                        currentAccountCounts.put("friend_count", ((AbstractMap) response.response.get("details")).get("current_account_friend_count"));
                        client.controller.getDatabase().updateObject(client.gameAccount, currentAccountCounts, null);

                        final AbstractMap<String, Object> relationshipStatus = new HashMap<String, Object>();
                        relationshipStatus.put("outgoing_relationship_status", "Friend");

                        client.controller.getDatabase().updateObject(gameAccount, relationshipStatus, new GDDatabase.Completion() {
                            @Override
                            public void completion() {
                                GDProgressHUD.getInstance(client.controller.getCurrentActivity()).showWithSuccess(Utils.localize("txt:added_friend"));
                                if (block != null) block.block(gameAccount, null);
                            }
                        });
                    } else {
                        if (block != null) {
                            block.block(null, response.error);
                        }
                    }
                }
            });
    }

    /**
     * Same steps as opForAddFriend, except that the target's outgoing status is cleared to an
     * empty string and the "txt:unfriended" message is shown.
     */
    public Future opForUnfriend(final ACGameAccount gameAccount, final GameAccountErrorBlock block) {
        final String urlString = fullUrl("game_account/friend/remove/");
        final ACClient client = this;

        return genDefaultPostRq(urlString)
            .setBodyParameter("game_account_id", gameAccount.id.toString())
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response response = client.responseFromResult(e, result, urlString);
                    if (response.error == null) {
                        final AbstractMap<String, Object> gameAccountCounts = new HashMap<String, Object>();
                        gameAccountCounts.put("added_by_count", ((AbstractMap) response.response.get("details")).get("added_by_count"));
                        gameAccountCounts.put("friend_count", ((AbstractMap) response.response.get("details")).get("friend_count"));
                        client.controller.getDatabase().updateObject(gameAccount, gameAccountCounts, null);

                        final AbstractMap<String, Object> currentAccountCounts = new HashMap<String, Object>();
                        currentAccountCounts.put("added_by_count", ((AbstractMap) response.response.get("details")).get("current_account_added_by_count"));
                        currentAccountCounts.put("friend_count", ((AbstractMap) response.response.get("details")).get("current_account_friend_count"));
                        client.controller.getDatabase().updateObject(client.gameAccount, currentAccountCounts, null);

                        final AbstractMap<String, Object> relationshipStatus = new HashMap<String, Object>();
                        relationshipStatus.put("outgoing_relationship_status", "");

                        client.controller.getDatabase().updateObject(gameAccount, relationshipStatus, new GDDatabase.Completion() {
                            @Override
                            public void completion() {
                                GDProgressHUD.getInstance(client.controller.getCurrentActivity()).showWithSuccess(Utils.localize("txt:unfriended"));
                                if (block != null) block.block(gameAccount, null);
                            }
                        });
                    } else {
                        if (block != null) {
                            block.block(null, response.error);
                        }
                    }
                }
            });

    }



    /**
     * Same count refresh as the friend calls, with the target's outgoing status set to "Blocked".
     */
    public Future opForBlock(final ACGameAccount gameAccount, final GameAccountErrorBlock block) {
        final String urlString = fullUrl("game_account/block/");
        final ACClient client = this;

        return genDefaultPostRq(urlString)
            .setBodyParameter("game_account_id", gameAccount.id.toString())
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response resp = client.responseFromResult(e, result, urlString);
                    if (resp.error == null) {
                        final AbstractMap<String, Object> gameAccountCounts = new HashMap<String, Object>();
                        gameAccountCounts.put("added_by_count", ((AbstractMap) resp.response.get("details")).get("added_by_count"));
                        gameAccountCounts.put("friend_count", ((AbstractMap) resp.response.get("details")).get("friend_count"));

                        client.controller.getDatabase().updateObject(gameAccount, gameAccountCounts, null);

                        final AbstractMap<String, Object> currentAccountCounts = new HashMap<String, Object>();
                        currentAccountCounts.put("added_by_count", ((AbstractMap) resp.response.get("details")).get("current_account_added_by_count"));
                        currentAccountCounts.put("friend_count", ((AbstractMap) resp.response.get("details")).get("current_account_friend_count"));

                        client.controller.getDatabase().updateObject(client.gameAccount, currentAccountCounts, null);

                        final AbstractMap<String, Object> relationshipStatus = new HashMap<String, Object>();
                        relationshipStatus.put("outgoing_relationship_status", "Blocked");

                        client.controller.getDatabase().updateObject(gameAccount, relationshipStatus, new GDDatabase.Completion() {
                            @Override
                            public void completion() {
                                GDProgressHUD.getInstance(client.controller.getCurrentActivity()).showWithSuccess(Utils.localize("txt:blocked"));
                                if (block != null) block.block(gameAccount, null);
                            }
                        });
                    } else {
                        if (block != null) {
                            block.block(null, resp.error);
                        }
                    }
                }
            });
    }

    /**
     * Mirror of opForBlock that clears the outgoing status back to an empty string.
     */
    public Future opForUnblock(final ACGameAccount gameAccount, final GameAccountErrorBlock block) {
        final String urlString = fullUrl("game_account/unblock/");
        final ACClient client = this;

        return genDefaultPostRq(urlString)
            .setBodyParameter("game_account_id", gameAccount.id.toString())
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response resp = client.responseFromResult(e, result, urlString);
                    if (resp.error == null) {
                        final AbstractMap<String, Object> gameAccountCounts = new HashMap<String, Object>();
                        gameAccountCounts.put("added_by_count", ((AbstractMap) resp.response.get("details")).get("added_by_count"));
                        gameAccountCounts.put("friend_count", ((AbstractMap) resp.response.get("details")).get("friend_count"));

                        client.controller.getDatabase().updateObject(gameAccount, gameAccountCounts, null);

                        final AbstractMap<String, Object> currentAccountCounts = new HashMap<String, Object>();
                        currentAccountCounts.put("added_by_count", ((AbstractMap) resp.response.get("details")).get("current_account_added_by_count"));
                        currentAccountCounts.put("friend_count", ((AbstractMap) resp.response.get("details")).get("current_account_friend_count"));

                        client.controller.getDatabase().updateObject(client.gameAccount, currentAccountCounts, null);

                        final AbstractMap<String, Object> relationshipStatus = new HashMap<String, Object>();
                        relationshipStatus.put("outgoing_relationship_status", "");

                        client.controller.getDatabase().updateObject(gameAccount, relationshipStatus, new GDDatabase.Completion() {
                            @Override
                            public void completion() {
                                GDProgressHUD.getInstance(client.controller.getCurrentActivity()).showWithSuccess(Utils.localize("txt:unblocked"));
                                if (block != null) block.block(gameAccount, null);
                            }
                        });
                    } else {
                        if (block != null) {
                            block.block(null, resp.error);
                        }
                    }
                }
            });
    }



    public interface SessionIdErrorBlock {
        void block(Long sessionId, GDError error);
    }

    /**
     * Starts a chat session and returns its server id. When either argument is null it returns
     * null without calling the block, unlike the game session calls, which report an error.
     */
    public Future opForSessionMarkStart(Long gameAccountId, String additionalData, final SessionIdErrorBlock block) {
        if (gameAccountId == null || additionalData == null) return null;

        final String urlString = fullUrl("session/chat/start/");
        final ACClient client = this;

        return genDefaultPostRq(urlString)
            .setBodyParameter("game_account_id", gameAccountId.toString())
            .setBodyParameter("additional_data", additionalData)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response respon = client.responseFromResult(e, result, urlString);
                    if (respon.error == null) {
                        if (block != null) {
                            // The id arrives as a Gson Double and is turned into a Long.
                            block.block(Utils.castLong(respon.response.get("id")), null);
                        }
                    }
                    else {
                        if (block != null) {
                            block.block(null, respon.error);
                        }
                    }
                }
            });
    }

    /**
     * Ends a chat session, sending a JSON body instead of form fields. The session id goes in the
     * path (null prints as "null"), game_account_id is sent as JSON null when it is missing, and
     * duration is added only when it is given.
     */
    public Future opForSessionMarkEnd(Long gameAccountId, Long sessionId, Long duration, final ErrorBlock block) {
        final String urlString = fullUrl(String.format("session/chat/%d/end/", sessionId));
        final ACClient client = this;

        JsonObject json = new JsonObject();
        json.addProperty("game_account_id", gameAccountId);

        Builders.Any.B builder = genDefaultPostRq(urlString);

        if (duration != null) {
            json.addProperty("duration", duration);
        }

        // Sets the body on the same builder that sends the request below.
        builder.setJsonObjectBody(json);

        return builder.asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response resp = client.responseFromResult(e, result, urlString);
                    if (resp.error == null) {
                        if (block != null) block.block(null);
                    } else {
                        if (block != null) block.block(resp.error);
                    }
                }

            });
    }


    /**
     * Starts a game session from the identifiers. Only a null game account identifier is refused,
     * with "err:no_identifier" reported at once; the server identifier and additional data are
     * sent as they are.
     */
    public Future opForGameSessionMarkStart(String gameAccountIdentifier, String serverIdentifier, String additionalData, final SessionIdErrorBlock block) {
        if (gameAccountIdentifier == null) {
            if (block != null) block.block(null, new GDError("err:no_identifier"));
            return null;
        } else {
            final String urlString = fullUrl("session/game/start/");
            final ACClient client = this;

            return genDefaultPostRq(urlString)
                .setBodyParameter("game_account_identifier", gameAccountIdentifier)
                .setBodyParameter("server_identifier", serverIdentifier)
                .setBodyParameter("additional_data", additionalData)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        final Response respon = client.responseFromResult(e, result, urlString);
                        if (respon.error == null) {
                            if (block != null) block.block(Utils.castLong(respon.response.get("id")), null);
                        } else {
                            if (block != null) block.block(null, respon.error);
                        }
                    }
                });
        }
    }


    /**
     * Ends a game session with a JSON body holding the identifier and an optional duration. A null
     * identifier is refused with "err:no_identifier" and null is returned.
     */
    public Future opForGameSessionMarkEnd(String gameAccountIdentifier, Long sessionId, Long duration, final ErrorBlock block) {
        if (gameAccountIdentifier == null) {
            if (block != null) block.block(new GDError("err:no_identifier"));
            return null;
        }
        else {
            final String urlString = fullUrl(String.format("session/game/%d/end/", sessionId));

            JsonObject json = new JsonObject();
            json.addProperty("game_account_identifier", gameAccountIdentifier);

            Builders.Any.B builder = genDefaultPostRq(urlString);
            if (duration != null) {
                json.addProperty("duration", duration);
            }

            builder.setJsonObjectBody(json);
            final ACClient client = this;

            return builder.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        final Response resp = client.responseFromResult(e, result, urlString);
                        if (resp.error == null) {
                            if (block != null) block.block(null);
                        } else {
                            if (block != null) block.block(resp.error);
                        }
                    }

                });
        }
    }


    /**
     * Gets the parsed reply map as it is, with no conversion to database objects.
     */
    public interface AbsMapErrorBlock {
        void block(AbstractMap returnDict, GDError error);
    }

    /**
     * GETs "gift/" and passes the whole reply map to the block.
     */
    public Future opForGetGiftData(final AbsMapErrorBlock block) {
        final String urlString = fullUrl("gift/");
        final ACClient client = this;

        return genDefaultGetRq(urlString)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response resp = client.responseFromResult(e, result, urlString);
                    if (resp.error == null) {
                        if (block != null) {
                            block.block(resp.response, null);
                        }
                    }
                    else {
                        if (block != null)  block.block(null, resp.error);
                    }
                }
            });
    }


    /**
     * Sends the given request id as "fb_request_id" and passes the reply map through.
     */
    public Future opForRecordSentInviteSuccess(String fbRequestId, final AbsMapErrorBlock block) {
        final String urlString = fullUrl("gift/record/");
        final ACClient client = this;

        return genDefaultPostRq(urlString)
            .setBodyParameter("fb_request_id", fbRequestId)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response resp = client.responseFromResult(e, result, urlString);
                    if (resp.error == null) {
                        if (block != null) {
                            block.block(resp.response, null);
                        }
                    }
                    else {
                        if (block != null)  block.block(null, resp.error);
                    }
                }
            });
    }


    /**
     * POSTs to "gift/claim/" with no body and passes the reply map through.
     */
    public Future opForClaimGift(final AbsMapErrorBlock block) {
        final String urlString = fullUrl("gift/claim/");
        final ACClient client = this;

        return genDefaultPostRq(urlString)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response resp = client.responseFromResult(e, result, urlString);
                    if (resp.error == null) {
                        if (block != null) {
                            block.block(resp.response, null);
                        }
                    }
                    else {
                        if (block != null)  block.block(null, resp.error);
                    }
                }
            });
    }




    public interface AttachmentListBlock {
        void block(List<ACAttachment> attachments);
    }

    /**
     * Searches the current account's friends and turns at most three matches into player
     * attachments. gameAccount must be set, since its id builds the path, and on failure the block
     * gets null with the error itself dropped.
     */
    public void getFriendAttachmentFromKeyWord(String keyword, final AttachmentListBlock block) {
        opForListSearch(ACGameAccount.class, String.format("game_account/%d/friend/search/", gameAccount.id), keyword, new ListNextUrlErrorBlock() {
            @Override
            public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError error) {
                if (error == null) {
                    List<ACAttachment> attachments = new ArrayList<ACAttachment>();
                    List<GDDatabaseObject> truncated = results;
                    // subList is a view of the results list. For example, 5 matches give
                    // attachments for the first 3 only, while 2 matches give both.
                    if (results.size() > 3) {
                        truncated = results.subList(0, 3);
                    }

                    for (ACGameAccount gameAccount: (List<ACGameAccount>)(List)truncated) {
                        ACAttachment attachment = new ACAttachment();
                        attachment.type = "player";
                        attachment.objectId = gameAccount.id.toString();
                        attachment.title = gameAccount.username;
                        // The subtitle is the localized "Player" text, the same for every
                        // attachment.
                        attachment.subtitle = Utils.localize("Player");
                        attachment.imageUrl = gameAccount.avatar;
                        attachments.add(attachment);
                    }
                    if (block!=null) block.block(attachments);
                }
                else {
                    if (block!=null) block.block(null);
                }
            }
        });
    }

    public interface AttachmentBlock {
        void block(ACAttachment attachment);
    }

    /**
     * Builds one player attachment from the reply to "game_account/<idStr>/attachment/". No
     * database object is created, and the request's Future is not returned, so callers cannot
     * cancel it.
     */
    public void getFriendAttachmentFromIdStr(final String idStr, final AttachmentBlock block) {
        final String urlString = fullUrl(String.format("game_account/%s/attachment/", idStr));
        final ACClient client = this;

        genDefaultGetRq(urlString)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(final Exception e, final JsonObject result) {
                    final Response response = client.responseFromResult(e, result, urlString);
                    if (response.error == null) {
                        final HashMap<String, Object> dict = response.response;

                        ACAttachment attachment = new ACAttachment();
                        attachment.type = "player";
                        attachment.objectId = idStr;
                        // username and avatar are cast to String and are null when missing from
                        // the reply.
                        attachment.title = (String)dict.get("username");
                        attachment.subtitle = Utils.localize("Player");
                        attachment.imageUrl = (String)dict.get("avatar");
                        if (block!=null) block.block(attachment);
                    }
                    else {
                        if (block!=null) block.block(null);
                    }
                }
            });
    }

    /**
     * Returns false for the four message keys that describe bad credentials or input, and true for
     * any other error, such as a network failure. The error and its message must be non-null.
     */
    public boolean shouldRetryIfLoginWithError(GDError error) {
        if (
                error.getMessage().equals("err:wrong_email") ||
                        error.getMessage().equals("err:wrong_password") ||
                        error.getMessage().equals("err:wrong_user") ||
                        error.getMessage().equals("err:missing_parameters")
        ) {
            return false;
        }
        return true;
    }

// ---------------------------
// Internal
// ---------------------------

    public Response responseFromResult(Exception e, JsonObject result, String url) {
        // An exception takes priority over the result. Otherwise the result is parsed, and null is
        // returned when neither is given.
        HashMap<String, Object> dict = null;
        Response response = null;
        if (e!=null) {
            Log.d("avachat", String.format("client %s", e));
            response = new Response(null, new GDError(e));
        }
        else if (result != null) {
            // The JsonObject is written back to text and parsed again into a HashMap. Nested
            // objects become Gson LinkedTreeMaps, which is why callers cast nested values to
            // AbstractMap, and numbers become Double.
            String jsonString = result.toString();
            Gson gson = new Gson();
            dict = gson.fromJson(jsonString, new TypeToken<HashMap<String, Object>>(){}.getType());
            // Any reply carrying a non-null "error_code" is treated as an error; if that key is
            // missing or null the reply counts as a success.
            if (dict!= null && dict instanceof HashMap && dict.get("error_code")!=null) {
                response = handleError(dict, url);
            }
            else {
                response = new Response(dict, null);
            }
        }
        return response;
    }

    /**
     * Builds the GDError from the reply's "message", which must be present, and attaches the
     * "details" map when there is one. For example, {"error_code":403.0,...} gives code 403 and
     * forces a logout, while any other code is only returned.
     */
    public Response handleError(HashMap<String, Object> dict, String url) {
        int code = Utils.castLong(dict.get("error_code")).intValue();
        GDError error = new GDError(dict.get("message").toString());

        if (dict.get("details") != null) {
            error.setDetails((AbstractMap)dict.get("details"));
        }

        if (code == 403) {
            handleSessionTimeout(error);
        }
        return new Response(null, error);
    }

    /**
     * Static, so the flag is shared by all ACClient instances. It is set once below and nothing in
     * this class clears it, so later 403 replies still return their error but no longer log the
     * user out.
     */
    public static boolean alreadyShowingLogout = false;
    /**
     * Order matters: logoutUser clears the tokens and closes the socket first, then the chat view
     * is deactivated and closed, and finally the error is passed on with the forced sign-out
     * notice.
     */
    public void handleSessionTimeout(GDError error) {
        if (!alreadyShowingLogout) {
            alreadyShowingLogout = true;
            logoutUser();
            avachat.deactivateAndCloseAvachatView();
            avachat.sendAvachatDidForceSignOutFromServerAndDeactivate(error);
        }
    }
}
