/*
 * Persists objects of registered model classes in SQLite, one table per class, where each class
 * supplies its column list, required columns, primary key and relationship mapping through static
 * methods called by reflection. All database work runs synchronously on one serial queue that
 * wraps a single writable connection, and saves of new data run inside transactions. The
 * constructor checks the stored schema version, rebuilds every table when it differs, and then
 * loads each table's primary keys into an in-memory set per class. Saves use that set to choose
 * between UPDATE and INSERT, store nested related objects and attach them to their parents, and
 * publish "update_objects" payloads through the dispatcher. Queries turn cursor rows into maps and
 * build model objects from them, loading related objects by id when asked.
 */
package com.calvitix.avachat.database.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;
import com.calvitix.avachat.components.utils.ObjectUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.flux.Dispatcher.Dispatcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class GDSqliteDatabase {
    /**
     * Written into the version table; any stored value that differs makes the constructor drop and
     * recreate every registered table, so changing it discards all stored rows.
     */
    private static final String currentSqliteDBVersion = "1.3.2";
    private static final boolean enablePerformanceLog = false;
    private static int hitDb = 0;
    private static int hitSaveDb = 0;
    private static int hitGetAfterSaveDb = 0;

    /**
     * Unit of work that receives the open connection; it always runs on the serial queue, never
     * concurrently with another block.
     */
    public interface DBBlock {
        public void block(SQLiteDatabase db);
    }

    /**
     * Serializes use of one connection: each call blocks its caller until the block has run on the
     * internal queue, so two blocks never interleave their statements.
     */
    public class GDSqliteDatabaseQueue {
        private SQLiteDatabase db;
        private DispatchQueue internalQueue;

        public GDSqliteDatabaseQueue(SQLiteDatabase db) {
            this.db = db;
            this.internalQueue = new DispatchQueue("sqlite");
        }

        /**
         * Runs the block with no explicit transaction, so each statement inside commits on its
         * own.
         */
        public void inDatabase(final DBBlock block) {
            Dispatch.dispatchSync(this.internalQueue, new Dispatch.Executor() {
                @Override
                public void execute() {
                    block.block(db);
                }
            });
        }

        /**
         * The transaction is marked successful only when the block returns normally; an exception
         * is printed and swallowed, so endTransaction rolls the work back and the caller receives
         * no error.
         */
        public void inTransaction(final DBBlock block) {
            Dispatch.dispatchSync(this.internalQueue, new Dispatch.Executor() {
                @Override
                public void execute() {
                    db.beginTransaction();
                    try {
                        block.block(db);
                        db.setTransactionSuccessful();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Kept in finally so the connection never stays inside an open
                        // transaction, which would hold every later block on this queue in that
                        // transaction.
                        db.endTransaction();
                    }
                }
            });
        }
    }

    /**
     * Created in the constructor; every public read, save and delete goes through it.
     */
    private GDSqliteDatabaseQueue queue;
    public GDSqliteDatabaseQueue getQueue() {
        return queue;
    }

    private ACController controller;

    // << cache ids in memory
    private AbstractMap<String, Set<Long>> memoryIdsDb;
    // >> cache ids in memory

    public GDSqliteDatabase(final ACController controller) {
        super();

        this.controller = controller;
        // The database file is named from the controller's API key, so each key gets its own file;
        // the helper is opened with no cursor factory and helper version 2, and the writable
        // connection is kept for this object's lifetime.
        GDSqliteHelper helper = new GDSqliteHelper(this.controller.appActivity, getDatabaseName(), null, 2);
        SQLiteDatabase db = helper.getWritableDatabase();
        queue = new GDSqliteDatabaseQueue(db);

        // Keyed by simple class name; only registered classes get an entry, and the save and
        // delete paths look up this map by class name, so they rely on the class being registered.
        memoryIdsDb = new HashMap<String, Set<Long>>();
        final GDSqliteDatabase database = this;

        // Runs synchronously, so the constructor returns only after the schema is checked and the
        // id cache is loaded.
        queue.inDatabase(new DBBlock() {
            @Override
            public void block(SQLiteDatabase db) {
                Cursor cursor = null;
                SQLiteException exception = null;
                // On a fresh database the version table does not exist and the query throws; the
                // exception is recorded instead of propagated and treated like an empty table.
                try {
                    cursor = db.query("version", new String[]{"version"}, null, null, null, null, null, null);
                } catch (SQLiteException e) {
                    exception = e;
                }
                // Recreate all tables when the version table is missing, empty or outdated
                if (exception != null || cursor.getCount() == 0) {
                    // The cursor is null when the query threw, so it is closed only when it
                    // exists.
                    if (cursor != null) {
                        cursor.close();
                    }
                    database.refreshTables(db);
                } else {
                    cursor.moveToFirst();
                    String dbVersion = cursor.getString(0);
                    // A stored value such as "1.3.1" differs from the current constant and leads
                    // to a full rebuild; an equal value keeps all existing data.
                    if (!dbVersion.equals(currentSqliteDBVersion)) {
                        cursor.close();
                        database.refreshTables(db);
                    } else {
                        cursor.close();
                    }
                }
                // Runs after any rebuild so the cached ids match the tables; right after a rebuild
                // every set is empty.
                database.fetchedIds(db);
            }
        });
    }

    public ACController getController() {
        return controller;
    }

    private String getDatabaseName() {
        return String.format("avachat_%s", getController().getApiKey());
    }

    public void dropAndRecreateTable(final Class dataClass) {
        final GDSqliteDatabase database = this;
        queue.inDatabase(new DBBlock() {
            @Override
            public void block(SQLiteDatabase db) {
                database.dropAndRecreateTable(dataClass, db);
            }
        });
    }

    /**
     * The version row is rewritten before the tables, then every class in the controller's
     * database registry gets its table dropped and recreated, so all stored rows are lost.
     */
    public void refreshTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS version;");
        db.execSQL("CREATE TABLE version (version text);");
        db.execSQL("INSERT INTO version values(?);", new String[]{currentSqliteDBVersion});

        for (Class registeredClass : controller.getDatabase().registeredClasses) {
            dropAndRecreateTable(registeredClass, db);
        }
    }

/**
 * Builds the table from the class's SQLite mapping, taking each column's type from the property's
 * Java class; columns whose class has no SQLite type are left out. The primary key column is
 * declared UNIQUE. Example: mapping [id, name, created] typed Long, String, Date on a class Item
 * gives "CREATE TABLE Item (id INTEGER UNIQUE,name TEXT,created TEXT);".
 */
public void dropAndRecreateTable(Class dataClass, SQLiteDatabase db) {
    db.execSQL(String.format("DROP TABLE IF EXISTS %s", dataClass.getSimpleName()));
    List<String> attrs = sqliteMappingFromClass(dataClass);
    StringBuilder createQueryStr = new StringBuilder();
    createQueryStr.append(String.format("CREATE TABLE %s (", dataClass.getSimpleName()));
    for (String attr : attrs) {
        Class attrClass = GDParser.classOfProperty(attr, dataClass);
        String type = sqliteTypeFromClass(attrClass);
        if (type != null) {
            if (attr.equals(primaryKeyFromClass(dataClass))) {
                createQueryStr.append(String.format("%s %s UNIQUE", attr, type));
            } else {
                createQueryStr.append(String.format("%s %s", attr, type));
            }
            // The closing parenthesis is written when the column name equals the last mapping
            // entry, compared by value.
            if (attr.equals(attrs.get(attrs.size() - 1))) {
                createQueryStr.append(");");
            } else {
                createQueryStr.append(",");
            }
        }
    }
    db.execSQL(createQueryStr.toString());
}

    /**
     * For every registered class an empty set is stored first and then filled with every primary
     * key in its table; keys are read with getLong, so the set holds Long values.
     */
    private void fetchedIds(SQLiteDatabase db) {
        for (Class registeredClass : controller.getDatabase().registeredClasses) {
            Set<Long> ids = new HashSet<Long>();
            memoryIdsDb.put(registeredClass.getSimpleName(), ids);

            String key = registeredClass.getSimpleName();
            String queryFormat = "SELECT %s FROM %s;";
            String queryStr = String.format(queryFormat, GDSqliteDatabase.primaryKeyFromClass(registeredClass), registeredClass.getSimpleName());
            Cursor cursor = db.rawQuery(queryStr, null);

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // adds nothing.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ids.add(cursor.getLong(0));
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Saves new data as a fresh model object in one transaction, then stores and attaches nested
     * related objects, then dispatches a one-element update payload from inside the transaction,
     * before it commits. The result stays null when the block threw.
     */
    public GDDatabaseObject saveObject(final AbstractMap<String, Object> objectData, final Class dataClass) {
        // A one-element array lets the anonymous block hand back its result; dispatchSync
        // guarantees it is set before the return reads it.
        final GDDatabaseObject[] object = new GDDatabaseObject[]{null};
        final GDSqliteDatabase database = this;
        queue.inTransaction(new DBBlock() {
            @Override
            public void block(SQLiteDatabase db) {
                object[0] = database.saveObject(objectData, null, dataClass, db);
                database.saveNestedObject(objectData, object[0], dataClass, db);

                List<GDDatabaseObject> objects = new ArrayList<GDDatabaseObject>();
                objects.add(object[0]);
                AbstractMap<String, Object> payload = new HashMap<String, Object>();
                payload.put("type", "update_objects");
                payload.put("class", dataClass.getSimpleName());
                payload.put("data", objects);
                Dispatcher.dispatch(payload);
            }
        });
        return object[0];
    }

    /**
     * Null or empty input returns null without touching the database; otherwise every row and its
     * nested objects are saved in one transaction and one payload carries the whole result list.
     */
    public List<GDDatabaseObject> saveObjects(final List<AbstractMap<String, Object>> objectsData, final Class dataClass) {
        List<GDDatabaseObject> objects = null;
        if (objectsData == null || objectsData.size() == 0) {
            return objects;
        }
        final List[] objectsRef = new List[]{null};
        final GDSqliteDatabase database = this;
        queue.inTransaction(new DBBlock() {
            @Override
            public void block(SQLiteDatabase db) {
                objectsRef[0] = database.saveObjects(objectsData, dataClass, db);
                database.saveNestedObjects(objectsData, objectsRef[0], dataClass, db);

                AbstractMap<String, Object> payload = new HashMap<String, Object>();
                payload.put("type", "update_objects");
                payload.put("class", dataClass.getSimpleName());
                payload.put("data", objectsRef[0]);
                Dispatcher.dispatch(payload);
            }
        });
        return objectsRef[0];
    }

    /**
     * Updates an existing model object: a null object returns null at once. Required property
     * values present on the object but missing from updateData are copied into that map, which
     * belongs to the caller and is changed. The write runs through inDatabase, not a transaction,
     * and the given object is updated in place.
     */
    public GDDatabaseObject saveObject(final AbstractMap<String, Object> updateData, GDDatabaseObject object) {
        if (object == null) {
            return object;
        }
        final GDDatabaseObject[] updatedObject = new GDDatabaseObject[]{null};
        Class dataClass = object.getClass();
        // Example: required keys [id, type], updateData {name: "x"}, object with id 5 and type "t"
        // gives {name: "x", id: 5, type: "t"}, so the primary key is present for the UPDATE and
        // the row need not be reloaded.
        List<String> requiredKeys = sqliteRequiredMappingFromClass(dataClass);
        for (String key : requiredKeys) {
            Object value = ObjectUtils.valueOfProperty(key, object);
            if (value != null) {
                if (updateData.get(key) == null) {
                    updateData.put(key, value);
                }
            }
        }
        final GDSqliteDatabase database = this;
        queue.inDatabase(new DBBlock() {
            @Override
            public void block(SQLiteDatabase db) {
                updatedObject[0] = database.saveObject(updateData, object, object.getClass(), db);
                database.saveNestedObject(updateData, updatedObject[0], object.getClass(), db);

                List<GDDatabaseObject> objects = new ArrayList<GDDatabaseObject>();
                objects.add(updatedObject[0]);
                AbstractMap<String, Object> payload = new HashMap<String, Object>();
                payload.put("type", "update_objects");
                payload.put("class", object.getClass().getSimpleName());
                payload.put("data", objects);
                Dispatcher.dispatch(payload);
            }
        });
        return updatedObject[0];
    }

    /**
     * Each entry is saved with no existing object, so each yields a newly created model, kept in
     * input order.
     */
    private List<GDDatabaseObject> saveObjects(List<AbstractMap<String, Object>> objectsData, Class dataClass,
                                               SQLiteDatabase db) {
        List<GDDatabaseObject> objects = new ArrayList<GDDatabaseObject>(objectsData.size());
        for (AbstractMap<String, Object> objectData : objectsData) {
            GDDatabaseObject object = justSaveObject(objectData, null, dataClass, db);
            objects.add(object);
        }
        return objects;
    }

    private GDDatabaseObject saveObject(AbstractMap<String, Object> objectData, GDDatabaseObject object, Class dataClass,
                                        SQLiteDatabase db) {
        GDDatabaseObject updatedObject = justSaveObject(objectData, object, dataClass, db);
        return updatedObject;
    }

    /**
     * Wraps the single data map and object into one-element lists so one code path handles both
     * single and batch saves.
     */
    private void saveNestedObject(AbstractMap<String, Object> objectData, GDDatabaseObject object, Class dataClass,
                                  SQLiteDatabase db) {
        List<AbstractMap<String, Object>> objectsData = new ArrayList<AbstractMap<String, Object>>();
        objectsData.add(objectData);
        List<GDDatabaseObject> objects = new ArrayList<GDDatabaseObject>();
        objects.add(object);
        saveNestedObjects(objectsData, objects, dataClass, db);
    }

    /**
     * The class mapping pairs an id property with a relationship property. Nested maps are first
     * grouped by related class and deduplicated by that class's primary key, then each group is
     * saved and announced, then each core object is linked to the saved object whose primary key
     * equals its id property. Nested values that are not maps are ignored.
     */
    private void saveNestedObjects(List<AbstractMap<String, Object>> objectsData, List<GDDatabaseObject> coreObjects, Class dataClass,
                                   SQLiteDatabase db) {
        AbstractMap<String, String> mapping = additionalMappingFromClass(dataClass);
        AbstractMap<Class, List<AbstractMap<String, Object>>> keyValues = new HashMap<Class, List<AbstractMap<String, Object>>>();
        if (mapping != null) {
            // Relationship properties of the same related class share one list, so an object
            // nested under several keys or several parents is saved once.
            for (String destKey : mapping.values()) {
                Class destClass = GDParser.classOfProperty(destKey, dataClass);
                String primaryKey = GDSqliteDatabase.primaryKeyFromClass(destClass);
                List<AbstractMap<String, Object>> values = keyValues.get(destClass);
                if (values == null) {
                    values = new ArrayList<AbstractMap<String, Object>>();
                    keyValues.put(destClass, values);
                }
                for (AbstractMap<String, Object> objectData : objectsData) {
                    Object valueObject = objectData.get(destKey);
                    if (valueObject == null) {
                        continue;
                    }
                    if (valueObject instanceof AbstractMap) {
                        AbstractMap<String, Object> value = (AbstractMap<String, Object>) valueObject;
                        boolean found = false;
                        for (AbstractMap<String, Object> rltValue : values) {
                            // Example: two parents both embedding {id: 7} of the same class leave
                            // one entry with id 7 in the list.
                            if (rltValue.get(primaryKey).equals(value.get(primaryKey))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            values.add(value);
                        }
                    }
                }
            }
        }
        AbstractMap<Class, List<GDDatabaseObject>> keyObjects = new HashMap<Class, List<GDDatabaseObject>>();
        for (Class destClass : keyValues.keySet()) {
            List<AbstractMap<String, Object>> values = keyValues.get(destClass);
            // A related class with no nested data in this batch is neither saved nor announced.
            if (values.size() > 0) {
                List<GDDatabaseObject> objects = saveObjects(values, destClass, db);
                keyObjects.put(destClass, objects);

                AbstractMap<String, Object> payload = new HashMap<String, Object>();
                payload.put("type", "update_objects");
                payload.put("class", destClass.getSimpleName());
                payload.put("data", objects);
                Dispatcher.dispatch(payload);
            }
        }

        for (GDDatabaseObject object : coreObjects) {
            if (mapping != null) {
                for (String idKey : mapping.keySet()) {
                    String destKey = mapping.get(idKey);
                    Class destClass = GDParser.classOfProperty(destKey, dataClass);
                    String primaryKey = GDSqliteDatabase.primaryKeyFromClass(destClass);
                    // The id property was filled from the nested map by
                    // decorateObjectDataWithMappingKey during the save, so it matches the nested
                    // object's primary key.
                    Object idValue = ObjectUtils.valueOfProperty(idKey, object);
                    GDDatabaseObject value = null;
                    if (keyObjects.get(destClass) != null) {
                        for (GDDatabaseObject objectVl : keyObjects.get(destClass)) {
                            Object vl = ObjectUtils.valueOfProperty(primaryKey, objectVl);
                            if (vl.equals(idValue)) {
                                value = objectVl;
                                break;
                            }
                        }
                        if (value != null) {
                            GDDatabaseObject oldValue = (GDDatabaseObject) ObjectUtils.valueOfProperty(destKey, object);
                            if (oldValue != null) {
                                // With the same key the existing related instance keeps its
                                // identity and takes the fresh data, so anything holding it sees
                                // the update; with a different key the property is replaced.
                                if (ObjectUtils.valueOfProperty(primaryKey, oldValue).equals(idValue)) {
                                    oldValue.applyDataFromObject(value);
                                } else {
                                    ObjectUtils.setValueForProperty(destKey, value, object);
                                }
                            } else {
                                ObjectUtils.setValueForProperty(destKey, value, object);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills relationship id columns from nested maps, reads the primary key as a Long, then issues
     * an UPDATE when the key is in the cached set and an INSERT otherwise. Only non-null mapped
     * values are written, with Dates turned into UTC strings. If required keys are missing, the
     * full row is reloaded before the model object is updated or created.
     */
    private GDDatabaseObject justSaveObject(AbstractMap<String, Object> objectData, GDDatabaseObject object, Class dataClass,
                                            SQLiteDatabase db) {
        List<String> attrs = sqliteMappingFromClass(dataClass);
        String classString = dataClass.getSimpleName();
        // Must run before the columns are read, because it adds id columns: data {user: {id: 7}}
        // with mapping userId to user gains userId 7.
        GDSqliteDatabase.decorateObjectDataWithMappingKey(objectData, dataClass);
        Long idObject = Utils.castLong(objectData.get(GDSqliteDatabase.primaryKeyFromClass(dataClass)));

        Set<Long> ids = memoryIdsDb.get(classString);
        // The choice relies only on the cached set, not on the table, so the set must stay in step
        // with the table through the inserts and deletes below.
        if (ids.contains(idObject)) {
            StringBuilder updateQueryStr = new StringBuilder();
            updateQueryStr.append(String.format("UPDATE %s SET ", classString));
            List<Object> args = new ArrayList<Object>();
            for (String attr : attrs) {
                Object value = objectData.get(attr);
                if (value != null) {
                    // A separator goes before every clause but the first, keeping placeholders and
                    // arguments equal in number. Example: {id: 5, name: "a", flag: null} on table
                    // T gives "UPDATE T SET id = ?, name = ? WHERE id = ?" with arguments [5, "a",
                    // 5].
                    if (!args.isEmpty()) {
                        updateQueryStr.append(", ");
                    }
                    updateQueryStr.append(String.format("%s = ?", attr));
                    args.add(sqliteValueForValue(value));
                }
            }
            updateQueryStr.append(String.format(" WHERE %s = ?", primaryKeyFromClass(dataClass)));
            args.add(idObject);
            db.execSQL(updateQueryStr.toString(), args.toArray());
        } else {
            // Example: {id: 5, name: "a"} on table T gives "INSERT INTO T (id, name) VALUES (?,
            // ?);" with arguments [5, "a"].
            StringBuilder insertQueryStr = new StringBuilder();
            insertQueryStr.append(String.format("INSERT INTO %s (", classString));
            StringBuilder valuesPart = new StringBuilder();
            valuesPart.append("VALUES (");
            List<Object> args = new ArrayList<Object>();
            for (String key : attrs) {
                Object vl = objectData.get(key);
                if (vl != null) {
                    if (!args.isEmpty()) {
                        insertQueryStr.append(", ");
                        valuesPart.append(", ");
                    }
                    insertQueryStr.append(key);
                    valuesPart.append("?");
                    args.add(sqliteValueForValue(vl));
                }
            }
            insertQueryStr.append(") ");
            valuesPart.append(");");
            insertQueryStr.append(valuesPart);
            db.execSQL(insertQueryStr.toString(), args.toArray());
            // Recording the new key makes the next save of the same id an UPDATE.
            ids.add(idObject);
        }

        // Reload the stored row when the given data lacks required fields
        List<String> requiredKeys = new ArrayList<String>(sqliteRequiredMappingFromClass(dataClass));
        // Only absent keys remain; a key present with a null value counts as present because
        // keySet is compared.
        requiredKeys.removeAll(objectData.keySet());
        if (requiredKeys.size() > 0) {
            // The reloaded map replaces the local data, so the model is built from every mapped
            // column stored in the row.
            objectData = objectDataForClass(dataClass, idObject, db);
        }
        if (object != null) {
            GDParser.updateObject(object, objectData);
        } else {
            object = GDParser.createObject(dataClass, objectData, getController());
        }
        return object;
    }

    /**
     * Runs the private lookup on the queue; the map is empty when no row has that key.
     */
    public AbstractMap<String, Object> objectDataForClass(final Class dataClass, final Object idObject) {
        final AbstractMap[] objectData = new AbstractMap[]{new HashMap<String, Object>()};
        GDSqliteDatabase database = this;
        queue.inDatabase(new DBBlock() {
            @Override
            public void block(SQLiteDatabase db) {
                objectData[0] = database.objectDataForClass(dataClass, idObject, db);
            }
        });
        return objectData[0];
    }

/**
 * Loads one object by primary key, bound as a string, with the requested relationships filled;
 * returns null when no row matches.
 */
public GDDatabaseObject objectForClass(final Class dataClass, final List<String> relationshipKeys, final Object idObject) {
    List<GDDatabaseObject> resultList = query(dataClass, relationshipKeys, new GDDatabase.DBBlockReturnArray() {
        @Override
        public List block(SQLiteDatabase db) {
            String queryFormat = "SELECT * FROM %s WHERE %s = ? LIMIT 1";
            String queryStr = String.format(queryFormat, dataClass.getSimpleName(), primaryKeyFromClass(dataClass));
            Cursor cursor = db.rawQuery(queryStr, new String[]{idObject.toString()});
            List dataArray = arrayDataFromCursor(cursor, dataClass);
            return dataArray;
        }
    });
    return resultList.size() > 0 ? resultList.get(0) : null;
}

    /**
     * TEXT columns come back as Strings, so Dates stay text, and INTEGER columns as Long, so
     * Booleans come back as 0 or 1; an empty map means no matching row.
     */
    private AbstractMap<String, Object> objectDataForClass(Class dataClass, Object idObject, SQLiteDatabase db) {
        AbstractMap<String, Object> objectData = new HashMap();
        String classString = dataClass.getSimpleName();
        String queryFormat = "SELECT * FROM %s WHERE %s = ?;";
        String queryStr = String.format(queryFormat, classString, primaryKeyFromClass(dataClass));

        Cursor cursor = db.rawQuery(queryStr, new String[]{idObject.toString()});
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (String key : sqliteMappingFromClass(dataClass)) {
                Class type = GDParser.classOfProperty(key, dataClass);
                String sqliteType = GDSqliteDatabase.sqliteTypeFromClass(type);
                if (sqliteType.equals("TEXT")) {
                    objectData.put(key, cursor.getString(cursor.getColumnIndex(key)));
                } else if (sqliteType.equals("INTEGER")) {
                    objectData.put(key, new Long(cursor.getLong(cursor.getColumnIndex(key))));
                }
            }
        }
        cursor.close();
        return objectData;
    }

    /**
     * Only the caller's block runs on the queue; it must return a list of maps, which are turned
     * into model objects afterwards on the calling thread.
     */
    public List<GDDatabaseObject> query(final Class dataClass, final GDDatabase.DBBlockReturnArray dbBlock) {
        final List[] dataArray = new List[]{null};
        queue.inDatabase(new DBBlock() {
            @Override
            public void block(SQLiteDatabase db) {
                dataArray[0] = dbBlock.block(db);
            }
        });

        List<GDDatabaseObject> objects = new ArrayList<GDDatabaseObject>(dataArray[0].size());
        for (Object obj: dataArray[0]) {
            AbstractMap<String, Object> dictionary = (AbstractMap<String, Object>) obj;
            GDDatabaseObject object = GDParser.createObject(dataClass, dictionary, getController());
            objects.add(object);
        }
        return objects;
    }

    /**
     * For each requested relationship key, finds the id property whose mapping points to it; when
     * several do, the last one found wins. Related objects are cached per class name and id, so
     * each distinct id is loaded once per call.
     */
    public List<GDDatabaseObject> query(final Class dataClass, final List<String> fetchedRelatedKey,
                                        final GDDatabase.DBBlockReturnArray dbBlock) {
        final List[] dataArray = new List[]{null};
        queue.inDatabase(new DBBlock() {
            @Override
            public void block(SQLiteDatabase db) {
                dataArray[0] = dbBlock.block(db);
            }
        });

        List<GDDatabaseObject> objects = new ArrayList<GDDatabaseObject>(dataArray[0].size());
        for (Object obj: dataArray[0]) {
            AbstractMap<String, Object> dictionary = (AbstractMap<String, Object>) obj;
            GDDatabaseObject object = GDParser.createObject(dataClass, dictionary, getController());
            objects.add(object);
        }

        AbstractMap<String, String> mapping = GDSqliteDatabase.additionalMappingFromClass(dataClass);
        AbstractMap<String, AbstractMap<Object, GDDatabaseObject>> classValues = new HashMap<String, AbstractMap<Object, GDDatabaseObject>>(fetchedRelatedKey.size());
        for (String rltKey: fetchedRelatedKey) {
            Class destClass = GDParser.classOfProperty(rltKey, dataClass);
            String idKey = null;
            for (String key : mapping.keySet()) {
                if (mapping.get(key).equals(rltKey)) {
                    idKey = key;
                }
            }
            AbstractMap<Object, GDDatabaseObject> idValue = classValues.get(destClass.getSimpleName());
            if (idValue == null) {
                idValue = new HashMap<Object, GDDatabaseObject>(objects.size());
                classValues.put(destClass.getSimpleName(), idValue);
            }
            for (GDDatabaseObject object: objects) {
                Object relationshipObjectId = ObjectUtils.valueOfProperty(idKey, object);
                if (relationshipObjectId != null) {
                    GDDatabaseObject rltObject = idValue.get(relationshipObjectId);
                    if (rltObject == null) {
                        // Each miss is a separate synchronous trip through the queue; ten rows
                        // pointing at two distinct ids cost two lookups.
                        AbstractMap<String, Object> destData = objectDataForClass(destClass, relationshipObjectId);
                        rltObject = GDParser.createObject(destClass, destData, getController());
                        idValue.put(relationshipObjectId, rltObject);
                    }
                    if (rltObject != null) {
                        ObjectUtils.setValueForProperty(rltKey, rltObject, object);
                    }
                }
            }
        }
        return objects;
    }

    /**
     * One placeholder per id, so [3, 4] on table T with key id gives "DELETE FROM T WHERE id IN
     * (?, ?)"; the ids then leave the cached set so a later save inserts them again.
     */
    public void deleteObjects(final List<Long> ids, final Class dataClass) {
        final GDSqliteDatabase database = this;
        queue.inDatabase(new DBBlock() {
            @Override
            public void block(SQLiteDatabase db) {
                String classString = dataClass.getSimpleName();
                StringBuilder query = new StringBuilder(String.format("DELETE FROM %s WHERE %s IN (", classString, GDSqliteDatabase.primaryKeyFromClass(dataClass)));
                for (int i = 0; i < ids.size(); i++) {
                    if (i != 0) {
                        query.append(", ");
                    }
                    query.append("?");
                }
                query.append(")");
                db.execSQL(query.toString(), ids.toArray());
                database.memoryIdsDb.get(classString).removeAll(ids);
            }
        });
    }

    /**
     * Empties both the table and its cached id set, keeping the two in step.
     */
    public void deleteAllObjects(final Class dataClass) {
        final GDSqliteDatabase database = this;
        queue.inDatabase(new DBBlock() {
            @Override
            public void block(SQLiteDatabase db) {
                String classString = dataClass.getSimpleName();
                String query = String.format("DELETE FROM %s;", classString);
                db.execSQL(query);
                database.memoryIdsDb.get(classString).clear();
            }
        });
    }

    /**
     * Creates an instance through the public no-argument constructor and copies the mapped
     * properties into it; any reflection failure is printed and null is returned.
     */
    public static GDDatabaseObject detachedCopyOf(GDDatabaseObject object) {
        GDDatabaseObject detachedObject = null;
        try {
            Constructor<?> ctor = object.getClass().getConstructor();
            detachedObject = (GDDatabaseObject) ctor.newInstance();
            GDSqliteDatabase.copyDataFrom(object, detachedObject);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return detachedObject;
    }

    /**
     * Copies each mapped property value from the source to the target and returns the source, not
     * the copy.
     */
    public static GDDatabaseObject copyDataFrom(GDDatabaseObject object, GDDatabaseObject toObject) {
        List<String> attrs = sqliteMappingFromClass(object.getClass());
        for (String key : attrs) {
            ObjectUtils.setValueForProperty(key, ObjectUtils.valueOfProperty(key, object), toObject);
        }
        return object;
    }

    /**
     * Calls a static method on the model class by reflection; every class used here must define
     * it, and the same holds for the other mapping lookups below.
     */
    public static List<String> sqliteMappingFromClass(Class dataClass) {
        return (List<String>) ObjectUtils.callStaticMethod(dataClass, "getSqliteMapping");
    }

    public static List<String> sqliteRequiredMappingFromClass(Class dataClass) {
        return (List<String>) ObjectUtils.callStaticMethod(dataClass, "getSqliteRequiredMapping");
    }

    /**
     * Returns null for any other class, which makes dropAndRecreateTable leave that column out.
     */
    public static String sqliteTypeFromClass(Class dataClass) {
        String dataClassString = null;
        if (dataClass == Long.class) {
            dataClassString = "INTEGER";
        } else if (dataClass == String.class) {
            dataClassString =  "TEXT";
        } else if (dataClass == Date.class) {
            dataClassString = "TEXT";
        } else if (dataClass == Boolean.class) {
            dataClassString = "INTEGER";
        }
        return dataClassString;
    }

    /**
     * Dates become strings in UTC with the parser's default format and US locale, so stored text
     * does not depend on device settings; other values pass through unchanged.
     */
    public static Object sqliteValueForValue(Object value) {
        if (value instanceof Date) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            String sdf = GDParser.getDefaultFormat();
            return GDParser.stringFromDate((Date) value, sdf, tz, Locale.US);
        }
        return value;
    }

    public static String primaryKeyFromClass(Class dataClass) {
        return (String)ObjectUtils.callStaticMethod(dataClass, "getPrimaryKey");
    }

    /**
     * For each id key, when the nested map is present and the id is missing, copies the nested
     * map's primary key into the id key: {user: {id: 7}} gains userId 7. The same map is changed
     * and returned.
     */
    public static AbstractMap<String, Object> decorateObjectDataWithMappingKey(AbstractMap<String, Object> objectData, Class dataClass) {
        AbstractMap<String, String> mapping = GDSqliteDatabase.additionalMappingFromClass(dataClass);
        if (mapping != null) {
            for (String key : mapping.keySet()) {
                String destKey = mapping.get(key);
                if (objectData.get(destKey) != null && objectData.get(key) == null) {
                    Class subDataClass = GDParser.classOfProperty(destKey, dataClass);
                    String idKey = GDSqliteDatabase.primaryKeyFromClass(subDataClass);
                    objectData.put(key, ((AbstractMap) objectData.get(destKey)).get(idKey));
                }
            }
            return objectData;
        } else {
            return objectData;
        }
    }

    /**
     * Maps an id property name to its relationship property name through the class mapping.
     */
    public static String destinationKeyFromMappingKey(String key, Class dataClass) {
        AbstractMap<String, String> mapping = GDSqliteDatabase.additionalMappingFromClass(dataClass);
        return mapping.get(key);
    }

    public static AbstractMap<String, String> additionalMappingFromClass(Class dataClass) {
        return (AbstractMap)ObjectUtils.callStaticMethod(dataClass, "getMapping");
    }
    
    /**
     * Turns every row into a map, typing each column by the model property of the same name; the
     * cursor is consumed and closed here.
     */
    public static List<AbstractMap<String, Object>> arrayDataFromCursor(Cursor cursor, Class dataClass) {
        cursor.moveToFirst();
        List<AbstractMap<String, Object>> arrayData = new ArrayList();
        while (!cursor.isAfterLast()) {
            AbstractMap<String, Object> objectData = new HashMap();
            for (String columnName: cursor.getColumnNames()) {
                Class type = GDParser.classOfProperty(columnName, dataClass);
                String sqliteType = GDSqliteDatabase.sqliteTypeFromClass(type);
                if (sqliteType.equals("TEXT")) {
                    objectData.put(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                } else if (sqliteType.equals("INTEGER")) {
                    objectData.put(columnName, new Long(cursor.getLong(cursor.getColumnIndex(columnName))));
                }
            }
            arrayData.add(objectData);
            cursor.moveToNext();
        }
        cursor.close();
        return arrayData;
    }

}
