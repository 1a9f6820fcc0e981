/*
 * Holds the gift status row (id, join and stack-time values, and a saved paging cursor) and
 * fetches friend ids to invite from the Graph API path me/invitable_friends. getFriendsToInvite
 * starts from the stored afterCursor and uses getFriends to page until it has at least the
 * controller's giftData.minInviteSentPerGift ids. The cursor that follows those ids is kept in
 * potentialAfterCursor. Only a later saveAfterCursor call writes it to the afterCursor column, so
 * the caller decides whether a fetched batch counts as used before the next run resumes after it.
 */
package com.calvitix.avachat.database.databaseobjects;

import android.os.Bundle;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACGiftStatus extends GDDatabaseObject{

    /**
     * Column names, built on first use and returned as the same list instance after that; every
     * entry is also required, and potentialAfterCursor has no column, so it is never stored.
     */
    private static List<String> sqliteMapping;

    public static List<String> getSqliteMapping() {
        if(sqliteMapping != null){
            return sqliteMapping;
        }else{
            sqliteMapping = new ArrayList<>();
            sqliteMapping.add("id");
            sqliteMapping.add("alreadyJoin");
            sqliteMapping.add("giftStackTime");
            sqliteMapping.add("afterCursor");
        }

        return sqliteMapping;
    }

    public static List<String> getSqliteRequiredMapping() {
        return getSqliteMapping();
    }

    public static String getPrimaryKey() {
        return "id";
    }

    public Long id;
    public Long alreadyJoin;
    public Long giftStackTime;
    public String afterCursor;
    /**
     * Cursor after the last batch from getFriendsToInvite, held in memory until saveAfterCursor
     * stores it; empty when the friend list had no next page.
     */
    public String potentialAfterCursor;

    public ACGiftStatus(ACController controller) {
        super(controller);
    }

    /**
     * Asks the database to set the afterCursor column to potentialAfterCursor and runs block from
     * the completion callback; this method does not assign the afterCursor field itself.
     */
    public void saveAfterCursor(final Block block){
        getController().getDatabase().updateObject(this, "afterCursor", this.potentialAfterCursor, new GDDatabase.Completion() {
            @Override
            public void completion() {
                if(block != null){
                    block.block();
                }
            }
        });
    }

    public void getFriendsToInvite(final FriendsErrorBlock block){
        final ACGiftStatus status = this;
        // No earlier ids are passed, and the stored cursor resumes after the last saved batch; a
        // null or empty cursor starts at the first page.
        getFriends(this.getController().giftData.minInviteSentPerGift, null, this.afterCursor, new FriendsTokenErrorBlock() {
            @Override
            public void block(List<String> friends, String token, GDError error) {
                if(error != null){
                    if(block != null){
                        block.block(null, error);
                    }
                }else{
                    status.potentialAfterCursor = token;
                    if(block != null){
                        block.block(friends, null);
                    }
                }
            }
        });
    }

    /**
     * Requests up to count ids after afterToken, places them ahead of combineWithFriends, and
     * calls itself until the total reaches minInviteSentPerGift. Example with a minimum of 10 and
     * a stored cursor: a page of 6 ids leads to a call for 4 more, carrying those 6 and the new
     * cursor; a page of 4 then gives block 10 ids and the latest cursor.
     */
    private void getFriends(final int count, final List<String> combineWithFriends, final String afterToken, final FriendsTokenErrorBlock block){
        boolean isFirstRequest = true;
        // A missing or empty cursor marks a request from the first page, where a short result ends
        // in an error rather than another request.
        if(afterToken != null && afterToken.length() > 0){
            isFirstRequest = false;
        }
        final boolean finalIsFirstRequest = isFirstRequest;
        final ACGiftStatus status = this;
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/invitable_friends",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        if(graphResponse.getError() != null){
                            if(block != null){
                                block.block(null, null, new GDError(graphResponse.getError().toString()));
                            }
                        }else{
                            JSONObject jsonObject = graphResponse.getJSONObject();
                            try {
                                String newAfterToken = "";
                                // The after cursor is kept only when paging reports a next page;
                                // otherwise it stays empty, so a follow-up call for more ids
                                // starts again from the first page and counts as a first request.
                                if (jsonObject.isNull("paging") == false && jsonObject.getJSONObject("paging").isNull("next") == false){
                                    newAfterToken = jsonObject.getJSONObject("paging").getJSONObject("cursors").getString("after");
                                }
                                List<String> friendsToken = new ArrayList<>();
                                if (jsonObject.isNull("data") == false){
                                    JSONArray array = jsonObject.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++){
                                        friendsToken.add(array.getJSONObject(i).getString("id"));
                                    }
                                }
                                if(combineWithFriends != null && combineWithFriends.size() > 0){
                                    friendsToken.addAll(combineWithFriends);
                                }
                                // The total is checked against the full minimum, not against
                                // count, because friendsToken already includes the ids carried
                                // over from earlier pages.
                                if(friendsToken.size() < status.getController().giftData.minInviteSentPerGift){
                                    if(finalIsFirstRequest){
                                        if(block != null){
                                            String errorMessage = String.format(Utils.localize("err:not_enough_friends_for_invite_args"), status.getController().giftData.minInviteSentPerGift);
                                            block.block(null, null, new GDError(errorMessage));
                                        }
                                    }else{
                                        status.getFriends(status.getController().giftData.minInviteSentPerGift - friendsToken.size(), friendsToken, newAfterToken, block);
                                    }
                                }else{
                                    if(block != null){
                                        block.block(friendsToken, newAfterToken, null);
                                    }
                                }
                            } catch (JSONException e) {
                                // A response that lacks an expected key or holds a value of the
                                // wrong type ends the fetch with the exception wrapped in a
                                // GDError.
                                e.printStackTrace();
                                if(block != null){
                                    block.block(null, null, new GDError(e));
                                }
                            }
                        }
                    }
                }
        );
        // Both branches send the same limit and pretty values; only a non-empty cursor adds the
        // after parameter.
        Bundle parameters = null;
        if(afterToken != null && afterToken.length() > 0){
            parameters = new Bundle();
            parameters.putString("limit", String.format("%d", count));
            parameters.putString("pretty", "0");
            parameters.putString("after", afterToken);
            request.setParameters(parameters);
        }else{
            parameters = new Bundle();
            parameters.putString("limit", String.format("%d", count));
            parameters.putString("pretty", "0");
            request.setParameters(parameters);
        }
        // The callback runs when the response arrives, so callers get results only through block.
        request.executeAsync();
    }

    public interface Block {
        void block();
    }

    public interface FriendsErrorBlock {
        void block(List<String> friends, GDError error);
    }

    public interface FriendsTokenErrorBlock {
        void block(List<String> friends, String token, GDError error);
    }
}
