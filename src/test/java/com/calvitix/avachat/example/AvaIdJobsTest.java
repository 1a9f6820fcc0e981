/*
 * Drives the AvaID account flows of the chat through the example game: a guest who skipped the
 * login screen opens the chat, switches to its AvaID tab, and either signs up or logs in.
 * guestGame starts the game, backs out of the login screen and waits for the game's "ready" event
 * and an authenticated socket. avaIdTab needs that ready game, because it taps the chat button and
 * then the tab. The log-in cases first give the e-mail's user another user account on the server
 * through a Peer, so the SDK asks which avatar to keep, and choose answers that dialog.
 */
package com.calvitix.avachat.example;

import android.app.AlertDialog;

import com.calvitix.avachat.chatview.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static com.calvitix.avachat.example.ExampleHost.await;
import static com.calvitix.avachat.example.ExampleHost.shows;
import static com.calvitix.avachat.example.ExampleHost.tap;
import static com.calvitix.avachat.example.ExampleHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The account jobs that start on the chat's AvaID tab.
@RunWith(RobolectricTestRunner.class)
public class AvaIdJobsTest extends GameTest {
    private RootActivity avaIdTab(ExampleGameActivity game) throws Exception {
        // Taps the last ACAvaBtn in the game's window to open the chat, whose RootActivity is then
        // taken from what the game started.
        ExampleHost.touch(ExampleHost.last(game.getWindow().getDecorView(), com.calvitix.avachat.components.avbutton.ACAvaBtn.class));
        RootActivity root = ExampleHost.openStarted(game);
        tap(root, "AvaID:");
        return root;
    }

    /** A player who skips the login screen ("back to game"); the game then starts the chat as a guest. */
    private ExampleGameActivity guestGame(String userAccount, String gameAccount) throws Exception {
        ExampleGameActivity game = host.startGame(userAccount, gameAccount, "s1").get();
        RootActivity login = ExampleHost.openStarted(game);
        tap(login, "Back to game");
        ExampleHost.settle(login);
        // Both conditions are needed: the game records "ready", while the socket's auth state
        // shows the SDK finished its guest login; the wait is at most 10 seconds.
        assertTrue(await(() -> game.events.contains("ready") && controller(game.avachat).getSocketManager().isAuth(), 10000));
        return game;
    }

    @Test
    public void signUpFromAvaIdTab() throws Exception {
        ExampleGameActivity game = guestGame("ua-1", "hero");
        RootActivity root = avaIdTab(game);
        tap(root, "Create an AvaID");
        tap(root, "Email");
        // The sign-up form is filled one field after another: the e-mail, then the password and
        // its confirmation, both "secret".
        type(root, "tab@example.com");
        type(root, "secret");
        type(root, "secret");
        assertTrue(await(() -> shows(root, "tab"), 8000));
        assertEquals("tab", controller(game.avachat).getClient().user.username);
    }

    /** player@example.com owns the user account of "oldhero"; on this device a guest plays "hero" and logs in as them. */
    private ExampleGameActivity logInOnTabAsOwnerOfAnotherUserAccount() throws Exception {
        host.server.createUser("player@example.com", "secret");
        Peer.join(host.server, "oldhero", "player@example.com", "secret");
        ExampleGameActivity game = guestGame("ua-new", "hero");
        RootActivity root = avaIdTab(game);
        tap(root, "Already have an account? Log in");
        tap(root, "Email");
        type(root, "player@example.com");
        type(root, "secret");
        // The conflict dialog's title names oldhero; waiting for it makes sure the login has
        // answered before choose reads the dialog.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).contains("oldhero"), 8000));
        return game;
    }

    private void choose(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This device played oldhero before. Which avatar do you want?", shadowOf(dialog).getTitle().toString());
        // Clicks the item by its label; indexOf gives -1 for a label that is not listed.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
    }

    @Test
    public void logInWithAnotherUserAccountThenPlayCurrentAvatarIntegratesIt() throws Exception {
        ExampleGameActivity game = logInOnTabAsOwnerOfAnotherUserAccount();
        choose("Play the current avatar");
        // Keeping the current avatar moves the e-mail's user onto this device's user account
        // ua-new, as the server reports.
        assertTrue(await(() -> "ua-new".equals(host.server.userAccountOf("player@example.com")), 5000));
    }

    @Test
    public void logInWithAnotherUserAccountThenSyncSwitchesToIt() throws Exception {
        ExampleGameActivity game = logInOnTabAsOwnerOfAnotherUserAccount();
        choose("Sync oldhero");
        assertTrue(await(() -> game.events.contains("login ua-oldhero"), 8000));
        // Requires a "ready" after the login event, so the SDK came up again for ua-oldhero and
        // did not just keep the earlier guest state.
        assertTrue(await(() -> game.events.lastIndexOf("ready") > game.events.indexOf("login ua-oldhero"), 8000));
        assertEquals("ua-oldhero", controller(game.avachat).getClient().userAccount.identifier);
    }
}
