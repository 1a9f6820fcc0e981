/*
 * Models a chat conversation row together with the related server, account and message objects,
 * and derives what a conversation list shows: the title, icon, asc title and latest message. The
 * latest message is chosen between the server-side latest_message and a client-side message set
 * locally, and applyDataFromObject keeps the newer client message by id when merging. Two
 * comparators rank conversations by type and then by latest message date.
 * conversationWithGameAccount finds a one_one or admin conversation for an account on the current
 * server in the local SQLite table. The static helpers list stored and required fields and pair
 * each foreign-key field with its object field.
 */
package com.calvitix.avachat.database.databaseobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.database.GDSqliteDatabase;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ACConversation extends GDDatabaseObject {

    // Database attributes
    public Long id;
    public Long server_id;
    public Long owner_id;
    public Long game_account1_id;
    public Long game_account2_id;
    public Long latest_message_id;

    public String avatar;
    public String conversation_type;
    public Date created_at;
    public Date last_view_date;
    public String name;
    public String rank;
    public String status;
    public Date updated_at;

    // Server attributes
    public ACServer server;
    public ACGameAccount owner;
    public ACGameAccount game_account1;
    public ACGameAccount game_account2;
    public ACMessage latest_message;


    /***
     * Latest message known on the client side; compared with the server's latest_message
     * to decide which one to show.
     */
    private ACMessage latestMessage;


    public ACConversation(ACController controller) {
        super(controller);
    }

    /**
     * For one_one conversations the title is the other participant's name, meaning whichever of
     * game_account1 and game_account2 is not the logged-in account. If either account is not
     * loaded, or neither one is the current account, displayName stays null and the localized
     * loading text is returned. Other types use name, with the same fallback. conversation_type
     * must be non-null because equals is called on it.
     */
    public String displayName() {
        String displayName = null;
        if(conversation_type.equals("one_one")) {
            if (this.game_account1 != null && this.game_account2 != null && this.game_account1.isCurrentLoggedIn()) {
                displayName = this.game_account2.displayName();
            }
            else if(this.game_account1 != null && this.game_account2 != null && this.game_account2.isCurrentLoggedIn()) {
                displayName = this.game_account1.displayName();
            }
        }
        else {
            displayName = this.name;
        }
        if(displayName == null) {
            displayName = Utils.localize("txt:loading...");
        }
        return displayName;
    }

    /**
     * For one_one this returns the other participant's avatar, or null while the two accounts are
     * not both loaded or neither is current. Admin conversations use the game_icon of the client's
     * game, and every other type uses the conversation's own avatar. Unlike displayName, there is
     * no fallback here.
     */
    public String iconUrl() {
        if(this.conversation_type.equals("one_one")) {
            if(this.game_account1 != null && this.game_account2 != null && this.game_account1.isCurrentLoggedIn()) {
                return this.game_account2.avatar;
            }
            else if(this.game_account1 != null && this.game_account2 != null && this.game_account2.isCurrentLoggedIn()) {
                return this.game_account1.avatar;
            }
            // Loading...
            return null;
        }
        else if(this.conversation_type.equals("admin")) {
            return this.getController().getClient().game.game_icon;
        }
        else {
            return this.avatar;
        }
    }

    public void setLatestMessage(ACMessage latestMessage) {
        this.latestMessage = latestMessage;
    }

    public ACMessage getLatestMessage() {

        ACMessage result = null;
        Date latestMessageDateServer;
        Date latestMessageDateClient;

        // The rules for displaying the "latest message":
        // If we have both client and server values, use the client value when the server date is missing
        // or the client value is strictly newer; otherwise use the server value.
        // If we only have one value, use that.
        // return null if we have no values.

        if (this.latest_message != null) {
            latestMessageDateServer = this.latest_message.created_at;
            if (this.latestMessage != null) {
                latestMessageDateClient = this.latestMessage.created_at;
                // Example: a server date of 10:00 and a client date of 10:05 pick the client
                // message. Equal dates pick the server one, because compareTo must be strictly
                // positive. The client message needs a created_at on this path.
                if (latestMessageDateServer == null || latestMessageDateClient.compareTo(latestMessageDateServer) > 0) {
                    // No server date, or client is strictly newer
                    result = this.latestMessage;
                }
                else {
                    result = this.latest_message;
                }
            }
            else {
                result = this.latest_message;
            }
        }
        else if (this.latestMessage != null) {
            result = this.latestMessage;
        }

        return result;
    }

    /**
     * Calls getLatestMessage twice, and both calls agree as long as neither message changes in
     * between. Returns null when no message is known or the chosen message has no created_at.
     */
    public Date latestMessageDate() {
        return this.getLatestMessage() == null ? null : this.getLatestMessage().created_at;
    }

    /**
     * Returns the other participant's asc_title for one_one, game_account1's for admin, and an
     * empty string for other types or when the needed accounts are not loaded. The result can
     * still be null if the chosen account's asc_title is null.
     */
    public String ascTitle() {
        String ascTitle = "";
        if(this.conversation_type.equals("one_one")) {
            if(this.game_account1 != null && this.game_account2 != null && this.game_account1.isCurrentLoggedIn()) {
                ascTitle = this.game_account2.asc_title;
            }
            else if(this.game_account1 != null && this.game_account2 != null && this.game_account2.isCurrentLoggedIn()) {
                ascTitle = this.game_account1.asc_title;
            }
        }
        else if(this.conversation_type.equals("admin")){
            if(this.game_account1 != null) {
                ascTitle = this.game_account1.asc_title;
            }

        }

        return ascTitle;

    }

    /**
     * Resulting order: ordinary conversations with the newest latest message first, then ordinary
     * ones with no message date, then guild, with admin last. Example: o1 admin against o2 guild
     * gives 1, so o1 sorts after o2. The initial 1 is overwritten in every branch, and
     * conversation_type must be non-null here.
     */
    public static Comparator ascending() {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                int result = 1;
                ACConversation conv1 = (ACConversation)o1;
                ACConversation conv2 = (ACConversation)o2;
                if (conv1.conversation_type.equals("admin")) {
                    result = conv2.conversation_type.equals("admin") ? 0 : 1;
                }
                else if (conv2.conversation_type.equals("admin")) {
                    result = -1;
                }
                else if (conv1.conversation_type.equals("guild")) {
                    result = conv2.conversation_type.equals("guild") ? 0 : 1;
                }
                else if (conv2.conversation_type.equals("guild")) {
                    result = -1;
                }
                else if (conv1.latestMessageDate() == null) {
                    result = conv2.latestMessageDate() == null ? 0 : 1;
                }
                else if (conv2.latestMessageDate() == null) {
                    result = -1;
                }
                else {
                    // The arguments are reversed, so if conv1 is newer the result is negative and
                    // conv1 sorts first.
                    result = conv2.latestMessageDate().compareTo(conv1.latestMessageDate());
                }

                return result;
            }
        };
    }

    /**
     * Swaps the arguments so that conv1 is o2. The resulting order is admin, then guild, then
     * dated conversations newest first, then undated ones, with left conversations last. Example:
     * o1 admin against an ordinary o2 makes conv2 admin and gives -1, so o1 sorts first. A null
     * conversation_type is tolerated and ranks as ordinary.
     */
    public static Comparator descending() {
        return new Comparator(){
            @Override
            public int compare(Object o1, Object o2) {
                int result = -1;

                ACConversation conv1 = (ACConversation)o2;
                ACConversation conv2 = (ACConversation)o1;
                // This check comes before the admin and guild checks, so a left conversation sorts
                // last even against an admin one.
                if (conv1.conversation_type != null && conv1.conversation_type.equals("left")) {
                    result = "left".equals(conv2.conversation_type) ? 0 : -1;
                }
                else if (conv2.conversation_type != null && conv2.conversation_type.equals("left")) {
                    result = 1;
                }
                else if (conv1.conversation_type != null && conv1.conversation_type.equals("admin")) {
                    result = "admin".equals(conv2.conversation_type) ? 0 : 1;
                }
                else if (conv2.conversation_type != null && conv2.conversation_type.equals("admin")) {
                    result = -1;
                }
                else if (conv1.conversation_type != null && conv1.conversation_type.equals("guild")) {
                    result = "guild".equals(conv2.conversation_type) ? 0 : 1;
                }
                else if (conv2.conversation_type != null && conv2.conversation_type.equals("guild")) {
                    result = -1;
                }
                else if (conv1.latestMessageDate() == null) {
                    result = conv2.latestMessageDate() == null ? 0 : -1;
                }
                else if (conv2.latestMessageDate() == null) {
                    result = 1;
                }
                else {
                    result = conv1.latestMessageDate().compareTo(conv2.latestMessageDate());
                }
                return result;
            }
        };
    }

    private static AbstractMap<String, String> mapping;
    /**
     * Built once and then shared. Each key is a stored foreign-key field and each value names the
     * object field that holds the related record, for example latest_message_id maps to
     * latest_message.
     */
    public static AbstractMap<String, String> getMapping() {
        if (ACConversation.mapping != null) {
            return mapping;
        }

        ACConversation.mapping = new HashMap<String, String>();
        ACConversation.mapping.put("server_id", "server");
        ACConversation.mapping.put("owner_id", "owner");
        ACConversation.mapping.put("game_account1_id","game_account1");
        ACConversation.mapping.put("game_account2_id","game_account2");
        ACConversation.mapping.put("latest_message_id","latest_message");

        return ACConversation.mapping;
    }

    private static List<String> sqliteMapping;
    private static List<String> sqliteRequiredMapping;
    /**
     * Only id and server_id are required, while getSqliteMapping lists every stored field. Both
     * lists are built once and shared.
     */
    public static List<String> getSqliteRequiredMapping() {
        if (ACConversation.sqliteRequiredMapping != null) {
            return ACConversation.sqliteRequiredMapping;
        }

        ACConversation.sqliteRequiredMapping = new ArrayList<>();
        sqliteRequiredMapping.add("id");
        sqliteRequiredMapping.add("server_id");

        return sqliteRequiredMapping;
    }

    public static List<String> getSqliteMapping() {
        if (ACConversation.sqliteMapping != null) {
            return ACConversation.sqliteMapping;
        }

        ACConversation.sqliteMapping = new ArrayList<>();
        sqliteMapping.add("id");
        sqliteMapping.add("avatar");
        sqliteMapping.add("conversation_type");
        sqliteMapping.add("created_at");
        sqliteMapping.add("server_id");
        sqliteMapping.add("last_view_date");
        sqliteMapping.add("latest_message_id");
        sqliteMapping.add("name");
        sqliteMapping.add("owner_id");
        sqliteMapping.add("rank");
        sqliteMapping.add("status");
        sqliteMapping.add("updated_at");
        sqliteMapping.add("game_account1_id");
        sqliteMapping.add("game_account2_id");

        return sqliteMapping;
    }

    public static String getPrimaryKey() {
        return "id";
    }

    /**
     * Searches the table named after this class, limited to the logged-in client's server, and
     * asks for both participant accounts and the latest message to be loaded with the result.
     * Returns null unless the query yields exactly one row, and LIMIT 1 caps the result at one.
     */
    public static ACConversation conversationWithGameAccount(final ACGameAccount gameAccount, final ACController controller) {
        ACConversation conv = null;
        List<String> fetchRelated = new ArrayList();
        fetchRelated.add("game_account1");
        fetchRelated.add("game_account2");
        fetchRelated.add("latest_message");
        // For the logged-in account itself, both participant columns must equal its id. For any
        // other account, it may appear as either participant. Both branches accept only the
        // one_one and admin types.
        if(gameAccount.id.equals(controller.getClient().gameAccount.id)) {
            List<ACConversation> conversations = controller.getDatabase().query(ACConversation.class, fetchRelated,new GDDatabase.DBBlockReturnArray() {
                @Override
                public List block(SQLiteDatabase db) {
                    String query = String.format("SELECT * FROM %s WHERE game_account1_id = ? AND game_account2_id = ? AND conversation_type IN (?,?) AND server_id = ? LIMIT 1", ACConversation.class.getSimpleName());

                    // Values are bound to the placeholders in order: the id twice, the two allowed
                    // types, then the current server id.
                    Cursor cursor = db.rawQuery(query, new String[]{gameAccount.id.toString(), gameAccount.id.toString(), "one_one", "admin", controller.getClient().server.id.toString()});
                    return GDSqliteDatabase.arrayDataFromCursor(cursor, ACConversation.class);
                }
            });

            if(conversations.size() == 1) {
                conv = conversations.get(0);
            }
        }
        else {
            List<ACConversation> conversations = controller.getDatabase().query(ACConversation.class, fetchRelated, new GDDatabase.DBBlockReturnArray() {
                @Override
                public List block(SQLiteDatabase db) {
                    String query = String.format("SELECT * FROM %s WHERE (game_account1_id = ? OR game_account2_id = ?) AND conversation_type IN (?,?) AND server_id = ? LIMIT 1", ACConversation.class.getSimpleName());

                    Cursor cursor = db.rawQuery(query, new String[]{gameAccount.id.toString(), gameAccount.id.toString(), "one_one", "admin", controller.getClient().server.id.toString()});
                    return GDSqliteDatabase.arrayDataFromCursor(cursor, ACConversation.class);
                }
            });

            if(conversations.size() == 1) {
                conv = conversations.get(0);
            }
        }

        return conv;
    }

    /**
     * The base merge runs first, and latestMessage is handled separately because it exists only on
     * the client. The incoming message wins when none is held yet or its id is greater. Example:
     * with 40 held, incoming 42 replaces it and returns true, while incoming 39 keeps 40 and
     * leaves the base result as it was. Message ids must be non-null.
     */
    public boolean applyDataFromObject(ACConversation dataObject) {
        boolean result = super.applyDataFromObject(dataObject);
        if (dataObject.latestMessage != null) {
            // Manually check the latestMessage property
            if (this.latestMessage == null || dataObject.latestMessage.id.compareTo(this.latestMessage.id) > 0) {
                this.latestMessage = dataObject.latestMessage;
                result = true;
            }
        }
        return result;
    }
}
