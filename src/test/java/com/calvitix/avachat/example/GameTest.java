/*
 * Base for the example game's tests: each test gets a new ExampleHost with its server, plus
 * helpers that reach into the SDK by reflection. startServer resets process-wide state before a
 * test; stopServer logs every started game out, lets the main loop run, then stops the server.
 * readyGame, chatWithVillain, menu, pick and answerDialog build on one another to bring a test to
 * a ready game, an open conversation and a chosen dialog item. chatWithVillain fills the shared
 * game, root, villain and rogue fields that subclasses read.
 */
package com.calvitix.avachat.example;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.calvitix.avachat.chatview.ChatView;
import com.calvitix.avachat.chatview.RootActivity;
import com.calvitix.avachat.components.avbutton.ACAvaBtn;

import com.calvitix.avachat.avachat.ACAvachat;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.flux.Dispatcher.Dispatcher;
import com.calvitix.avachat.network.ACClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.calvitix.avachat.example.ExampleHost.await;
import static com.calvitix.avachat.example.ExampleHost.shows;
import static com.calvitix.avachat.example.ExampleHost.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Each job test runs the example game against a fresh replacement server.
public abstract class GameTest {
    protected ExampleHost host;

    // Each test is a fresh run of the game: the SDK's process-wide state from earlier tests is dropped.
    @Before
    public void startServer() throws Exception {
        host = new ExampleHost();
        // A static flag and Dispatcher's static callbacks map outlive a test in the same process;
        // without the reset they would still hold the state of earlier tests' SDK instances.
        ACClient.alreadyShowingLogout = false;
        Field callbacks = Dispatcher.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((Map<?, ?>) callbacks.get(null)).clear();
    }

    @After
    public void stopServer() throws Exception {
        // Logs out each game the host started, then gives the logouts 300 ms before the server
        // goes away.
        for (ExampleGameActivity game : host.games) {
            controller(game.avachat).getClient().logoutUser();
        }
        ExampleHost.run(300);
        host.server.stop();
    }

    /**
     * ACAvachat keeps its controller private; reading it by reflection gives the tests the socket,
     * client, session and view state.
     */
    public static ACController controller(ACAvachat avachat) throws Exception {
        Field field = ACAvachat.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (ACController) field.get(avachat);
    }

    /** Starts the game for a player who skips the login screen, and waits until the SDK is ready. */
    protected ExampleGameActivity readyGame(String userAccount, String gameAccount) throws Exception {
        ExampleGameActivity game = host.startGame(userAccount, gameAccount, "s1").get();
        // Consumes the login screen's start intent, so the SDK is then started without its login
        // view.
        shadowOf(game).getNextStartedActivity();
        game.avachat.startAvachatWithoutLoginView(userAccount, "");
        assertTrue(ExampleHost.await(() -> game.events.contains("ready")
                && controller(game.avachat).getSocketManager().isAuth(), 10000));
        return game;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    protected ExampleGameActivity game;
    protected RootActivity root;
    protected Peer villain;
    protected Peer rogue;

    /** hero (the example game) and villain talk one to one; villain then makes it a group with rogue unless told not to. */
    protected void chatWithVillain(boolean group) throws Exception {
        game = readyGame("ua-1", "hero");
        villain = Peer.join(host.server, "villain");
        rogue = Peer.join(host.server, "rogue");
        // The conversation created by villain's first message is the one rogue is added to when
        // group is true.
        Map<String, Object> sent = villain.sendTo(controller(game.avachat).getClient().gameAccount.id, "hello");
        if (group) {
            Map<String, Object> add = new HashMap<>();
            add.put("conversation_id", ((Map<?, ?>) sent.get("conversation")).get("id"));
            add.put("game_account_id", rogue.id);
            villain.call("add_to_conversation", add);
        }
        ExampleHost.touch(ExampleHost.last(game.getWindow().getDecorView(), ACAvaBtn.class));
        root = ExampleHost.openStarted(game);
        // A group's title lists its members as "villain, hero, rogue"; a one-to-one conversation
        // shows just villain.
        assertTrue(await(() -> shows(root, group ? "villain, hero, rogue" : "villain"), 8000));
        if (group) {
            // Opens the group conversation and lets the screen settle for 300 ms.
            tap(root, "villain, hero, rogue");
            ExampleHost.run(300);
        }
    }

    /** The conversation's settings button, then an item of its menu. */
    protected void menu(ExampleGameActivity game, String item) throws Exception {
        // chatView and its actionBtn are private, so the settings button is reached and clicked by
        // reflection.
        ChatView chat = field(controller(game.avachat).mainView, "chatView");
        ((View) field(chat, "actionBtn")).performClick();
        pick(item);
    }

    /** Picks an item of the menu dialog shown last. */
    protected static void pick(String item) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the item by its label; a label not in the menu gives index -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        ExampleHost.run(100);
    }

    protected static void answerDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types the answer into the last EditText of the newest dialog, then confirms with the
        // positive button.
        EditText input = ExampleHost.last(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
