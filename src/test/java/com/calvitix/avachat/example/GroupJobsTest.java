/*
 * Covers the group and guild jobs of the chat: adding and removing members, renaming, changing the
 * group photo, leaving, syncing a guild from the game, and sending a failed message again. Most
 * tests start with chatWithVillain, which opens a conversation with villain that may grow into a
 * group with rogue. They then act through menu and pick, and check what the server pushed to the
 * Peer players. The guild test instead calls the game-side API and waits on its callback.
 */
package com.calvitix.avachat.example;

import android.app.AlertDialog;
import android.view.View;

import com.calvitix.avachat.chatview.ChatView;
import com.calvitix.avachat.chatview.RootActivity;
import com.calvitix.avachat.components.avbutton.ACAvaBtn;
import com.calvitix.avachat.components.cell.GameAccountGridChatCell;
import com.calvitix.avachat.components.cell.PhotoCell;
import com.calvitix.avachat.components.subclasses.GDError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.calvitix.avachat.example.ExampleHost.await;
import static com.calvitix.avachat.example.ExampleHost.shows;
import static com.calvitix.avachat.example.ExampleHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends GameTest {
    @Test
    public void addPlayerToOneToOneOpensTheNewGroup() throws Exception {
        chatWithVillain(false);
        menu(game, "Add people");
        // Searching for "rog" is enough for rogue to be listed.
        ExampleHost.fillTop(root, "rog");
        assertTrue(await(() -> shows(root, "rogue"), 5000));
        tap(root, "rogue");
        assertTrue(await(() -> rogue.pushed("new_participant") != null, 5000));
        // Adding a third person to a one-to-one conversation hands rogue a conversation of type
        // group.
        assertEquals("group", ((Map<?, ?>) rogue.pushed("new_participant").get("conversation")).get("conversation_type"));
        assertTrue(await(() -> villain.pushed("new_participant") != null, 5000));
    }

    @Test
    public void peopleListRemovesAMember() throws Exception {
        chatWithVillain(true);
        menu(game, "People");
        assertTrue(await(() -> shows(root, "rogue"), 5000));
        View cell = ExampleHost.find(root.getWindow().getDecorView(), "rogue");
        // The text found lies inside the cell; climbing the parents reaches the
        // GameAccountGridChatCell that owns the more button.
        while (!(cell instanceof GameAccountGridChatCell)) {
            cell = (View) cell.getParent();
        }
        ((View) field(cell, "moreBtn")).performClick();
        pick("Remove from conversation");
        assertTrue(await(() -> rogue.pushed("remove_participant") != null, 5000));
    }

    @Test
    public void renameGroupReachesEveryMember() throws Exception {
        chatWithVillain(true);
        menu(game, "Change name");
        // The new name is typed into the change-name dialog and confirmed.
        answerDialog("Raiders");
        assertTrue(await(() -> villain.pushed("update_conversation") != null, 5000));
        assertEquals("Raiders", ((Map<?, ?>) villain.pushed("update_conversation").get("conversation")).get("name"));
        assertTrue(await(() -> shows(root, "Raiders"), 5000));
    }

    @Test
    public void changeGroupAvatarUploadsTheCroppedPhoto() throws Exception {
        chatWithVillain(true);
        // A photo is taken first, so the picker has a PhotoCell to offer.
        ExampleHost.takePhoto(game);
        menu(game, "Change group avatar");
        assertTrue(await(() -> ExampleHost.last(root.getWindow().getDecorView(), PhotoCell.class) != null, 5000));
        ExampleHost.last(root.getWindow().getDecorView(), PhotoCell.class).performClick();
        tap(root, "Send");
        assertTrue(await(() -> ExampleHost.find(root.getWindow().getDecorView(), "Done") != null, 5000));
        tap(root, "Done");
        // After Done, villain must be pushed the group with an avatar path ending in .jpg.
        assertTrue(await(() -> villain.pushed("update_conversation") != null, 8000));
        String avatar = (String) ((Map<?, ?>) villain.pushed("update_conversation").get("conversation")).get("avatar");
        assertTrue(avatar, avatar.endsWith(".jpg"));
    }

    @Test
    public void leaveGroup() throws Exception {
        chatWithVillain(true);
        menu(game, "Leave group");
        assertTrue(await(() -> villain.pushed("remove_participant") != null, 5000));
        // Gson parses JSON numbers as Double, so the pushed id is turned into a long before it is
        // compared with the hero's id.
        assertEquals(controller(game.avachat).getClient().gameAccount.id,
                Long.valueOf(((Double) ((Map<?, ?>) villain.pushed("remove_participant").get("game_account")).get("id")).longValue()));
    }

    @Test
    public void gameSyncsAndLeavesGuild() throws Exception {
        game = readyGame("ua-1", "hero");
        villain = Peer.join(host.server, "villain");
        AtomicReference<String> result = new AtomicReference<>();
        // Villain is passed in the first list and is later pushed the guild with the rank admin.
        game.avachat.syncGuild("Dragons", "guild-7", "hero", Arrays.asList("villain"), Arrays.asList("hero", "villain", "archer"),
                error -> result.set(error == null ? "synced" : error.getMessage()));
        assertTrue(await(() -> "synced".equals(result.get()), 5000));
        assertTrue(await(() -> villain.pushed("update_conversation") != null, 5000));
        Map<?, ?> guild = (Map<?, ?>) villain.pushed("update_conversation").get("conversation");
        assertEquals("guild", guild.get("conversation_type"));
        assertEquals("admin", guild.get("rank"));
        ExampleHost.touch(ExampleHost.last(game.getWindow().getDecorView(), ACAvaBtn.class));
        root = ExampleHost.openStarted(game);
        assertTrue(await(() -> shows(root, "Dragons"), 8000));

        // Removing villain from the guild must succeed and push villain's removal.
        game.avachat.leaveGuild("guild-7", "villain", error -> result.set(error == null ? "left" : error.getMessage()));
        assertTrue(await(() -> "left".equals(result.get()), 5000));
        assertTrue(await(() -> villain.pushed("remove_participant") != null, 5000));
        // An empty member name is refused with err:missing_parameters.
        game.avachat.leaveGuild("guild-7", "", error -> result.set(error == null ? "left" : error.getMessage()));
        assertTrue(await(() -> "err:missing_parameters".equals(result.get()), 5000));
    }

    @Test
    public void messageThatFailedIsResentOnTap() throws Exception {
        chatWithVillain(true);
        tap(root, "Type a message");
        Map<String, Object> member = new HashMap<>();
        // The group's id comes from the push rogue got when it was added.
        member.put("conversation_id", ((Map<?, ?>) rogue.pushed("new_participant").get("conversation")).get("id"));
        member.put("game_account_id", controller(game.avachat).getClient().gameAccount.id);
        // Villain removes hero from the group while hero's input is open, so the message below
        // does not reach rogue, whose last message is the removal notice.
        villain.call("remove_from_conversation", member);
        ExampleHost.fill(root, "Type a message", "are you there");
        tap(root, "Send");
        ExampleHost.run(1000);
        assertEquals("remove_account|hero", ((Map<?, ?>) rogue.pushed("receive_message").get("message")).get("content"));
        // Once hero is back in the group, tapping the message that failed sends it again and rogue
        // receives it.
        villain.call("add_to_conversation", member);
        tap(root, "are you there");
        assertTrue(await(() -> rogue.pushed("receive_message") != null
                && "are you there".equals(((Map<?, ?>) rogue.pushed("receive_message").get("message")).get("content")), 5000));
    }
}
