/*
 * Robolectric tests that drive the example game's chat screens against the chat server running in
 * the same JVM, and check both the screen and the server's stored state. Most tests open villain's
 * chat or profile and press buttons reached through private fields or menu picks. They then poll
 * with await until a toast or on-screen text and the server's data agree. relation(hero, villain)
 * returns three flags in order: hero watches villain's online status, hero friends villain, hero
 * blocks villain. profile joins username, avatar, status and title with '|'. Two tests stop the
 * server's HTTP listener to check that the friend button recovers after a failed request.
 */
package com.calvitix.avachat.example;

import android.view.View;

import com.calvitix.avachat.chatview.FriendListView;
import com.calvitix.avachat.chatview.GameAccountProfileView;
import com.calvitix.avachat.components.cell.PhotoCell;
import com.calvitix.avachat.components.customviews.BlockBtn;
import com.calvitix.avachat.components.customviews.FriendBtn;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.calvitix.avachat.example.ExampleHost.await;
import static com.calvitix.avachat.example.ExampleHost.shows;
import static com.calvitix.avachat.example.ExampleHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest extends GameTest {
    /**
     * The id of the game account the example game's SDK client is signed in with; the server's
     * relation and profile lookups are keyed by it.
     */
    private long hero() throws Exception {
        return controller(game.avachat).getClient().gameAccount.id;
    }

    /**
     * Opens villain's chat, then its profile from the menu, and waits for the watch flag. Callers
     * therefore act only once hero is recorded as following villain's online status.
     */
    private GameAccountProfileView openVillainProfile() throws Exception {
        chatWithVillain(false);
        menu(game, "Profile");
        List<?> stack = controller(game.avachat).mainView.viewStack;
        // The profile just opened is the last entry of the main view's stack.
        GameAccountProfileView profile = (GameAccountProfileView) stack.get(stack.size() - 1);
        assertTrue(await(() -> host.server.relation(hero(), villain.id)[0], 5000));
        return profile;
    }

    /**
     * Only the most recent toast is compared, so an older toast with the same text stops matching
     * once a newer one has shown.
     */
    private static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileFollowsOnlineStatusUntilLeft() throws Exception {
        openVillainProfile();
        assertTrue(await(() -> shows(root, "villain") && shows(root, "Friends"), 5000));
        // Leaving the profile must end the watch, so flag 0 has to turn false on the server.
        controller(game.avachat).mainView.popACView();
        assertTrue(await(() -> !host.server.relation(hero(), villain.id)[0], 5000));
    }

    @Test
    public void friendButtonAddsThenRemovesFriend() throws Exception {
        GameAccountProfileView profile = openVillainProfile();
        assertTrue(await(() -> ((View) field(profile, "friendBtn")).isEnabled(), 5000));
        // Index 0 of getCompoundDrawables is the left drawable; its bounds must be non-empty, or
        // the icon would be drawn at zero size.
        assertFalse(((FriendBtn) field(profile, "friendBtn")).getCompoundDrawables()[0].getBounds().isEmpty());
        ((View) field(profile, "friendBtn")).performClick();
        // Flag 1 is hero friending villain, set by the add request that the click sends.
        assertTrue(await(() -> toast("Friend added") && host.server.relation(hero(), villain.id)[1], 5000));
        ((View) field(profile, "friendBtn")).performClick();
        // Clicking the button of an existing friend opens a menu, where Unfriend is chosen.
        pick("Unfriend");
        assertTrue(await(() -> toast("Unfriended") && !host.server.relation(hero(), villain.id)[1], 5000));
    }

    @Test
    public void friendButtonComesBackWhenAddingFails() throws Exception {
        GameAccountProfileView profile = openVillainProfile();
        FriendBtn friend = field(profile, "friendBtn");
        assertTrue(await(friend::isEnabled, 5000));
        ((HttpServer) field(host.server, "http")).stop(0);
        friend.performClick();
        ExampleHost.run(1000);
        // After the failed add, the button must be enabled again and still read Add friend.
        assertTrue(friend.isEnabled() && "Add friend".equals(friend.getText().toString()));
    }

    @Test
    public void friendButtonComesBackWhenUnfriendingFails() throws Exception {
        GameAccountProfileView profile = openVillainProfile();
        FriendBtn friend = field(profile, "friendBtn");
        assertTrue(await(friend::isEnabled, 5000));
        friend.performClick();
        // The add has to complete, with the button reading Friend, before the server is stopped;
        // only the unfriend request should fail.
        assertTrue(await(() -> friend.isEnabled() && "Friend".equals(friend.getText().toString()), 5000));
        ((HttpServer) field(host.server, "http")).stop(0);
        friend.performClick();
        pick("Unfriend");
        ExampleHost.run(1000);
        // The failed unfriend leaves the button enabled and still reading Friend.
        assertTrue(friend.isEnabled() && "Friend".equals(friend.getText().toString()));
    }

    @Test
    public void blockFromProfileThenUnblockFromBlockList() throws Exception {
        GameAccountProfileView profile = openVillainProfile();
        ((View) field(profile, "moreBtn")).performClick();
        pick("Block");
        // Flag 2 is hero blocking villain.
        assertTrue(await(() -> toast("Blocked") && host.server.relation(hero(), villain.id)[2], 5000));
        assertTrue(await(() -> shows(root, "You blocked this player"), 5000));
        // Opens hero's own account view, then its settings menu through the button held by the
        // view's not-logged-in child, where the block list is chosen.
        tap(root, "AvaID:");
        ((View) field(field(field(controller(game.avachat).mainView, "accountView"), "notLoggedInView"), "settingsBtn")).performClick();
        pick("Block list");
        // The header counts one blocked player, and a BlockBtn row must exist to unblock from.
        assertTrue(await(() -> shows(root, "Blocked 1 people") && ExampleHost.last(root.getWindow().getDecorView(), BlockBtn.class) != null, 5000));
        ExampleHost.last(root.getWindow().getDecorView(), BlockBtn.class).performClick();
        pick("Unblock");
        assertTrue(await(() -> toast("Unblocked") && !host.server.relation(hero(), villain.id)[2], 5000));
    }

    @Test
    public void addedByListShowsWhoAddedMe() throws Exception {
        chatWithVillain(false);
        // Villain adds hero directly over HTTP. The reply's added_by_count belongs to the added
        // account, hero, so it is 1 here. The parsed JSON number compares as the double 1.0.
        Map<String, Object> added = villain.http("POST", "game_account/friend/add/", "game_account_id=" + hero());
        assertEquals(1.0, ((Map<?, ?>) added.get("details")).get("added_by_count"));
        tap(root, "AvaID:");
        ((View) field(field(field(controller(game.avachat).mainView, "accountView"), "notLoggedInView"), "settingsBtn")).performClick();
        pick("Added by");
        assertTrue(await(() -> shows(root, "Added by 1 people") && shows(root, "villain"), 5000));
    }

    @Test
    public void postStatusTextAndPhotoShowInFriendsList() throws Exception {
        chatWithVillain(false);
        villain.http("POST", "game_account/friend/add/", "game_account_id=" + hero());
        tap(root, "Friend");
        FriendListView friends = field(controller(game.avachat).mainView, "friendView");
        ((View) field(friends, "createStatusBtn")).performClick();
        ExampleHost.fill(root, "What are you thinking?", "ready for battle");
        tap(root, "Send");
        // In the profile string the status sits between two '|' separators, after username and
        // avatar, so '|ready for battle|' matches the status field.
        assertTrue(await(() -> toast("Status posted") && host.server.profile(hero()).contains("|ready for battle|"), 5000));
        // A photo is taken first so that the picker opened below has a PhotoCell to choose.
        ExampleHost.takePhoto(game);
        ((View) field(friends, "createStatusBtn")).performClick();
        ((View) field(ExampleHost.last(root.getWindow().getDecorView(), com.calvitix.avachat.components.messageview.MessageInputView.class), "photoBtn")).performClick();
        assertTrue(await(() -> ExampleHost.last(root.getWindow().getDecorView(), PhotoCell.class) != null, 5000));
        ExampleHost.last(root.getWindow().getDecorView(), PhotoCell.class).performClick();
        tap(root, "Send");
        // Uploads are stored under a random name ending in .jpg, so '.jpg|' shows that an uploaded
        // image URL now sits in a profile field. The longer wait leaves time for the upload.
        assertTrue(await(() -> host.server.profile(hero()).contains(".jpg|"), 8000));
    }

    @Test
    public void friendTabListsFriendsWithTheirStatus() throws Exception {
        GameAccountProfileView profile = openVillainProfile();
        assertTrue(await(() -> ((View) field(profile, "friendBtn")).isEnabled(), 5000));
        ((View) field(profile, "friendBtn")).performClick();
        assertTrue(await(() -> host.server.relation(hero(), villain.id)[1], 5000));
        // The form body is URL-decoded on the server, so '+' becomes a space and the list must
        // show 'guarding the gate'.
        villain.http("POST", "game_account/status/post/", "content=guarding+the+gate&decorate_data=");
        ((View) field(controller(game.avachat).mainView, "friendBtn")).performClick();
        assertTrue(await(() -> shows(root, "villain") && shows(root, "guarding the gate"), 5000));
    }

    @Test
    public void searchPeopleAndFriendsOpenProfiles() throws Exception {
        chatWithVillain(false);
        ((View) field(field(controller(game.avachat).mainView, "chatView"), "searchIconBtn")).performClick();
        ExampleHost.fillTop(root, "vil");
        assertTrue(await(() -> shows(root, "villain"), 5000));
        tap(root, "villain");
        // Opening villain from the search results shows its profile, which is seen here as hero
        // watching villain again.
        assertTrue(await(() -> host.server.relation(hero(), villain.id)[0], 5000));

        // A second client under the name hero adds villain as a friend, so the Friend tab's search
        // below has a match.
        Peer.join(host.server, "hero").http("POST", "game_account/friend/add/", "game_account_id=" + villain.id);
        // Pops the two views opened above before switching to the Friend tab.
        controller(game.avachat).mainView.popACView();
        controller(game.avachat).mainView.popACView();
        tap(root, "Friend");
        ((View) field(field(controller(game.avachat).mainView, "friendView"), "searchIconBtn")).performClick();
        ExampleHost.fillTop(root, "vil");
        assertTrue(await(() -> shows(root, "villain"), 5000));
        tap(root, "villain");
        List<?> stack = controller(game.avachat).mainView.viewStack;
        // Tapping a friend search result must put a profile view on top of the stack.
        assertTrue(await(() -> stack.get(stack.size() - 1) instanceof GameAccountProfileView, 5000));
    }

    @Test
    public void ownProfileChangesAvatarAndName() throws Exception {
        chatWithVillain(false);
        tap(root, "AvaID:");
        tap(root, "hero");
        ExampleHost.type(root, "Paladin");
        // The profile string starts with the username, so the typed name must have reached the
        // server.
        assertTrue(await(() -> host.server.profile(hero()).startsWith("Paladin|"), 5000));
        ExampleHost.takePhoto(game);
        ((View) field(field(field(controller(game.avachat).mainView, "accountView"), "notLoggedInView"), "avatarView")).performClick();
        assertTrue(await(() -> ExampleHost.last(root.getWindow().getDecorView(), PhotoCell.class) != null, 5000));
        ExampleHost.last(root.getWindow().getDecorView(), PhotoCell.class).performClick();
        tap(root, "Send");
        // Sending the picked photo leads to a Done button; the avatar is checked only after Done
        // is tapped.
        assertTrue(await(() -> ExampleHost.find(root.getWindow().getDecorView(), "Done") != null, 5000));
        tap(root, "Done");
        assertTrue(await(() -> host.server.profile(hero()).contains(".jpg|"), 8000));
    }
}
