/*
 * Filters objects in memory with a predicate tree. A One leaf compares a stored value with a
 * property read through ObjectUtils, following a dotted path if given. And and Or nodes combine
 * child predicates, stopping at the first decisive result. filterArray runs the tree on each
 * element and keeps the matches in their original order.
 */
package com.calvitix.avachat.database.database;

import com.calvitix.avachat.components.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GDPredicate {
    /**
     * One is 3 and no constant uses 2; any type other than these three evaluates to false.
     */
    public static final int And = 0;
    public static final int Or = 1;
    public static final int One = 3;
    private String fieldName;
    private Object value;
    private int type;
    private ArrayList<GDPredicate> predicates;

    /**
     * A leaf matches when value.equals the property found at fieldName.
     */
    public GDPredicate(String fieldName, Object value) {
        this.type = One;
        this.fieldName = fieldName;
        this.value = value;
    }

    /**
     * The list is kept by reference, so later changes to it affect evaluation.
     */
    public GDPredicate(int type, ArrayList<GDPredicate> predicates) {
        this.type = type;
        this.predicates = predicates;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ArrayList<GDPredicate> getPredicates() {
        return predicates;
    }

    public void setPredicates(ArrayList<GDPredicate> predicates) {
        this.predicates = predicates;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean evaluateWithObject(Object object) {
        boolean ok = true;
        if (type == One) {
            // A dotted field name is followed property by property
            String[] fields = fieldName.split("\\.+");
            if (fields.length == 1) {
                Object valueProperty = ObjectUtils.valueOfProperty(fieldName, object);
                // Equality is called on the stored value, so a null property simply gives false.
                ok = value.equals(valueProperty);
            } else {
                Object currentObject = object;
                for (String field : fields) {
                    // Each step reads from the previous step's result. Example: "user.name" reads
                    // user from object, then name from that user.
                    currentObject = ObjectUtils.valueOfProperty(field, currentObject);
                }
                return value.equals(currentObject);
            }
        } else if (type == Or) {
            for (GDPredicate predicate : predicates) {
                if (predicate.evaluateWithObject(object)) {
                    return true;
                }
            }
            return false;
        } else if (type == And) {
            for (GDPredicate predicate : predicates) {
                if (!predicate.evaluateWithObject(object)) {
                    return false;
                }
            }
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Builds a new list and leaves the input untouched.
     */
    public List filterArray(List arrayList) {
        List newArray = new ArrayList(arrayList.size());
        for (Object object : arrayList) {
            if (evaluateWithObject(object)) {
                newArray.add(object);
            }
        }
        return newArray;
    }
}
