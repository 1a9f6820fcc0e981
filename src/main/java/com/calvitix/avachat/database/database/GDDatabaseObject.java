/*
 * Base class for persisted model objects. Its static hooks describe a subclass's columns, relation
 * mapping and primary key, and are found by reflection rather than by overriding.
 * applyDataFromObject merges another instance into this one through ObjectUtils property access,
 * and reports whether anything changed.
 */
package com.calvitix.avachat.database.database;

import android.util.Log;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.utils.ObjectUtils;

import java.util.AbstractMap;
import java.util.List;

public class GDDatabaseObject {
    private ACController controller;

    public GDDatabaseObject(ACController controller) {
        this.controller = controller;
    }

    public ACController getController() {
        return controller;
    }

    /**
     * Returns null here; subclasses declare their own static method of the same name, since
     * callers resolve it by reflection on the concrete class.
     */
    public static List<String> getSqliteMapping() {
        return null;
    }

    /**
     * Defaults to the full column list, whatever getSqliteMapping returns.
     */
    public static List<String> getSqliteRequiredMapping() {
        return getSqliteMapping();
    }

    public static AbstractMap<String, String> getMapping() {
        return null;
    }

    /**
     * The default key property is "id"; a subclass hides this static method to use another field.
     */
    public static String getPrimaryKey() {
        return "id";
    }

    /**
     * If the primary keys differ, it logs, copies nothing and returns true. If they match, it
     * copies relation and column values from object and returns true only when something was
     * written. A null value in object never clears a value here. Example: a column where this has
     * "a" and object has "b" becomes "b" and sets changed; a column where object has null is left
     * as is.
     */
    public boolean applyDataFromObject(GDDatabaseObject object) {
        boolean changed = false;
        String primaryKey = (String) ObjectUtils.callStaticMethod(this.getClass(), "getPrimaryKey");
        Object thisId = ObjectUtils.valueOfProperty(primaryKey, this);
        Object objectId = ObjectUtils.valueOfProperty(primaryKey, object);
        if (!thisId.equals(objectId)) {
            Log.d("avachat", String.format("Applying 2 different object data class %s, %s:  %s %s", this.getClass().getSimpleName(), primaryKey, thisId.toString(), String.valueOf(objectId)));
            changed = true;
        } else {
            // Only the mapping's values (destination attributes) are read; its keys are used just
            // to iterate.
            AbstractMap<String, String> mapping = GDSqliteDatabase.additionalMappingFromClass(object.getClass());
            if (mapping != null) {
                for (String attribute : mapping.keySet()) {
                    String destAttribute = mapping.get(attribute);
                    GDDatabaseObject value = (GDDatabaseObject) ObjectUtils.valueOfProperty(destAttribute, object);
                    if (value != null) {
                        GDDatabaseObject oldValue = (GDDatabaseObject) ObjectUtils.valueOfProperty(destAttribute, this);
                        String idKey = (String) ObjectUtils.callStaticMethod(value.getClass(), "getPrimaryKey");
                        // Related objects are compared by their own primary key, not by equals.
                        // The related value is replaced when this side is null or the ids differ.
                        if (oldValue == null  || !ObjectUtils.valueOfProperty(idKey, oldValue).equals(ObjectUtils.valueOfProperty(idKey, value))) {
                            changed = true;
                            ObjectUtils.setValueForProperty(destAttribute, value, this);
                        }
                    }
                }
            }
            List<String> sqliteMapping = GDSqliteDatabase.sqliteMappingFromClass(object.getClass());
            for (String attribute : sqliteMapping) {
                Object value = ObjectUtils.valueOfProperty(attribute, object);
                if (value != null) {
                    Object oldValue = ObjectUtils.valueOfProperty(attribute, this);
                    if (oldValue == null  || !oldValue.equals(value)) {
                        changed = true;
                        ObjectUtils.setValueForProperty(attribute, value, this);
                    }
                }
            }
        }
        return changed;
    }
}
