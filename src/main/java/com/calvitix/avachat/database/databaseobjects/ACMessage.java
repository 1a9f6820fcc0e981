/*
 * Models a chat message row and builds its display forms: a cached styled message text, a styled
 * header of author name, optional title and date, and the extra rows shown after a message. The
 * tailing rows split the message's image links into PhotosMessage groups and its decorate_data
 * attachments into AttachmentsMessage groups, sized by column counts. They are cached per column
 * pair until content changes. genTailingMessagesFrom flattens a message list into each message
 * followed by its tailing rows, and the id comparators order messages.
 */
package com.calvitix.avachat.database.databaseobjects;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.CustomTypefaceSpan;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.objects.AttachmentsMessage;
import com.calvitix.avachat.database.objects.GDRange;
import com.calvitix.avachat.database.objects.PhotosMessage;
import com.calvitix.avachat.database.objects.TempMessage;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ACMessage extends GDDatabaseObject {


    /**
     * Pairs each id column with the name of the related object field declared below, author or
     * conversation.
     */
    private static AbstractMap<String, String> mapping;

    public static AbstractMap<String, String> getMapping() {
        if(mapping != null){
            return mapping;
        }else{
            mapping = new HashMap<>();
            mapping.put("conversation_id", "conversation");
            mapping.put("author_id", "author");
            return mapping;
        }
    }

    private static List<String> sqliteMapping;

    public static List<String> getSqliteMapping() {
        if(sqliteMapping != null){
            return sqliteMapping;
        }else{
            sqliteMapping = new ArrayList<>();
            sqliteMapping.add("id");
            sqliteMapping.add("author_id");
            sqliteMapping.add("content");
            sqliteMapping.add("created_at");
            sqliteMapping.add("conversation_id");
            sqliteMapping.add("message_index");
            sqliteMapping.add("decorate_data");
            sqliteMapping.add("message_type");
            sqliteMapping.add("rank");
            sqliteMapping.add("updated_at");
        }

        return sqliteMapping;
    }


    /**
     * Required subset of the columns: the id and the two foreign ids.
     */
    private static List<String> sqliteRequiredMapping;

    public static List<String> getSqliteRequiredMapping() {
        if(sqliteRequiredMapping != null){
            return sqliteRequiredMapping;
        }else{
            sqliteRequiredMapping = new ArrayList<>();
            sqliteRequiredMapping.add("id");
            sqliteRequiredMapping.add("author_id");
            sqliteRequiredMapping.add("conversation_id");
        }

        return sqliteRequiredMapping;
    }

    public static String getPrimaryKey() {
        return "id";
    }

    public Long id;
    public Long author_id;
    public String content;
    public Date created_at;
    public Long conversation_id;
    public Long message_index;
    public String decorate_data;
    public String message_type;
    public String rank;
    public Date updated_at;
    public String cacheRank;

    public ACGameAccount author;
    public ACConversation conversation;
    
    private AbstractMap<String, Spannable> authorAttributedStringDict;
    private String cacheDateString;
    /**
     * Raw, untrimmed content that spannableMessageString was built from; a mismatch with content
     * forces a rebuild.
     */
    public String cacheMessageContent;
    public SpannableString spannableMessageString;
    /**
     * Tailing rows keyed by column counts, valid only for the content stored in
     * contentWhenCreateTailingMessages.
     */
    private AbstractMap<String, List<ACMessage>> tailingMessagesGroup = new HashMap<>();
    private String contentWhenCreateTailingMessages;
    private String contentWhenCached;
    


    public ACMessage(ACController controller) {
        super(controller);
    }
    
    /**
     * Returns the cached styled text while content equals the content it was built from. Otherwise
     * it trims content, turns action messages into their display form through Utils, and adds
     * clickable highlight spans from decorate_data. Null or empty content returns null and leaves
     * the cache untouched.
     */
    public SpannableString getMessageString(){
        if(spannableMessageString != null && cacheMessageContent != null && cacheMessageContent.equals(content)){
            return spannableMessageString;
        }
        if(content == null || content.length() == 0){
            return null;
        }
        cacheMessageContent = content;
        String _content = content.trim();
        if(message_type != null && message_type.equals("action")){
            _content = Utils.displayStringFromActionMessageString(_content);
        }
        spannableMessageString = Utils.addClickableHighlightSpanToContent(_content, decorate_data, getController());
        return spannableMessageString;
    }

    /**
     * Shows a localized loading text until the author object is set.
     */
    public String authorDisplayName(){
        if(author == null){
            return Utils.localize("txt:loading...");
        }
        return author.displayName();

    }
    /**
     * Builds "name [title] date", or "name date" when the author has no title, then colours and
     * sets the typeface of each piece. Example: name pilot, title GM, date 10:30 gives "pilot [GM]
     * 10:30", with the author span at 0 to 5, the title at 7 to 9 and the date at 11 to 16. The
     * title is also shown smaller, at 0.7 size. author must be non-null, since asc_title is read
     * before any check.
     */
    private SpannableString clickableSpanWithAuthorName(String alterAuthorDisplayName, String dateString, int color){

        String content = "";
        if(author.asc_title != null && author.asc_title.length() > 0){
            content = String.format("%s [%s] %s", alterAuthorDisplayName, this.author.asc_title, dateString);
        }else{
            content = String.format("%s %s", alterAuthorDisplayName, dateString);
        }
        SpannableString spannable = new SpannableString(content);
        GDRange authorGDRange = Utils.rangeOfString(content, alterAuthorDisplayName);
        ForegroundColorSpan authorColorSpan = new ForegroundColorSpan(color);
        CustomTypefaceSpan authorFontSpan = new CustomTypefaceSpan(ACController.getTypeface());
        spannable.setSpan(authorColorSpan, authorGDRange.location, authorGDRange.location + authorGDRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(authorFontSpan, authorGDRange.location, authorGDRange.location + authorGDRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        GDRange dateGDRange = Utils.lastRangeOfString(content, dateString);
        ForegroundColorSpan dateColorSpan = new ForegroundColorSpan(ACController.dateColor);
        spannable.setSpan(dateColorSpan, dateGDRange.location, dateGDRange.location + dateGDRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if(author.asc_title != null && author.asc_title.length() > 0){
            GDRange ascTitleGDRange = Utils.lastRangeOfString(content, this.author.asc_title);
            ForegroundColorSpan ascTitleColorSpan = new ForegroundColorSpan(color);
            CustomTypefaceSpan ascTitleFontSpan = new CustomTypefaceSpan(ACController.getBoldTypeface());
            RelativeSizeSpan ascTitleRelativeSizeSpan = new RelativeSizeSpan(0.7f);
            spannable.setSpan(ascTitleColorSpan, ascTitleGDRange.location, ascTitleGDRange.location + ascTitleGDRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(ascTitleFontSpan, ascTitleGDRange.location, ascTitleGDRange.location + ascTitleGDRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(ascTitleRelativeSizeSpan, ascTitleGDRange.location, ascTitleGDRange.location + ascTitleGDRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Orders by id from lowest to highest; a null id on either side throws NullPointerException.
     */
    public static Comparator ascending(){
        return new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                ACMessage m1 = (ACMessage)lhs;
                ACMessage m2 = (ACMessage)rhs;
                return m1.id.compareTo(m2.id);
            }
        };
    }
    /**
     * Reverse of ascending, highest id first, with the same non-null id rule.
     */
    public static Comparator descending(){
        return new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                ACMessage m1 = (ACMessage)lhs;
                ACMessage m2 = (ACMessage)rhs;
                return m2.id.compareTo(m1.id);
            }
        };
    }

    /**
     * Returns tailing rows for one column layout and builds them only once per layout. Changed
     * content first clears every cached layout; for example, 3 attachment columns and 2 photo
     * columns use the key 3_2.
     */
    public List<ACMessage> tailingMessagesFor(int numAttachmentColumns, int numPhotoColumns){
        if(this.contentWhenCreateTailingMessages == null || this.contentWhenCreateTailingMessages.equals(this.content) == false){
            tailingMessagesGroup.clear();
            this.contentWhenCreateTailingMessages = this.content;
        }
        String key = String.format("%d_%d", numAttachmentColumns, numPhotoColumns);
        List<ACMessage> array = tailingMessagesGroup.get(key);
        if(array == null){
            array = createTailingMessage(numAttachmentColumns, numPhotoColumns);
            tailingMessagesGroup.put(key, array);
        }

        return array;
    }

    /**
     * Builds tailing rows in order: image link groups, then attachment groups, then a temporary
     * message's own photo row. Example: five image links with 2 photo columns give groups of 2, 2
     * and 1, so three PhotosMessage rows; links that are not images are skipped. A column count
     * below 1 puts each item in its own group, and a negative count makes the ArrayList
     * constructor throw once there is any link or attachment.
     */
    private List<ACMessage> createTailingMessage(int numAttachmentsColumns, int numPhotoColumns){
        List<ACMessage> result = new ArrayList<>();
        if(this.content == null){
            return result;
        }
        List links = Utils.getLinkFromText(this.content);
        if(links.size() > 0){
            List photoLinks = new ArrayList(numPhotoColumns);
            Iterator iterator = links.iterator();
            while (iterator.hasNext()) {
                String link = (String) iterator.next();
                if(Utils.isImageLink(link)){
                    photoLinks.add(link);
                    if(photoLinks.size() >= numPhotoColumns){
                        PhotosMessage photoMessage = new PhotosMessage(this, photoLinks, getController());
                        result.add(photoMessage);
                        // A fresh list for each group, since the filled list was passed to the
                        // PhotosMessage constructor.
                        photoLinks = new ArrayList(numPhotoColumns);
                    }
                }
            }
            // Leftover links that do not fill a whole row still get a row.
            if(photoLinks.size() > 0){
                PhotosMessage photoMessage = new PhotosMessage(this, photoLinks, getController());
                result.add(photoMessage);
            }
        }
        // Attachments come from decorate_data, not content, and are grouped the same way; a null
        // list means there are none.
        List attachmentsData = Utils.attachmentsDataInDecorateData(this.decorate_data);
        if(attachmentsData != null && attachmentsData.size() > 0){
            List groupData = new ArrayList(numAttachmentsColumns);
            Iterator iterator = attachmentsData.iterator();
            while(iterator.hasNext()){
                Object data = iterator.next();
                groupData.add(data);
                if(groupData.size() >= numAttachmentsColumns){
                    AttachmentsMessage attachmentsMessage = new AttachmentsMessage(this, groupData, getController());
                    result.add(attachmentsMessage);
                    groupData = new ArrayList(numAttachmentsColumns);
                }
            }
            if(groupData.size() > 0){
                AttachmentsMessage attachmentsMessage = new AttachmentsMessage(this, groupData, getController());
                result.add(attachmentsMessage);
            }
        }


        // temp message
        if(this instanceof TempMessage){
            TempMessage tempMessage = (TempMessage)this;
            if(tempMessage.imageUrl != null && tempMessage.imageUrl.length() > 0){
                // The temporary photo row is created once and reused, so a rebuild after a cache
                // clear keeps the same object.
                if(tempMessage.photosMessage == null){
                    PhotosMessage photosMessage = new PhotosMessage(tempMessage, getController());
                    tempMessage.photosMessage = photosMessage;
                }
                result.add(tempMessage.photosMessage);
            }
        }

        return result;
    }
    /**
     * Flattens messages into each message followed by its tailing rows. A message with null or
     * empty content is dropped entirely, and a null or empty input yields an empty list.
     */
    public static List<ACMessage> genTailingMessagesFrom(List<ACMessage> messages, int numAttachmentColumns, int numPhotoColumns){
        if(messages == null || messages.size() == 0){
            return new ArrayList<>();
        }

        // The capacity is only a size hint; the list grows as needed.
        List<ACMessage> result = new ArrayList<>(messages.size() * 2);
        Iterator iterator = messages.iterator();
        while(iterator.hasNext()){
            ACMessage message = (ACMessage) iterator.next();
            if(message.content == null || message.content.length() == 0){continue;}
            List<ACMessage> tailingMessages = message.tailingMessagesFor(numAttachmentColumns, numPhotoColumns);
            result.add(message);
            result.addAll(tailingMessages);
        }

        return result;
    }
}
