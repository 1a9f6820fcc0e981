/*
 * Robolectric tests that start the SDK in a plain Activity and check its data and view rules
 * directly, without the login screens. Each test builds model objects by hand: accounts and
 * conversations with only a few fields set, server-like maps for the database, and views with
 * fixed frames. The tests then assert on the results of the SDK's own methods. Database and store
 * work finishes asynchronously, so those tests use ExampleHost.await, which runs the main looper
 * until a callback has fired.
 */
package com.calvitix.avachat;

import android.app.Activity;

import com.calvitix.avachat.avachat.ACAvachat;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.cell.GameAccountStatusCell;
import com.calvitix.avachat.components.cell.MessageCell;
import com.calvitix.avachat.components.subclasses.FakeRltView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.subclasses.StatusAdapter;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;
import com.calvitix.avachat.database.databaseobjects.ACServer;
import com.calvitix.avachat.flux.Store.ConversationStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.calvitix.avachat.example.ExampleHost.await;
import static com.calvitix.avachat.example.ExampleHost.run;
import static com.calvitix.avachat.example.GameTest.controller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The rules that the chat screens rest on, through the SDK's own classes.
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Field initializers run before the constructor body, so the activity exists when the SDK is
     * started; JUnit makes a new instance for each test, so no test shares an activity or a
     * controller with another.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ACController controller;

    public RulesTest() throws Exception {
        // The SDK is started in the activity, and the tests work through its controller.
        controller = controller(new ACAvachat("api-key", "secret-key", activity));
    }

    /**
     * Only id and username are set, and the username is built from the id: id 2 gives "player2",
     * the name expected later.
     */
    private ACGameAccount account(long id) {
        ACGameAccount account = new ACGameAccount(controller);
        account.id = id;
        account.username = "player" + id;
        return account;
    }

    /**
     * Only the type is set; ids, participants and messages stay at their defaults.
     */
    private ACConversation conversation(String type) {
        ACConversation conversation = new ACConversation(controller);
        conversation.conversation_type = type;
        return conversation;
    }

    @Test
    public void oneToOneConversationWithAParticipantNotLoadedYetShowsLoading() {
        // The client's own account is id 1, so in a one-to-one conversation the other participant
        // is the one that is not id 1.
        controller.getClient().gameAccount = account(1);
        ACConversation conversation = conversation("one_one");
        conversation.game_account2 = account(1);
        // The expected text is passed through localize, so the assertion holds in any locale.
        assertEquals(Utils.localize("txt:loading..."), conversation.displayName());
        assertNull(conversation.iconUrl());
        // The same rule is checked with the participants the other way round: the client in the
        // first slot and the other one missing.
        conversation.game_account1 = account(1);
        conversation.game_account2 = null;
        assertEquals(Utils.localize("txt:loading..."), conversation.displayName());
        assertNull(conversation.iconUrl());
        conversation.game_account2 = account(2);
        assertEquals("player2", conversation.displayName());
    }

    @Test
    public void conversationOrdersAnswerTheSameBothWays() {
        List<ACConversation[]> pairs = Arrays.asList(
                new ACConversation[]{conversation("admin"), conversation("admin")},
                new ACConversation[]{conversation("guild"), conversation("guild")},
                new ACConversation[]{conversation("one_one"), conversation("group")},
                new ACConversation[]{conversation("left"), conversation("left")});
        // Raw Comparators are used so that each ordering can be applied to any pair of
        // ACConversation objects.
        for (Comparator order : new Comparator[]{ACConversation.ascending(), ACConversation.descending()}) {
            for (ACConversation[] pair : pairs) {
                // Swapping the arguments must flip the sign: if compare(a, b) gives -1, compare(b,
                // a) must give 1, and equal pairs must give 0 both ways; the message names the
                // pair's types.
                assertEquals(pair[0].conversation_type + "/" + pair[1].conversation_type,
                        -Integer.signum(order.compare(pair[0], pair[1])), Integer.signum(order.compare(pair[1], pair[0])));
            }
        }
    }

    @Test
    public void cachedConversationListStartsWithTheLatestFifty() throws Exception {
        // Builds 51 messages, each in its own group conversation with ids 1 to 51 on server 1; the
        // message ids are 101 to 151, and numbers are doubles as in parsed JSON.
        List<AbstractMap<String, Object>> messages = new ArrayList<>();
        for (int i = 1; i <= 51; i++) {
            HashMap<String, Object> conversation = new HashMap<>();
            conversation.put("id", (double) i);
            conversation.put("server_id", 1.0);
            conversation.put("conversation_type", "group");
            HashMap<String, Object> message = new HashMap<>();
            message.put("id", (double) (100 + i));
            message.put("content", "hello " + i);
            message.put("message_index", 1.0);
            // Message i is created at second i, from 03:02:01 to 03:02:51, so conversation 51
            // holds the newest message and conversation 1 the oldest.
            message.put("created_at", String.format("2016-05-04T03:02:%02dZ", i));
            message.put("conversation", conversation);
            messages.add(message);
        }
        AtomicReference<List<GDDatabaseObject>> saved = new AtomicReference<>();
        controller.getDatabase().objectsOfClass(ACMessage.class, messages, new GDDatabase.CompletionWithObjects() {
            @Override
            public void completion(List<GDDatabaseObject> objects) {
                saved.set(objects);
            }
        });
        // Saving completes asynchronously; run(300) then keeps the main looper going a little
        // longer, so work queued after the callback also runs.
        assertTrue(await(() -> saved.get() != null, 5000));
        run(300);

        ConversationStore store = controller.getConversationStore();
        AtomicReference<List<?>> loaded = new AtomicReference<>();
        // Only payloads that carry data.conversation are kept; other change events are ignored.
        store.registerOnChangeEvent(new ConversationStore.PayloadBlock() {
            @Override
            public void block(AbstractMap<String, Object> payload) {
                Object conversations = ((AbstractMap<?, ?>) payload.get("data")).get("conversation");
                if (conversations != null) {
                    loaded.set((List<?>) conversations);
                }
            }
        });
        // The store is cleared before the load, so the list that arrives comes from the load that
        // follows.
        store.cleanupAllData();
        ACServer server = new ACServer(controller);
        // Id 1 matches the server_id of every saved conversation.
        server.id = 1L;
        store.conversationsForInitialLoad(server);
        assertTrue(await(() -> loaded.get() != null, 5000));
        List<Long> ids = new ArrayList<>();
        for (Object conversation : loaded.get()) {
            ids.add(((ACConversation) conversation).id);
        }
        // 51 conversations are stored but only 50 are loaded: the newest, 51, is in and the
        // oldest, 1, is left out.
        assertEquals(50, ids.size());
        assertTrue(ids.toString(), ids.contains(51L) && !ids.contains(1L));
    }

    @Test
    public void viewsAddedToANestedViewAfterItWasPlacedMoveBackWithIt() {
        // The first two numbers of each frame are the offsets that add up along the parents.
        FakeRltView outer = new FakeRltView(activity, new int[]{10, 10, 100, 100});
        FakeRltView inner = new FakeRltView(activity, new int[]{5, 5, 50, 50});
        outer.addView(inner);
        RltView child = new RltView(activity, new int[]{1, 1, 10, 10});
        inner.addView(child);
        // The child's x is its own offset plus those of its parents at the time it was added: 1 +
        // 5 + 10 = 16.
        assertEquals(16, child.getRltX());
        outer.removeView(inner);
        // Removing the inner view takes the outer offset back off: 16 - 10 = 6, on both axes.
        assertEquals(6, child.getRltX());
        assertEquals(6, child.getRltY());
    }

    @Test
    public void statusListGivesEveryCellClassAViewTypeInRange() {
        // Position 0 holds an account and position 1 a String; the cell classes are registered
        // after the adapter is built.
        StatusAdapter adapter = new StatusAdapter(activity, new int[]{0, 0, 100, 50}, new ArrayList<Object>(Arrays.asList(account(1), "a message")), null, controller);
        adapter.registerCellClass(GameAccountStatusCell.class, ACGameAccount.class);
        adapter.registerCellClass(MessageCell.class, String.class);
        assertEquals(0, adapter.getItemViewType(0));
        // The view type must be below getViewTypeCount, and the two classes must get different
        // types.
        assertTrue(adapter.getItemViewType(1) < adapter.getViewTypeCount());
        assertFalse(adapter.getItemViewType(0) == adapter.getItemViewType(1));
    }
}
