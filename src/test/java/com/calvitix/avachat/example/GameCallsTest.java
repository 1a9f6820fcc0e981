/*
 * Exercises the calls a game makes into the SDK, each test driving ExampleGameActivity against the
 * server set up by GameTest. Results are checked both on that server and in the SDK's client
 * state, which controller reaches. Renames, the push token and the game session lifecycle need an
 * authenticated socket first, from readyGame or an explicit wait. Local notifications go through
 * AlarmHelper and Robolectric's alarm and notification shadows. The Facebook invite and mention
 * tests drive the chat screen by visible texts, with Peer players on the server that record what
 * it pushes to them.
 */
package com.calvitix.avachat.example;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.widget.EditText;

import com.calvitix.avachat.chatview.GameAccountProfileView;
import com.calvitix.avachat.chatview.RootActivity;
import com.calvitix.avachat.components.avbutton.ACAvaBtn;
import com.calvitix.avachat.components.cell.AttachmentMessageCell;
import com.calvitix.avachat.components.cell.MiniAttachmentCell;
import com.calvitix.avachat.components.messageview.MessageInputView;
import com.calvitix.avachat.components.utils.ActiveActivityUtils;
import com.facebook.GraphRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import vn.melvonex.alarm.AlarmHelper;
import vn.melvonex.alarm.MyReceiver;

import static com.calvitix.avachat.example.ExampleHost.await;
import static com.calvitix.avachat.example.ExampleHost.fill;
import static com.calvitix.avachat.example.ExampleHost.shows;
import static com.calvitix.avachat.example.ExampleHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The calls a game makes into the SDK.
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest extends GameTest {
    @Test
    public void changeAvatarNameAndTitle() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        long hero = controller(game.avachat).getClient().gameAccount.id;
        AtomicReference<String> result = new AtomicReference<>();
        // An empty name is refused at once: the callback has already run with
        // err:missing_parameters when the call returns, so no wait is needed.
        game.avachat.changeAvatarName("", error -> result.set(error.getMessage()));
        assertEquals("err:missing_parameters", result.get());
        game.avachat.changeAvatarName("Knight", error -> result.set(error == null ? "renamed" : error.getMessage()));
        assertTrue(await(() -> "renamed".equals(result.get()), 5000));
        game.avachat.changeAscTitle("Lord", error -> result.set(error == null ? "titled" : error.getMessage()));
        assertTrue(await(() -> "titled".equals(result.get()), 5000));
        // Removing "null" keeps the expected string independent of which of the other profile
        // fields are unset.
        assertEquals("Knight|||Lord", host.server.profile(hero).replace("null", ""));
        // The server's answer is not enough: the client's own game account must also pick up the
        // new name and title.
        assertTrue(await(() -> "Knight".equals(controller(game.avachat).getClient().gameAccount.username)
                && "Lord".equals(controller(game.avachat).getClient().gameAccount.asc_title), 5000));
    }

    @Test
    public void pushTokenIsSentOnceAuthenticated() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        long hero = controller(game.avachat).getClient().gameAccount.id;
        game.avachat.setPushNotificationDeviceToken("device-token-1");
        // The server keeps the token under the hero's game account id.
        assertTrue(await(() -> "device-token-1".equals(host.server.gcmToken(hero)), 5000));
    }

    @Test
    public void backgroundEndsGameSessionAndClosesSocketForegroundReconnects() throws Exception {
        ActivityController<ExampleGameActivity> activity = host.startGame("ua-1", "hero", "s1");
        ExampleGameActivity game = activity.get();
        // Consumes the login screen's start intent so it is never launched; the SDK is then
        // started directly for ua-1.
        shadowOf(game).getNextStartedActivity();
        game.avachat.startAvachatWithoutLoginView("ua-1", "");
        assertTrue(await(() -> controller(game.avachat).getSocketManager().isAuth(), 10000));
        long hero = controller(game.avachat).getClient().gameAccount.id;
        activity.pause().stop();
        // Sending the game to the background must drop the socket's authentication.
        assertTrue(await(() -> !controller(game.avachat).getSocketManager().isAuth(), 10000));
        activity.restart().start().resume();
        // The return must reopen the hero's game session on the server and reauthenticate.
        assertTrue(await(() -> host.server.gameSessionOpen(hero) && controller(game.avachat).getSocketManager().isAuth(), 10000));
        activity.pause().stop();
        assertTrue(await(() -> !host.server.gameSessionOpen(hero) && !controller(game.avachat).getSocketManager().isAuth(), 10000));

        // back in the background before the server has answered the end of a session: the next return starts one
        Object sessions = controller(game.avachat).getSessionManager();
        // gameSession is a private field of the session manager, read by reflection; the earlier
        // background leaves it null.
        assertTrue(await(() -> field(sessions, "gameSession") == null, 5000));
        activity.restart().start().resume();
        // A return sets a new gameSession, and the game goes back to the background at once,
        // without waiting for the server.
        assertTrue(await(() -> field(sessions, "gameSession") != null, 10000));
        activity.pause().stop();
        ActiveActivityUtils lifecycle = controller(game.avachat).getActiveActivityUtils();
        // Runs the main looper in 10 ms steps, at most 1000 times (10 seconds), until the SDK's
        // lifecycle tracker marks the app as in the background.
        for (int i = 0; i < 1000 && !lifecycle.isInBackground; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        activity.restart().start().resume();
        // This return comes while the session is still ending, and it leaves the session ended: no
        // gameSession and none open on the server.
        assertTrue(await(() -> field(sessions, "gameSession") == null && !host.server.gameSessionOpen(hero), 10000));
        activity.pause().stop();
        // Waits until the background is recorded, before the return that must open a session
        // again.
        assertTrue(await(() -> lifecycle.isInBackground, 10000));
        activity.restart().start().resume();
        assertTrue(await(() -> host.server.gameSessionOpen(hero), 10000));
    }

    @Test
    public void localNotificationsAreScheduledShownAndCleared() throws Exception {
        ExampleGameActivity game = host.startGame("ua-1", "hero", "s1").get();
        AlarmHelper alarms = AlarmHelper.getIntance();
        // The helper is given the game activity before any alarm is set.
        alarms.setActivity(game);
        alarms.pushNotificationLocal("Your crops are ready", 60000, 0);
        // One alarm fires once after 60000 ms; the other fires after 1000 ms and repeats daily,
        // and the test expects the daily one as the next scheduled alarm.
        alarms.pushNotificationLocal("Daily reward", 1000, AlarmManager.INTERVAL_DAY);
        ShadowAlarmManager shadowAlarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, shadowAlarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, shadowAlarms.getNextScheduledAlarm().interval);

        // The saved intent of the first scheduled alarm's PendingIntent is what would be
        // broadcast; passing it to MyReceiver by hand shows the notification without waiting for
        // the alarm.
        Intent fired = shadowOf(shadowAlarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals(MyReceiver.class.getName(), fired.getComponent().getClassName());
        new MyReceiver().onReceive(game, fired);
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Your crops are ready", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        // Clearing must cancel every alarm and remove every notification shown.
        alarms.clearAllpushNotificationLocal();
        assertEquals(0, shadowAlarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());

        // the game's process restarts while an alarm is pending: a new one is added, not put in its place
        alarms.pushNotificationLocal("Your crops are ready", 60000, 0);
        Field instance = AlarmHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the private static field makes getIntance build a new helper; the test expects
        // the new alarm to join the pending one and clearing to cancel both.
        instance.set(null, null);
        AlarmHelper.getIntance().setActivity(game);
        AlarmHelper.getIntance().pushNotificationLocal("Daily reward", 1000, 0);
        assertEquals(2, shadowAlarms.getScheduledAlarms().size());
        AlarmHelper.getIntance().clearAllpushNotificationLocal();
        assertEquals(0, shadowAlarms.getScheduledAlarms().size());
    }

    /** The Facebook screen the SDK opened last answers OK, handing back what it was given. */
    private static void facebookAnswersOk(RootActivity root) {
        // getNextStartedActivityForResult also removes the request from the shadow's list, so each
        // call answers a different screen.
        Intent request = shadowOf(root).getNextStartedActivityForResult().intent;
        shadowOf(root).receiveResult(request, Activity.RESULT_OK, request);
    }

    @Test
    public void facebookInvitesAreRecordedAndGiftsClaimed() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        game.avachat.loadAvachatViewForFBInviteFeature();
        RootActivity root = ExampleHost.openStarted(game);
        // Join appears once the invite view has loaded; after it, the view shows 5 invites left
        // and no gift to claim.
        assertTrue(await(() -> ExampleHost.find(root.getWindow().getDecorView(), "Join") != null, 5000));
        tap(root, "Join");
        assertTrue(await(() -> shows(root, "5 invites left today"), 5000));
        tap(root, "Receive gift");
        assertTrue(await(() -> shows(root, "No gift to claim"), 5000));

        // Two invitable friend ids are set, so the send below is refused with the three-friend
        // minimum.
        GraphRequest.invitableFriends = new ArrayList<>(Arrays.asList("fb-1", "fb-2"));
        tap(root, "Send invites");
        facebookAnswersOk(root);
        assertTrue(await(() -> shows(root, "You need at least 3 friends to invite"), 5000));
        GraphRequest.invitableFriends.add("fb-3");
        tap(root, "Send invites");
        // With a third friend the SDK opens the Facebook screen again; waiting for it avoids
        // answering before the request exists.
        assertTrue(await(() -> shadowOf(root).peekNextStartedActivityForResult() != null, 5000));
        facebookAnswersOk(root);
        // A successful send shows a toast and spends one invite, 5 down to 4.
        assertTrue(await(() -> "Invites sent".equals(ShadowToast.getTextOfLatestToast()) && shows(root, "4 invites left today"), 5000));

        tap(root, "Receive gift");
        // The claimed gift reaches the game as a "gift 1" event.
        assertTrue(await(() -> "Gift received".equals(ShadowToast.getTextOfLatestToast()) && game.events.contains("gift 1"), 5000));
        // The list is static, so it is reset to keep it from carrying into later tests.
        GraphRequest.invitableFriends = new ArrayList<>();
    }

    @Test
    public void mentionsOfItemsAndPlayersAreSuggestedSentAndTappable() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        // The tip is expected on screen when the input holds just "@".
        game.avachat.setAttachmentTips("Type @ to mention");
        long hero = controller(game.avachat).getClient().gameAccount.id;
        Peer villain = Peer.join(host.server, "villain");
        // A second connection as hero adds villain as a friend, so that villain can be offered
        // when hero types @vil below.
        Peer.join(host.server, "hero").http("POST", "game_account/friend/add/", "game_account_id=" + villain.id);
        // Villain's message gives the chat a conversation to open.
        villain.sendTo(hero, "hi");
        ExampleHost.touch(ExampleHost.last(game.getWindow().getDecorView(), ACAvaBtn.class));
        RootActivity root = ExampleHost.openStarted(game);
        assertTrue(await(() -> shows(root, "hi"), 8000));
        tap(root, "Type a message");
        fill(root, "Type a message", "@");
        assertTrue(await(() -> shows(root, "Type @ to mention"), 5000));
        // "@S" makes the game's item Sword a suggestion; tapping it puts the item's name in the
        // input.
        fill(root, "Type a message", "@S");
        assertTrue(await(() -> shows(root, "Sword"), 5000));
        tap(root, "Sword");
        EditText input = (EditText) ExampleHost.find(root.getWindow().getDecorView(), "Type a message");
        // Appending keeps the Sword mention already in the field, giving "Sword and @vil".
        input.append("and @vil");
        // Suggestions are searched only inside the last MessageInputView, so that the villain row
        // of the conversation is not tapped instead.
        View suggestions = ExampleHost.last(root.getWindow().getDecorView(), MessageInputView.class);
        assertTrue(await(() -> ExampleHost.find(suggestions, "villain") != null, 5000));
        tap(suggestions, "villain");
        // Each chosen mention becomes its name followed by a space.
        assertEquals("Sword and villain ", input.getText().toString());
        tap(root, "Send");
        assertTrue(await(() -> villain.pushed("receive_message") != null, 5000));
        String decorateData = (String) ((Map<?, ?>) villain.pushed("receive_message").get("message")).get("decorate_data");
        // decorate_data is a JSON string; it must hold an item mention and an entry with villain's
        // id.
        assertTrue(decorateData, decorateData.contains("\"type\":\"item\"") && decorateData.contains("\"id\":\"" + villain.id + "\""));

        assertTrue(await(() -> ExampleHost.last(root.getWindow().getDecorView(), MiniAttachmentCell.class) != null, 5000));
        // attachmentCells is read by reflection from the last message cell; index 0 is expected to
        // be the Sword item and index 1 villain.
        List<View> mentions = field(ExampleHost.last(root.getWindow().getDecorView(), AttachmentMessageCell.class), "attachmentCells");
        mentions.get(0).performClick();
        assertTrue(game.events.contains("attachment item sword"));
        mentions.get(1).performClick();
        // Tapping the player mention must push a GameAccountProfileView onto the top of the chat's
        // view stack.
        List<?> stack = controller(game.avachat).mainView.viewStack;
        assertTrue(stack.get(stack.size() - 1) instanceof GameAccountProfileView);
    }
}
