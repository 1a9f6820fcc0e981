package com.calvitix.avachat.example;

import com.calvitix.avachat.chatview.RootActivity;
import com.calvitix.avachat.components.avbutton.ACAvaBtn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.calvitix.avachat.example.ExampleHost.await;
import static com.calvitix.avachat.example.ExampleHost.fill;
import static com.calvitix.avachat.example.ExampleHost.shows;
import static com.calvitix.avachat.example.ExampleHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends GameTest {
    private RootActivity openChat(ExampleGameActivity game) throws Exception {
        ExampleHost.touch(ExampleHost.last(game.getWindow().getDecorView(), ACAvaBtn.class));
        return ExampleHost.openStarted(game);
    }

    @Test
    public void floatingButtonOpensConversationListWithMessages() throws Exception {
        ExampleGameActivity game = readyGame("ua-1", "hero");
        Peer villain = Peer.join(host.server, "villain");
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
        assertEquals(3, host.server.messageCount(((Double) ((Map<?, ?>) first.get("conversation")).get("id")).longValue()));
    }
}
