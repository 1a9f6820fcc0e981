package com.calvitix.avachat.example;

import android.app.Activity;
import android.app.AlertDialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvitix.avachat.avachat.ACAvachat;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.chatview.ChatView;
import com.calvitix.avachat.chatview.RootActivity;
import com.calvitix.avachat.components.cell.PhotoCell;
import com.calvitix.avachat.components.cell.PhotoMessageCell;
import com.calvitix.avachat.components.customviews.PhotoView;
import com.calvitix.avachat.components.messageview.MessageInputView;
import com.calvitix.avachat.components.messageview.MessagesView;
import com.calvitix.avachat.components.utils.IntentHelper;
import com.calvitix.avachat.database.databaseobjects.ACMessage;
import com.calvitix.avachat.components.avbutton.ACAvaBtn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.calvitix.avachat.example.ExampleHost.await;
import static com.calvitix.avachat.example.ExampleHost.fill;
import static com.calvitix.avachat.example.ExampleHost.shows;
import static com.calvitix.avachat.example.ExampleHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends GameTest {
    private RootActivity openChat(ExampleGameActivity game) throws Exception {
        ExampleHost.touch(ExampleHost.last(game.getWindow().getDecorView(), ACAvaBtn.class));
        // Touching the floating button opens the chat screen as a new activity.
        return ExampleHost.openStarted(game);
    }

    @Test
    public void floatingButtonOpensConversationListWithMessages() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        Peer villain = Peer.join(host.server, "villain");
        // Sent before the chat opens, so the list must load it from the server, not from a live
        // push.
        villain.sendTo(controller(game.avachat).getClient().gameAccount.id, "hello hero");
        RootActivity root = openChat(game);
        assertTrue(ExampleHost.texts(root.getWindow().getDecorView()).toString(),
                await(() -> shows(root, "villain") && shows(root, "hello hero"), 8000));
    }

    @Test
    public void sentMessageReachesTheOtherPlayerAndTheirReplyShows() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        Peer villain = Peer.join(host.server, "villain");
        Map<String, Object> first = villain.sendTo(controller(game.avachat).getClient().gameAccount.id, "hello hero");
        RootActivity root = openChat(game);
        assertTrue(await(() -> shows(root, "hello hero"), 8000));
        tap(root, "Type a message");
        fill(root, "Type a message", "hi villain");
        tap(root, "Send");
        assertTrue(await(() -> villain.pushed("receive_message") != null, 5000));
        assertEquals("hi villain", ((Map<?, ?>) villain.pushed("receive_message").get("message")).get("content"));
        assertTrue(await(() -> shows(root, "hi villain"), 5000));
        villain.sendTo(controller(game.avachat).getClient().gameAccount.id, "back at you");
        assertTrue(await(() -> shows(root, "back at you"), 5000));
        // The conversation holds exactly the three messages: the greeting, the reply and the
        // answer back.
        assertEquals(3, host.server.messageCount(((Double) ((Map<?, ?>) first.get("conversation")).get("id")).longValue()));
    }

    @Test
    public void chatIsNotReadyBeforeTheGameAccountLoads() throws Exception {
        ExampleGameActivity game = host.startGame("ua-1", "hero", "s1").get();
        // Takes the login screen started by startGame, so a later started activity would come only
        // from loadAvachatView.
        shadowOf(game).getNextStartedActivity();
        game.avachat.loadAvachatView();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asked before the game account loads, the chat shows an alert and opens nothing.
        assertEquals("Chat is not ready yet", shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void conversationListPagesThroughNext() throws Exception {
        long hero = Peer.join(host.server, "hero").id;
        // 22 conversations for "hero", made before the game starts so they are all there at the
        // first load.
        for (int i = 1; i <= 22; i++) {
            Peer.join(host.server, "player" + i).sendTo(hero, "hello from " + i);
        }
        ExampleGameActivity game = readyGame("ua-1", "hero");
        RootActivity root = openChat(game);
        ChatView chat = field(controller(game.avachat).mainView, "chatView");
        AbsListView list = field(chat, "conversationTableView");
        // The first page holds 20; scrolling to the bottom fetches the other 2.
        assertTrue(await(() -> list.getCount() == 20, 8000));
        ExampleHost.scroll(list, false);
        assertTrue(await(() -> list.getCount() == 22, 8000));
    }

    @Test
    public void conversationLoadsNewestMessagesThenOlderPagesAndMarksViewed() throws Exception {
        long hero = Peer.join(host.server, "hero").id;
        Peer villain = Peer.join(host.server, "villain");
        Map<String, Object> add = new HashMap<>();
        add.put("conversation_id", ((Map<?, ?>) villain.sendTo(Peer.join(host.server, "rogue").id, "hi").get("conversation")).get("id"));
        add.put("game_account_id", hero);
        // Adding hero turns the villain–rogue conversation into a group whose first line is the
        // add message.
        Object group = ((Map<?, ?>) villain.call("add_to_conversation", add).get("conversation")).get("id");
        List<String> all = new ArrayList<>();
        all.add("add_account|hero");
        // 59 lines after the add message, 60 entries in all.
        for (int i = 2; i <= 60; i++) {
            Map<String, Object> message = new HashMap<>();
            message.put("conversation_id", group);
            message.put("content", "line " + i);
            villain.call("send_message", message);
            all.add("line " + i);
        }
        // A group's list entry carries no accounts, so its newest message is cached without an author: the store
        // asks for the first page while its cache holds only that newest message, then merges the page into it.
        ExampleGameActivity game = readyGame("ua-1", "hero");
        RootActivity root = openChat(game);
        MessagesView messages = ExampleHost.last(root.getWindow().getDecorView(), MessagesView.class);
        // The first page is the newest 50: entries 10 to 59.
        List<String> newest = all.subList(10, 60);
        assertTrue(await(() -> contents(messages).size() == newest.size(), 8000));
        assertTrue(await(() -> host.server.lastViewed(hero), 5000));
        // Lets late updates land so the exact comparison does not race them.
        ExampleHost.run(500);
        assertEquals(newest, contents(messages));
        // Scrolling to the top fetches the older 10, completing all 60 in order.
        ExampleHost.scroll(messages, true);
        assertTrue(await(() -> contents(messages).size() >= all.size(), 8000));
        ExampleHost.run(500);
        assertEquals(all, contents(messages));
    }

    private static List<String> contents(MessagesView messages) {
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            contents.add(((ACMessage) messages.getAdapter().getItem(i)).content);
        }
        return contents;
    }

    @Test
    public void unreadBadgeCountsWhileChatIsClosedAndClearsOnOpen() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        ACAvaBtn badge = ExampleHost.last(game.getWindow().getDecorView(), ACAvaBtn.class);
        Peer villain = Peer.join(host.server, "villain");
        long hero = controller(game.avachat).getClient().gameAccount.id;
        villain.sendTo(hero, "one");
        villain.sendTo(hero, "two");
        // Two messages while the chat is closed show 2; opening clears to 0; a message after
        // closing counts from 0 again.
        assertTrue(await(() -> badge.number == 2, 5000));
        RootActivity root = openChat(game);
        assertTrue(await(() -> badge.number == 0, 5000));
        ExampleHost.back(root);
        villain.sendTo(hero, "three");
        assertTrue(await(() -> badge.number == 1, 5000));
    }

    @Test
    public void backToGameClosesChatAndEndsChatSession() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        long hero = controller(game.avachat).getClient().gameAccount.id;
        RootActivity root = openChat(game);
        assertTrue(await(() -> host.server.chatSessionOpen(hero), 5000));
        // Lets opening finish so that closing really ends an open session.
        ExampleHost.run(500);
        tap(root, "Back to game");
        ExampleHost.settle(root);
        assertTrue(root.isFinishing());
        // Going back to the game tells it the chat was deactivated, and the server session closes.
        assertTrue(game.events.contains("deactivate"));
        assertTrue(await(() -> !host.server.chatSessionOpen(hero), 5000));
    }

    @Test
    public void droppedSocketShowsReconnectingAndReauthenticates() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        RootActivity root = openChat(game);
        host.server.dropConnections();
        // A dropped socket shows the reconnecting notice, then authenticates again without user
        // action.
        assertTrue(await(() -> shows(root, "Reconnecting..."), 8000));
        assertTrue(await(() -> controller(game.avachat).getSocketManager().isAuth(), 10000));
    }

    private static void sendText(RootActivity root, String text) {
        fill(root, "Type a message", text);
        tap(root, "Send");
    }

    @Test
    public void plusPicksAPlayerAndTheFirstMessageCreatesTheConversation() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        Peer villain = Peer.join(host.server, "villain");
        RootActivity root = openChat(game);
        ChatView chat = field(controller(game.avachat).mainView, "chatView");
        ((View) field(chat, "addBtn")).performClick();
        // Typing part of a name is enough to find the player.
        ExampleHost.fillTop(root, "vil");
        assertTrue(await(() -> shows(root, "villain"), 5000));
        tap(root, "villain");
        // No conversation exists yet; the first message creates a one-to-one one.
        sendText(root, "first words");
        assertTrue(await(() -> villain.pushed("receive_message") != null, 5000));
        assertEquals("one_one", ((Map<?, ?>) villain.pushed("receive_message").get("conversation")).get("conversation_type"));
        assertTrue(await(() -> shows(root, "first words"), 5000));
    }

    @Test
    public void gameOpensChatInputToAPlayerByIdentifier() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        Peer villain = Peer.join(host.server, "villain");
        game.avachat.loadAvachatViewToMessageGameAccountIdentifier("villain");
        RootActivity root = ExampleHost.openStarted(game);
        assertTrue(await(() -> ExampleHost.find(root.getWindow().getDecorView(), "Type a message") != null, 5000));
        sendText(root, "from the game");
        assertTrue(await(() -> villain.pushed("receive_message") != null, 5000));
        assertEquals("from the game", ((Map<?, ?>) villain.pushed("receive_message").get("message")).get("content"));
    }

    @Test
    public void photoFromGalleryIsUploadedSentShownAndSavedBack() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        Peer villain = Peer.join(host.server, "villain");
        // Puts one photo in the gallery at index 0 before the chat opens.
        ExampleHost.takePhoto(game);
        villain.sendTo(controller(game.avachat).getClient().gameAccount.id, "show me");
        RootActivity root = openChat(game);
        assertTrue(await(() -> shows(root, "show me"), 8000));
        tap(root, "Type a message");
        MessageInputView input = ExampleHost.last(root.getWindow().getDecorView(), MessageInputView.class);
        ((View) field(input, "photoBtn")).performClick();
        assertTrue(await(() -> ExampleHost.last(root.getWindow().getDecorView(), PhotoCell.class) != null, 5000));
        ExampleHost.last(root.getWindow().getDecorView(), PhotoCell.class).performClick();
        tap(root, "Send");
        assertTrue(await(() -> villain.pushed("receive_message") != null, 8000));
        String url = (String) ((Map<?, ?>) villain.pushed("receive_message").get("message")).get("content");
        // Uploaded photos are served from the media path, not the chat path, and keep the .jpg
        // ending.
        assertTrue(url, url.startsWith(host.server.baseUrl().replace("/chat/", "/media/")) && url.endsWith(".jpg"));

        assertTrue(await(() -> ExampleHost.last(root.getWindow().getDecorView(), PhotoMessageCell.class) != null, 5000));
        List<ImageView> photos = field(ExampleHost.last(root.getWindow().getDecorView(), PhotoMessageCell.class), "photoCellList");
        photos.get(0).performClick();
        List<?> stack = controller(game.avachat).mainView.viewStack;
        PhotoView photoView = (PhotoView) stack.get(stack.size() - 1);
        ImageView image = field(photoView, "imageView");
        assertTrue(await(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64, 8000));
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        image.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving adds a second gallery entry at index 1 and writes its file.
        assertTrue(await(() -> ExampleGallery.photos.size() == 2 && ExampleGallery.photos.get(1).length() > 0, 8000));
        ExampleHost.run(500);
        // After a pause still two: the save inserted only once.
        assertEquals(2, ExampleGallery.photos.size());
        Bitmap saved = BitmapFactory.decodeFile(ExampleGallery.photos.get(1).getPath());
        assertEquals(64, saved.getWidth());
        assertEquals(48, saved.getHeight());
    }

    @Test
    public void linksToImagesShowAsPhotosOtherLinksAsText() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        Peer villain = Peer.join(host.server, "villain");
        String media = host.server.baseUrl().replace("/chat/", "/media/");
        // ".jpg" in the middle of the path is not an image link; only links ending in an image
        // type are.
        villain.sendTo(controller(game.avachat).getClient().gameAccount.id, media + "a.jpg/comments");
        RootActivity root = openChat(game);
        assertTrue(await(() -> shows(root, media + "a.jpg/comments"), 8000));
        // Gives a photo cell time to appear before asserting there is none.
        ExampleHost.run(300);
        assertNull(ExampleHost.last(root.getWindow().getDecorView(), PhotoMessageCell.class));
        villain.sendTo(controller(game.avachat).getClient().gameAccount.id, media + "b.png");
        assertTrue(await(() -> ExampleHost.last(root.getWindow().getDecorView(), PhotoMessageCell.class) != null, 5000));
    }

    @Test
    public void messageWhileChatIsHiddenInAGameWithoutFloatingButton() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Points the SDK at the test server, since this game is built here rather than by the
        // host.
        ACController.kBaseUrl = host.server.baseUrl();
        ACController.kBaseSocketUrl = host.server.socketUrl();
        ACAvachat avachat = new ACAvachat(ExampleGameActivity.API_KEY, ExampleGameActivity.SECRET_KEY, activity);
        // A host view with no floating button: unread messages are counted on the game account
        // only.
        avachat.setHostView(new RelativeLayout(activity));
        avachat.startAvachatWithUserAccount("ua-1", "hero", "s1", null);
        assertTrue(await(() -> controller(avachat).getSocketManager().isAuth(), 10000));
        Peer.join(host.server, "villain").sendTo(controller(avachat).getClient().gameAccount.id, "hello hero");
        assertTrue(await(() -> controller(avachat).getClient().gameAccount.unreadCount() == 1, 5000));
        avachat.loadAvachatView();
        RootActivity root = ExampleHost.openStarted(activity);
        // Opening the chat shows the message and brings the unread count back to 0.
        assertTrue(await(() -> shows(root, "hello hero") && controller(avachat).getClient().gameAccount.unreadCount() == 0, 8000));
        controller(avachat).getClient().logoutUser();
    }

    @Test
    public void floatingButtonOpensChatOnATapAfterADrag() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        ACAvaBtn button = ExampleHost.last(game.getWindow().getDecorView(), ACAvaBtn.class);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A 4-pixel move between down and up still counts as a tap and opens the chat.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertNotNull(ExampleHost.openStarted(game));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Makes real time match the 200 ms between event times, so a held press also opens the
        // chat.
        Thread.sleep(200);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNotNull(ExampleHost.openStarted(game));
    }

    @Test
    public void chatScreenStartedWithoutTheSdkClosesItself() {
        Intent intent = new Intent().putExtra("activityType", "chat");
        // No controller is handed over, so the screen finishes itself during create.
        IntentHelper.setObject("controller", null);
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, intent).create();
        assertTrue(root.get().isFinishing());
        root.destroy();
    }
}
