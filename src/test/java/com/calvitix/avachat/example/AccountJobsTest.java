/*
 * Robolectric tests of the SDK's account flows, driven through the example game and the stub chat
 * server that ExampleHost starts. A test starts the game, launches the RootActivity the game
 * started, waits for the game's name to show, then taps and types as a user would. The results are
 * read from the events the game records, from the activity state, from the server's records and
 * from saved files. Helpers inherited from GameTest supply the host, ready games, dialog answers
 * and the controller of each game.
 */
package com.calvitix.avachat.example;

import android.app.AlertDialog;

import com.calvitix.avachat.chatview.RootActivity;
import com.calvitix.avachat.components.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.calvitix.avachat.example.ExampleHost.await;
import static com.calvitix.avachat.example.ExampleHost.shows;
import static com.calvitix.avachat.example.ExampleHost.tap;
import static com.calvitix.avachat.example.ExampleHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends GameTest {
    /**
     * The login screen counts as ready once it shows the game name that ExampleHost gives the
     * server.
     */
    private RootActivity loginScreen(ExampleGameActivity game) throws Exception {
        RootActivity root = ExampleHost.openStarted(game);
        assertTrue(await(() -> shows(root, "Example Game"), 5000));
        return root;
    }

    @Test
    public void registerChecksEmailSavesAccountAndHandsOnToTheGame() throws Exception {
        ExampleGameActivity game = host.startGame("ua-1", "hero", "s1").get();
        RootActivity root = loginScreen(game);
        tap(root, "Email");
        // The email is set without pressing done, so the check that runs while typing has to show
        // "Looking good" before anything is submitted.
        ExampleHost.last(root.getWindow().getDecorView(), com.calvitix.avachat.components.InputView.TextFieldInputView.class).textView.setText("new@example.com");
        assertTrue(await(() -> shows(root, "Looking good"), 5000));
        // Each type call fills the field opened last and presses done: email, password, then the
        // same password again.
        type(root, "new@example.com");
        type(root, "secret");
        type(root, "secret");
        // The game records its delegate calls as events; a registration done through the screen
        // gives "login null" and then "ready".
        assertTrue(await(() -> game.events.contains("ready"), 10000));
        assertTrue(game.events.contains("login null"));
        assertTrue(root.isFinishing());
        // The saved login is a file whose name starts with the API key.
        assertTrue(Utils.isFileExist(game, ExampleGameActivity.API_KEY + "_data069.bin"));
    }

    @Test
    public void registerWithTakenEmailOrEmptyFieldShowsError() throws Exception {
        // The account is created on the server first, so registering with this email is refused.
        host.server.createUser("taken@example.com", "secret");
        ExampleGameActivity game = host.startGame("ua-1", "hero", "s1").get();
        RootActivity root = loginScreen(game);
        // Signing up with empty fields gives the missing-information error before any field is
        // filled.
        tap(root, "SIGN UP");
        assertTrue(await(() -> shows(root, "Missing information"), 2000));
        tap(root, "Email");
        type(root, "taken@example.com");
        type(root, "secret");
        type(root, "secret");
        assertTrue(await(() -> shows(root, "This e-mail is already used"), 5000));
        // A failed registration leaves the game without a single delegate event.
        assertTrue(game.events.isEmpty());
    }

    /**
     * Opens the login form, taps the Email field and types the email, then the password.
     */
    private void logIn(RootActivity root, String email, String password) {
        tap(root, "LOG IN");
        tap(root, "Email");
        type(root, email);
        type(root, password);
    }

    @Test
    public void logInRefusesWrongPasswordThenLogsIn() throws Exception {
        host.server.createUser("player@example.com", "secret");
        ExampleGameActivity game = host.startGame("ua-1", "hero", "s1").get();
        RootActivity root = loginScreen(game);
        logIn(root, "player@example.com", "wrong");
        assertTrue(await(() -> shows(root, "Wrong password"), 5000));
        // After the wrong password, tapping Password reopens that field for a new entry.
        tap(root, "Password");
        type(root, "secret");
        assertTrue(await(() -> game.events.contains("ready"), 10000));
        assertTrue(root.isFinishing());
    }

    @Test
    public void savedLoginSkipsLoginScreenUntilTokenIsRefused() throws Exception {
        host.server.createUser("player@example.com", "secret");
        ExampleGameActivity first = host.startGame("ua-1", "hero", "s1").get();
        logIn(loginScreen(first), "player@example.com", "secret");
        assertTrue(await(() -> first.events.contains("ready"), 10000));

        // The second start with the same user account skips the login screen: the first event is
        // "login ua-1", and no activity is started.
        ExampleGameActivity again = host.startGame("ua-1", "hero", "s1").get();
        assertTrue(await(() -> again.events.contains("ready"), 10000));
        assertEquals("login ua-1", again.events.get(0));
        assertNull(shadowOf(again).getNextStartedActivity());

        // A new host starts a new server, which doesn't know the token saved earlier, so the saved
        // login is refused.
        stopServer();
        host = new ExampleHost();
        ExampleGameActivity refused = host.startGame("ua-1", "hero", "s1").get();
        // peek leaves the started intent in place, whereas getNextStartedActivity takes it.
        assertTrue(await(() -> shadowOf(refused).peekNextStartedActivity() != null, 5000));
        assertTrue(refused.events.isEmpty());
    }

    @Test
    public void forgotPasswordSendsResetRequest() throws Exception {
        host.server.createUser("player@example.com", "secret");
        ExampleGameActivity game = host.startGame("ua-1", "hero", "s1").get();
        RootActivity root = loginScreen(game);
        tap(root, "LOG IN");
        tap(root, "Forgot password?");
        // The empty answer is tried first; because only one reset reaches the server, an empty
        // email sends no request.
        answerDialog("");
        tap(root, "Forgot password?");
        answerDialog("player@example.com");
        assertTrue(await(() -> "We sent you an e-mail to reset your password".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(1, host.server.passwordResets.size());
    }

    @Test
    public void gameAccountLoadsAndSocketAuthenticates() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        // The game account, server identifier and game name come from the start arguments and the
        // server's name.
        assertEquals("hero", controller(game.avachat).getClient().gameAccount.username);
        assertEquals("s1", controller(game.avachat).getClient().server.identifier);
        assertEquals("Example Game", controller(game.avachat).getClient().game.name);
    }

    @Test
    public void loginButtonOpensLoginScreen() throws Exception {
        ExampleGameActivity game = host.startGame("ua-1", "hero", "s1").get();
        // Takes the login screen that startGame launched, so the next started activity can only
        // come from the button.
        shadowOf(game).getNextStartedActivity();
        game.avachat.showAvaLoginBtn();
        tap(game, "Login");
        assertTrue(await(() -> shadowOf(game).peekNextStartedActivity() != null, 5000));
        assertEquals("loginRegister", shadowOf(game).getNextStartedActivity().getStringExtra("activityType"));
        game.avachat.hideAvaLoginBtn();
        assertFalse(shows(game, "Login"));
    }

    @Test
    public void serverSessionTimeoutSignsOut() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        // The server ends that account's sessions; the SDK must report session_timeout and drop
        // its token.
        host.server.expireSessions(controller(game.avachat).getClient().gameAccount.id);
        assertTrue(game.events.toString(), await(() -> game.events.contains("signed out err:session_timeout"), 5000));
        assertNull(controller(game.avachat).getClient().getToken());
    }

    @Test
    public void tokenRefusedWhenSocketReconnectsSignsOut() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        // Connections are dropped first, and sessions expire only once the socket is no longer
        // authenticated, so the refusal comes while the socket reconnects.
        host.server.dropConnections();
        assertTrue(await(() -> !controller(game.avachat).getSocketManager().isAuth(), 5000));
        host.server.expireSessions(controller(game.avachat).getClient().gameAccount.id);
        assertTrue(await(() -> game.events.contains("signed out err:session_timeout"), 10000));
    }

    @Test
    public void startWithoutLoginViewCallsDelegateAtOnce() throws Exception {
        ExampleGameActivity game = host.startGame("ua-1", "hero", "s1").get();
        // The delegate is called before this call returns, so the first event is checked at once
        // without awaiting.
        game.avachat.startAvachatWithoutLoginView("ua-7", "Knight");
        assertEquals("login ua-7", game.events.get(0));
        assertTrue(controller(game.avachat).willHideLoginRegisterView);
    }

    @Test
    public void gameAccountErrorOffersRetry() throws Exception {
        ExampleGameActivity game = host.startGame("ua-1", "hero", "s1").get();
        shadowOf(game).getNextStartedActivity();
        // With the server stopped, the game-account request fails, and the SDK must offer a Retry
        // dialog.
        host.server.stop();
        game.avachat.startAvachatWithoutLoginView("ua-1", "");
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Retry".equals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()), 8000));
        assertFalse(game.events.contains("ready"));
        // The stopped host is replaced with one that has a running server.
        host = new ExampleHost();
    }
}
