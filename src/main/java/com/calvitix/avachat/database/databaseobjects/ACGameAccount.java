/*
 * Represents a player's game account with profile data, relationship counters and a status post,
 * and turns that status into display pieces. tailingStatusFor splits the status's image links and
 * the attachments in status_decorate_data into rows of PhotosMessage and AttachmentsMessage. It
 * caches one row list per column layout until status_content changes. genTailingMessagesFrom
 * flattens several accounts into one list, with each account followed by its rows. Two getters
 * cache spannable strings for the author/date label and the status body, and rebuild them when
 * their inputs change.
 */
package com.calvitix.avachat.database.databaseobjects;

import android.text.SpannableString;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.objects.AttachmentsMessage;
import com.calvitix.avachat.database.objects.PhotosMessage;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ACGameAccount extends GDDatabaseObject {

    // Database attributes
    public Long id;
    public Long server_id;
    public Long user_id;

    public String avatar;
    public String asc_title;
    public Long added_by_count;
    public Long block_count;
    public Date created_at;
    public String display_name;
    public Long friend_count;
    public String incoming_relationship_status;
    public Boolean is_admin;
    public String outgoing_relationship_status;
    public String status;
    public Date updated_at;
    public String username;
    public Long unread_count;
    public String status_content;
    public String status_decorate_data;
    public Date status_created_at;

    // Server attributes
    public ACUser user;
    public ACGame game;

    public ACGameAccount(ACController controller) {
        super(controller);
    }

    /**
     * Compares against the client's logged-in account id, so this.id must be non-null.
     */
    public boolean isCurrentLoggedIn() {
        return this.id.equals(getController().getClient().gameAccount.id);
    }

    /**
     * Returns username, not the display_name field.
     */
    public String displayName() {
        return this.username;
    }

    /**
     * These counters treat null as zero. unreadCount narrows the value to int with intValue, so a
     * value beyond the int range wraps.
     */
    public long friendCount() {
        return this.friend_count == null ? 0 : this.friend_count;
    }

    public long addedByCount() {
        return this.added_by_count == null ? 0 : this.added_by_count;
    }

    public long blockCount() {
        return this.block_count == null ? 0 : this.block_count;
    }

    public int unreadCount() {
        return this.unread_count == null ? 0 : this.unread_count.intValue();
    }

    public boolean isAdmin() {
        return this.is_admin == null ? false : this.is_admin.booleanValue();
    }

    private static List<String> sqliteMapping;
    public static List<String> getSqliteMapping() {
        if (ACGameAccount.sqliteMapping != null) {
            return ACGameAccount.sqliteMapping;
        }

        ACGameAccount.sqliteMapping = new ArrayList<>();
        sqliteMapping.add("id");
        sqliteMapping.add("avatar");
        sqliteMapping.add("asc_title");
        sqliteMapping.add("username");
        sqliteMapping.add("created_at");
        sqliteMapping.add("server_id");
        sqliteMapping.add("updated_at");
        sqliteMapping.add("status");
        sqliteMapping.add("unread_count");
        sqliteMapping.add("friend_count");
        sqliteMapping.add("status_content");
        sqliteMapping.add("status_decorate_data");
        sqliteMapping.add("status_created_at");
        sqliteMapping.add("added_by_count");
        sqliteMapping.add("block_count");
        sqliteMapping.add("is_admin");
        sqliteMapping.add("outgoing_relationship_status");
        sqliteMapping.add("incoming_relationship_status");
        return sqliteMapping;
    }

    private static List<String> sqliteRequiredMapping;
    /**
     * Only id and server_id are required; the full stored list comes from getSqliteMapping.
     */
    public static List<String> getSqliteRequiredMapping() {
        if (ACGameAccount.sqliteRequiredMapping != null) {
            return ACGameAccount.sqliteRequiredMapping;
        }

        ACGameAccount.sqliteRequiredMapping = new ArrayList<>();
        sqliteRequiredMapping.add("id");
        sqliteRequiredMapping.add("server_id");

        return sqliteRequiredMapping;
    }

    public static String getPrimaryKey() {
        return "id";
    }

    //-- -- --
    // Tailing status group
    //-- -- --

    /***
     * This group of attributes helps generate the tailing status message for a game account (the row in photos and attachments directly below)
     */
    private String contentWhenCached;
    private String contentWhenCreateTailingMessage;
    private AbstractMap<String, List> tailingMessagesGroup = new HashMap<String, List>();

    /**
     * The cache key joins the two counts, so 3 attachment and 4 photo columns give the key 3_4,
     * and one account can serve several grid sizes at once. Any change to status_content, checked
     * on every call, empties the cache for all layouts.
     */
    public List tailingStatusFor(final int numAttachmentColumns, final int numPhotoColumns) {


        // the status content changed since last time this was generated
        // so we need to remove the cached version
        if (this.contentWhenCreateTailingMessage == null || !this.contentWhenCreateTailingMessage.equals(status_content)) {

            // While status_content is null, the stored copy is null too, so this branch clears the
            // cache on every call and the rows are rebuilt each time.
            this.tailingMessagesGroup.clear();
            this.contentWhenCreateTailingMessage = this.status_content;
        }

        final String key = String.format("%d_%d", numAttachmentColumns, numPhotoColumns);
        List tailingStatusArray = this.tailingMessagesGroup.get(key);
        if (tailingStatusArray == null) {

            tailingStatusArray = createTailingStatus(numAttachmentColumns, numPhotoColumns);
            this.tailingMessagesGroup.put(key, tailingStatusArray);
        }

        return tailingStatusArray;

    }

    /***
     * This creates a list of ACMessage's that are tailing the status and should be displayed for the game account
     * @return
     */
    private List<ACMessage> createTailingStatus(int numAttachmentsColumns, int numPhotoColumns) {



        // Photo rows come before attachment rows, and only the final row of either kind is flagged
        // isLast. A null status_content gives an empty list and skips attachments even when
        // status_decorate_data is set.
        List<ACMessage> list = new ArrayList<>();


        // Gotta be safe
        if (status_content != null) {

            // need to keep a reference to the last message so we can set isLast = true on it
            ACMessage lastMsg = null;

            // first get photos / links from status
            List<String> links = Utils.getLinkFromText(status_content);
            // getLinkFromText must return a list and not null, because size is called on it
            // directly.
            if (links.size() > 0) {

                // Image links grouped into rows of numPhotoColumns



                List<String> tempPhotoMenu = new ArrayList<>(numPhotoColumns);

                for (String link : links) {
                    if (!Utils.isImageLink(link)) {
                        continue;
                    }

                    // Example: five image links with two columns give rows of 2, 2 and a final 1.
                    // With zero columns the size check passes after each add, so every link gets
                    // its own row.
                    tempPhotoMenu.add(link);
                    if (tempPhotoMenu.size() >= numPhotoColumns) {
                        PhotosMessage photosMessage = new PhotosMessage(this, tempPhotoMenu, getController());
                        list.add(photosMessage);
                        lastMsg = photosMessage;

                        // Start the next row
                        tempPhotoMenu = new ArrayList<String>(numPhotoColumns);
                    }
                }

                // Flushes the partial last row so that no image link is dropped.
                if (tempPhotoMenu.size() > 0) {
                    PhotosMessage photosMessage = new PhotosMessage(this, tempPhotoMenu, getController());
                    list.add(photosMessage);
                    lastMsg = photosMessage;
                }

            } // end get photos / links from status

            // second get attachment buttons from status
            List attachmentsData = Utils.attachmentsDataInDecorateData(this.status_decorate_data);
            if (attachmentsData != null && attachmentsData.size() > 0) {



                // Collects raw attachment entries of any type despite the String type argument,
                // and cuts rows by numAttachmentsColumns in the same way as the photo rows.
                List unknownAttachments = new ArrayList<String>(numAttachmentsColumns);

                for (Object attachmentData: attachmentsData) {
                    unknownAttachments.add(attachmentData);
                    if (unknownAttachments.size() >= numAttachmentsColumns) {
                        AttachmentsMessage attachmentsMessage = new AttachmentsMessage(this, unknownAttachments, getController());
                        list.add(attachmentsMessage);
                        lastMsg = attachmentsMessage;

                        // Start the next row
                        unknownAttachments = new ArrayList<String>(numAttachmentsColumns);
                    }
                }

                if (unknownAttachments.size() > 0) {
                    AttachmentsMessage attachmentsMessage = new AttachmentsMessage(this, unknownAttachments, getController());
                    list.add(attachmentsMessage);
                    lastMsg = attachmentsMessage;
                }

            } // end get attachment buttons from status

            // last set the isLast property on the last message
            if (lastMsg != null) {
                // lastMsg is whichever row was appended last; attachment rows are added after
                // photo rows, so an attachment row takes precedence when both exist.
                if (lastMsg instanceof PhotosMessage) {
                    ((PhotosMessage)lastMsg).isLast = true;
                }
                else if(lastMsg instanceof AttachmentsMessage){
                    ((AttachmentsMessage)lastMsg).isLast = true;
                }
            }

        } // end the Gotta be safe condition


        return list;
    }

    /***
     * Generate tailing messages for an array of game accounts
     * @param gameAccounts
     * @return
     */
    public static List genTailingMessagesFrom(List<ACGameAccount> gameAccounts, int numAttachmentColumns, int numPhotoColumns) {

        // Example: account A with two rows and account B with none give [A, A row 1, A row 2, B].
        // The capacity assumes two entries per account, and null or empty input yields a new empty
        // list.
        List result;
        if (gameAccounts != null && gameAccounts.size() != 0) {
            result = new ArrayList(gameAccounts.size() * 2);
            for (ACGameAccount gameAccount: gameAccounts) {

                List<ACMessage> tailingMessages = gameAccount.tailingStatusFor(numAttachmentColumns, numPhotoColumns);
                result.add(gameAccount);
                result.addAll(tailingMessages);
            }
        }
        else {
            result = new ArrayList();
        }

        return result;
    }

    //-- -- --
    // Cached spannable strings for the status cell
    //-- -- --
    private SpannableString decoratedString;
    public SpannableString spannableMessageString;
    public SpannableString spannableAuthorDateString;
    public String cacheMessageContent;

    public String cacheAuthorDisplayName;
    public Date cacheDate;

    public SpannableString getAuthorDateString() {
        // The cached label is reused only while the display name and status_created_at still match
        // the values it was built from. A null status date never matches, so in that case the
        // label is rebuilt on every call.
        if (this.spannableAuthorDateString != null && this.cacheAuthorDisplayName != null && this.cacheDate != null && this.cacheDate.equals(this.status_created_at) && this.cacheAuthorDisplayName.equals(this.displayName())) {
            return this.spannableAuthorDateString;
        }
        else {
            this.cacheAuthorDisplayName = this.displayName();
            this.cacheDate = this.status_created_at;
            this.spannableAuthorDateString = Utils.addClickableSpanForStatusAuthorLbl(this);

            return this.spannableAuthorDateString;
        }
    }

    /**
     * The cache is compared with the untrimmed status_content, while the span is built from the
     * trimmed text. Null or empty content returns null without touching the cached fields, so if
     * the content later returns to the cached value, the old span is reused.
     */
    public SpannableString getStatusString() {
        // - prevent when there is no status message
        if (this.spannableMessageString != null
                && this.cacheMessageContent != null
                && this.cacheMessageContent.equals(this.status_content)) {

            return this.spannableMessageString;
        }
        else if (this.status_content != null && this.status_content.length() != 0) {

            this.cacheMessageContent = this.status_content;
            String messageContent = this.status_content.trim();
            this.spannableMessageString = Utils.addClickableHighlightSpanToContent(messageContent, this.status_decorate_data, this.getController());
            return this.spannableMessageString;
        }
        else {
            return null;
        }
    }
}
