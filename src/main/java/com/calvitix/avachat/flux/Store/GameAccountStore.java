/*
 * Caches game account rows by id and tells local subscribers when they change. Dispatcher payloads
 * drive it. An "update_objects" payload for ACGameAccount merges its list into the cache and then
 * notifies subscribers. A "gameAccountForInitialLoad" payload serves the cached account or first
 * queries the database, and in both cases asks the client for the profile. Subscriber registration
 * and notification run on the store's own dispatch queue, but cache reads and writes are not
 * routed through it.
 */
package com.calvitix.avachat.flux.Store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.database.GDSqliteDatabase;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.flux.Dispatcher.Dispatcher;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Game Account Store is responsible for managing data for ac_game_account table
 */

public class GameAccountStore extends Store {

    /**
     * Subscriber callback whose payload's "data" map holds either "game_account" with a list of
     * cached accounts or "type" set to "clean_up".
     */
    public interface PayloadBlock {
         void block(AbstractMap<String, Object> payload);
    }

    /**
     * Tokens are this prefix plus the counter below, so the first registration gets ID_1 and the
     * next ID_2.
     */
    private static final String prefix = "ID_";
    /** Current list of data that is cached in GameAccountStore */
    private AbstractMap<Long, ACGameAccount> cachedData;
    /** Current list of data that has been registered in GameAccountStore */
    private AbstractMap<String, PayloadBlock> registeredCallback;
    /**
     * Static, so the counter is shared by every store instance in the process.
     */
    private static int lastID = 1;
    /** Dispatch queue that is associated with this store. Thread safety is performed on this queue */
    private DispatchQueue dispatchQueue;
    /** Dispatch token of this store used when a store unregisters from Dispatcher */
    private String dispatchToken;

    public GameAccountStore(ACController controller) {
        super(controller);
        this.cachedData = new HashMap<>();
        this.registeredCallback = new HashMap<>();
        this.dispatchQueue = new DispatchQueue("dispatcher_queue_game_account_store");

        Dispatcher.AbsmapBlock block = new Dispatcher.AbsmapBlock() {
            @Override
            public void block(AbstractMap<String, Object> payload) {
                String type = (String) payload.get("type");
                if (type.equals("update_objects")) {
                    String classString = (String) payload.get("class");
                    if (classString.equals(ACGameAccount.class.getSimpleName())) {
                        // Each element must be an ACGameAccount, since merging and emitting cast
                        // every element.
                        List<GDDatabaseObject> accounts = (List<GDDatabaseObject>) payload.get("data");
                        // Merging comes first because emitting reads each account back from the
                        // cache by id, so unmerged ids would be sent as null.
                        mergeNewGameAccounts(accounts);
                        emitUpdateEventsForGameAccounts(accounts);
                    }
                } else if (type.equals("gameAccountForInitialLoad")) {
                    Long gameAccountId = (Long) payload.get("game_account_id");
                    handleGameAccountForInitialLoad(gameAccountId);
                }

            }
        };
        // Kept so that close() can unregister this block from the Dispatcher.
        this.dispatchToken = Dispatcher.registerCallback(block);
    }

    /**
     * Loading is posted through the Dispatcher instead of run here, so it happens in the store's
     * Dispatcher callback like other events.
     */
    public void gameAccountForInitialLoad(Long gameAccountId) {
        AbstractMap<String, Object> payload = new HashMap<>();
        payload.put("type", "gameAccountForInitialLoad");
        payload.put("game_account_id", gameAccountId);

        Dispatcher.dispatch(payload);
    }

    /**
     * Replaces the map rather than the callbacks, so subscribers stay registered and receive the
     * clean_up notice.
     */
    public void cleanupAllData() {
        this.cachedData = new HashMap<>();
        emitCleanupEvents();
    }

    public String registerOnChangeEvent(final PayloadBlock block) {
        // One-element array because the anonymous executor can only capture effectively final
        // locals, so it writes the new token here.
        final String[] strId = new String[1];
        Dispatch.dispatchSync(dispatchQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                strId[0] = String.format("%s%d", prefix, lastID++);
                registeredCallback.put(strId[0], block);
            }
        });

        return strId[0];
    }

    public void unregisterOnChangeEvent(final String token) {
        Dispatch.dispatchSync(dispatchQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                // Removing an unknown or already removed token leaves the map unchanged.
                registeredCallback.remove(token);
            }
        });
    }

    private void close() {
        Dispatcher.unregisterCallback(this.dispatchToken);
    }

    private void handleGameAccountForInitialLoad(final Long gameAccountId) {

        ACGameAccount cachedGameAccount = this.cachedData.get(gameAccountId);

        // A cache hit is re-emitted as a one-element list without touching the database.
        if (cachedGameAccount != null) {
            List<GDDatabaseObject> list = new ArrayList<>();
            list.add(cachedGameAccount);
            emitUpdateEventsForGameAccounts(list);
        } else {

            // On a miss, the first block runs the query and the second merges and emits whatever
            // rows come back. No matching row means an empty list, which changes nothing in the
            // cache and still notifies subscribers with an empty list.
            getController().getDatabase().query(ACGameAccount.class, new GDDatabase.DBBlockReturnArray() {
                @Override
                public List block(SQLiteDatabase db) {
                    // The table name is the class's simple name, and the id goes in as a bound
                    // argument.
                    String query = String.format("SELECT * FROM %s WHERE id = ?", ACGameAccount.class.getSimpleName());

                    Cursor cursor = db.rawQuery(query, new String[] {gameAccountId.toString()});
                    List results = GDSqliteDatabase.arrayDataFromCursor(cursor, ACGameAccount.class);
                    return results;
                }

            }, new GDDatabase.ListBlock() {
                @Override
                public void block(List<GDDatabaseObject> objects) {
                    mergeNewGameAccounts(objects);
                    emitUpdateEventsForGameAccounts(objects);
                }
            });
        }

        // Runs on both the hit and the miss path.
        getController().getClient().opForGameAccountProfile(gameAccountId, null);
    }

    private void mergeNewGameAccounts(List<GDDatabaseObject> newGameAccounts) {
        for (GDDatabaseObject object: newGameAccounts) {
            ACGameAccount gameAccount = (ACGameAccount) object;

            ACGameAccount cachedGameAccount = this.cachedData.get(gameAccount.id);
            if (cachedGameAccount != null) {
                // An existing instance is updated in place, so subscribers holding accounts from
                // earlier events see the new values. The put below then stores that same instance
                // again.
                cachedGameAccount.applyDataFromObject(gameAccount);
            } else {
                cachedGameAccount = gameAccount;
            }
            this.cachedData.put(gameAccount.id, cachedGameAccount);
        }
    }

    private void emitUpdateEventsForGameAccounts(List<GDDatabaseObject> gameAccounts) {
        // With no subscribers, nothing is built or queued.
        if (this.registeredCallback.size() > 0) {
            // The snapshot is built on the calling thread before queuing, so it holds the cached
            // instances as they are at emit time.
            final List<ACGameAccount> cachedGameAccounts = new ArrayList<>();
            for (GDDatabaseObject dbObject: gameAccounts) {
                ACGameAccount gameAccount = (ACGameAccount) dbObject;
                cachedGameAccounts.add(this.cachedData.get(gameAccount.id));
            }

            Dispatch.dispatchAsync(dispatchQueue, new Dispatch.Executor() {
                @Override
                public void execute() {
                    // Each subscriber gets its own payload and data maps, but all of them share
                    // the same account list and instances.
                    for (String token: registeredCallback.keySet()) {
                        PayloadBlock block = registeredCallback.get(token);
                        AbstractMap<String, Object> payload = new HashMap<String, Object>();
                        AbstractMap<String, Object> data = new HashMap<String, Object>();
                        data.put("game_account", cachedGameAccounts);
                        payload.put("data", data);

                        block.block(payload);
                    }
                }
            });

        }

    }

    private void emitCleanupEvents() {
        // Queued even when no subscriber is registered, unlike update events.
        Dispatch.dispatchAsync(dispatchQueue,new Dispatch.Executor() {
            @Override
            public void execute() {
                for (String token: registeredCallback.keySet()) {
                    PayloadBlock block = registeredCallback.get(token);
                    AbstractMap<String, Object> payload = new HashMap<String, Object>();
                    AbstractMap<String, Object> data = new HashMap<String, Object>();
                    data.put("type", "clean_up");
                    payload.put("data", data);

                    block.block(payload);
                }
            }
        });

    }

}
