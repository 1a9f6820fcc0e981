/*
 * Wraps a GDSqliteDatabase so that saves, updates and some queries run on a background
 * DispatchQueue named "parsing", with results returned through the small callback interfaces
 * declared at the bottom. Classes are registered first with registerClass, and
 * markDoneRegisterClasses then creates the SQLite layer. Every method that reads sqliteDatabase
 * needs that call to have run. The async save and update methods hop back to the main queue for
 * their completion. The async query overloads call their ListBlock directly on the parsing queue.
 * The synchronous query, lookup and removal methods run on the caller's thread.
 */
package com.calvitix.avachat.database.database;

import android.database.sqlite.SQLiteDatabase;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GDDatabase {

    /**
     * Posted by cleanupDatabaseForClass with the class's simple name as the payload, before that
     * class's table is dropped and recreated.
     */
    public static final String CLEAN_DATA_NOTIFICATION = "clean_data_notification";
    /**
     * Holds classes in registration order. It is public, so adding to it directly skips the
     * duplicate check in registerClass. cleanupDatabaseForClass acts only on classes found here.
     */
    public List<Class> registeredClasses;
    /**
     * Stays null until markDoneRegisterClasses creates it.
     */
    private GDSqliteDatabase sqliteDatabase;
    private DispatchQueue parsingQueue;
    private ACController controller;

    public GDDatabase(ACController controller) {
        this.registeredClasses = new ArrayList<>();
        this.parsingQueue = new DispatchQueue("parsing");
        this.controller = controller;
    }

    public ACController getController() {
        return controller;
    }

    /**
     * The contains check keeps the list free of duplicates, so registering the same class twice
     * changes nothing.
     */
    public void registerClass(Class dataClass) {
        if (!this.registeredClasses.contains(dataClass)) {
            this.registeredClasses.add(dataClass);
        }
    }

    /**
     * Until this runs, sqliteDatabase is null and any save, update, query or lookup throws
     * NullPointerException. Calling it again replaces the instance.
     */
    public void markDoneRegisterClasses() {
        this.sqliteDatabase = new GDSqliteDatabase(controller);
    }

    /**
     * The dictionary is saved as a dataClass object on the parsing queue. The saved object is then
     * passed to completion on the main queue. A null completion makes the call fire-and-forget.
     */
    public void objectOfClass(final Class dataClass, final AbstractMap<String, Object> dict, final CompletionWithObject completion) {
        final GDDatabase database = this;
        Dispatch.dispatchAsync(this.parsingQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                final GDDatabaseObject object = database.sqliteDatabase.saveObject(dict, dataClass);
                if (completion != null) {
                    Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                        @Override
                        public void execute() {
                            completion.completion(object);
                        }
                    });
                }
            }
        });
    }

    /**
     * An empty array short-circuits: completion gets a new empty list and the SQLite layer is
     * never called. Otherwise the saved objects are delivered on the main queue.
     */
    public void objectsOfClass(final Class dataClass, final List<AbstractMap<String,Object>> array, final CompletionWithObjects completion) {
        final GDDatabase database = this;
        Dispatch.dispatchAsync(this.parsingQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                if (array.size() == 0) {
                    if (completion != null) {
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                completion.completion(new ArrayList<GDDatabaseObject>());
                            }
                        });
                    }
                } else {
                    final List<GDDatabaseObject> objects = database.sqliteDatabase.saveObjects(array, dataClass);
                    if (completion != null) {
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                completion.completion(objects);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Wraps the single key and value in a one-entry map before saving. A null object skips the
     * save, but completion still runs on the main queue.
     */
    public void updateObject(final GDDatabaseObject object,final String key,final Object value, final Completion completion) {
        final GDDatabase database = this;
        Dispatch.dispatchAsync(this.parsingQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                if (object != null) {
                    AbstractMap<String, Object> dict = new HashMap<>();
                    dict.put(key, value);
                    database.sqliteDatabase.saveObject(dict, object);
                }
                if (completion != null) {
                    Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                        @Override
                        public void execute() {
                            if (completion != null) {
                                completion.completion();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Unlike the single-key overload, there is no null check here, so object and objectData are
     * handed to the SQLite layer as given.
     */
    public void updateObject(final GDDatabaseObject object, final AbstractMap<String,Object> objectData, final Completion completion) {
        final GDDatabase database = this;
        Dispatch.dispatchAsync(this.parsingQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                database.sqliteDatabase.saveObject(objectData, object);
                if (completion != null) {
                    Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                        @Override
                        public void execute() {
                            if (completion != null) {
                                completion.completion();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, with dbBlock passed through unchanged to the
     * SQLite layer.
     */
    public List query(Class dataClass, DBBlockReturnArray dbBlock) {
        List<GDDatabaseObject> objects = this.sqliteDatabase.query(dataClass, dbBlock);
        return objects;
    }

    /**
     * Same as the two-argument query, plus fetchedRelatedKey forwarded to the SQLite layer.
     */
    public List query(Class dataClass, List<String> fetchedRelatedKey, DBBlockReturnArray dbBlock) {
        List<GDDatabaseObject> objects = this.sqliteDatabase.query(dataClass, fetchedRelatedKey, dbBlock);
        return objects;
    }

    /**
     * The result goes to block on the parsing queue, not the main queue, so UI work inside block
     * needs its own dispatch.
     */
    public void query(final Class dataClass, final DBBlockReturnArray dbBlock, final ListBlock block) {
        final GDDatabase database = this;
        Dispatch.dispatchAsync(this.parsingQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                final List<GDDatabaseObject> objects = database.query(dataClass, dbBlock);
                if (block != null) {
                    block.block(objects);
                }
            }
        });
    }

    /**
     * Async form of the fetchedRelatedKey query; block is likewise called on the parsing queue.
     */
    public void query(final Class dataClass, final List<String> fetchedRelatedKey, final DBBlockReturnArray dbBlock, final ListBlock block) {
        final GDDatabase database = this;
        Dispatch.dispatchAsync(this.parsingQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                final List<GDDatabaseObject>objects = database.query(dataClass, fetchedRelatedKey, dbBlock);
                if (block != null) {
                    block.block(objects);
                }
            }
        });
    }

    /**
     * Deletes synchronously on the caller's thread.
     */
    public void removeObjectsOfClass(Class dataClass, ArrayList<Long> idsData) {
        this.sqliteDatabase.deleteObjects(idsData, dataClass);
    }

    /**
     * A null or empty column map yields null. Otherwise GDParser.createObject builds the instance
     * from the map through reflection.
     */
    public GDDatabaseObject objectOfClass(Class dataClass, Long idData) {
        AbstractMap<String, Object> objectData = this.sqliteDatabase.objectDataForClass(dataClass, idData);
        return objectData != null && objectData.size() > 0 ? GDParser.createObject(dataClass, objectData, getController()) : null;

    }

    /**
     * Lookup is fully delegated; related keys are fetched as the SQLite layer decides.
     */
    public GDDatabaseObject objectOfClass(Class dataClass, List<String> fetchRelated, Object idData) {
        return this.sqliteDatabase.objectForClass(dataClass, fetchRelated, idData);
    }

    /**
     * Unregistered classes are ignored silently. For registered ones, the notification is posted
     * before the table is dropped and recreated.
     */
    public void cleanupDatabaseForClass(Class dataClass) {
        if (this.registeredClasses.contains(dataClass)) {
            this.controller.getNotificationCenter().postNotification(CLEAN_DATA_NOTIFICATION, dataClass.getSimpleName());
            this.sqliteDatabase.dropAndRecreateTable(dataClass);
        }
    }

    public interface CompletionWithObject {
        void completion(GDDatabaseObject object);
    }

    public interface Completion {
        void completion();
    }

    public interface CompletionWithObjects {
        void completion(List<GDDatabaseObject> objects);
    }

    /**
     * Receives the raw SQLiteDatabase and returns an untyped List.
     */
    public interface DBBlockReturnArray {
        public List block(SQLiteDatabase db);
    }

    public interface ListBlock {
        void block(List<GDDatabaseObject> objects);
    }
}
