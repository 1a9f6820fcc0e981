/*
 * Robolectric tests that start the SDK in a fresh host Activity with fixed keys, then check what
 * construction sets up. They check the typefaces stored in ACController's static fields and the
 * strings that Utils.localize returns, including after a locale switch. They also check the
 * database: a nested, JSON-like message map is parsed into a message plus its author and
 * conversation, and changing one field leaves the other fields as stored. The asynchronous
 * database calls are awaited with ExampleHost.await, which runs the main looper while it waits.
 */
package com.calvitix.avachat;

import android.app.Activity;

import com.calvitix.avachat.avachat.ACAvachat;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import static com.calvitix.avachat.example.ExampleHost.await;
import static com.calvitix.avachat.example.GameTest.controller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// The SDK starts inside a host Activity under Robolectric: resources, fonts, database.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Each call builds a new activity and a new SDK instance, so each test starts from its own
     * setup.
     */
    private ACAvachat start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new ACAvachat("api-key", "secret-key", activity);
    }

    @Test
    public void startLoadsTypefacesAndEnglishStrings() {
        start();
        // The typefaces are static fields, filled in as a side effect of starting the SDK.
        assertNotNull(ACController.typeface);
        assertNotNull(ACController.boldTypeface);
        assertNotNull(ACController.lightItalicTypeface);
        assertEquals("OK", Utils.localize("Ok"));
        // A key with no translation comes back unchanged.
        assertEquals("no:such_key", Utils.localize("no:such_key"));
    }

    @Test
    public void setLocaleSwitchesStrings() {
        ACAvachat avachat = start();
        // The locale affects the static lookup used by Utils.localize, so switching back to "en"
        // is needed to see English again.
        avachat.setLocale("vi");
        assertEquals("Hủy", Utils.localize("Cancel"));
        avachat.setLocale("en");
        assertEquals("Cancel", Utils.localize("Cancel"));
    }

    @Test
    public void databaseTurnsServerJsonIntoObjectsAndUpdatesOneField() throws Exception {
        // The database is reached through the controller of the SDK just started.
        GDDatabase database = controller(start()).getDatabase();
        // The nested maps mirror a server message: numbers are doubles as in parsed JSON, and
        // author and conversation are objects of their own, which the parse stores as well, as the
        // last checks show.
        HashMap<String, Object> author = new HashMap<>();
        author.put("id", 7.0);
        author.put("username", "hero");
        HashMap<String, Object> conversation = new HashMap<>();
        conversation.put("id", 3.0);
        conversation.put("name", "Guild chat");
        conversation.put("conversation_type", "group");
        HashMap<String, Object> message = new HashMap<>();
        message.put("id", 11.0);
        message.put("content", "hello");
        message.put("message_index", 1.0);
        message.put("created_at", "2016-05-04T03:02:01Z");
        message.put("author", author);
        message.put("conversation", conversation);

        final AtomicReference<GDDatabaseObject> saved = new AtomicReference<>();
        database.objectOfClass(ACMessage.class, message, new GDDatabase.CompletionWithObject() {
            @Override
            public void completion(GDDatabaseObject object) {
                saved.set(object);
            }
        });
        // The completion arrives asynchronously; await runs the main looper for up to 5 seconds
        // until it has fired.
        assertTrue(await(() -> saved.get() != null, 5000));
        ACMessage parsed = (ACMessage) saved.get();
        assertEquals("hello", parsed.content);
        // author_id is taken from the nested author's id 7.0 and stored as a Long.
        assertEquals(Long.valueOf(7), parsed.author_id);
        assertEquals("hero", parsed.author.username);
        assertEquals(Long.valueOf(3), parsed.conversation_id);
        // 2016-05-04T03:02:01Z is 124 days after 2016-01-01 (1451606400 s) plus 10921 s, which is
        // 1462330921 s, or 1462330921000 ms in UTC.
        assertEquals(1462330921000L, parsed.created_at.getTime());

        final AtomicReference<Boolean> updated = new AtomicReference<>();
        // Only content is changed; the reread below confirms that message_index and created_at
        // keep their stored values.
        database.updateObject(parsed, "content", "edited", new GDDatabase.Completion() {
            @Override
            public void completion() {
                updated.set(true);
            }
        });
        assertTrue(await(() -> updated.get() != null, 5000));
        // Looks the message up again by its id, 11, so the check sees the stored row rather than
        // the parsed object.
        ACMessage reread = (ACMessage) database.objectOfClass(ACMessage.class, 11L);
        assertEquals("edited", reread.content);
        assertEquals(Long.valueOf(1), reread.message_index);
        assertEquals(1462330921000L, reread.created_at.getTime());
        ACConversation storedConversation = (ACConversation) database.objectOfClass(ACConversation.class, 3L);
        assertEquals("Guild chat", storedConversation.name);
        assertEquals("hero", ((ACGameAccount) database.objectOfClass(ACGameAccount.class, 7L)).username);
    }
}
