/*
 * Reads and writes public fields and calls public no-argument static methods by name through
 * reflection; every failure is swallowed and turns into null or a log line.
 */
package com.calvitix.avachat.components.utils;

import android.util.Log;

import java.lang.reflect.Field;

public class ObjectUtils {
    public static Object valueOfProperty(String key, Object object) {
        if (object == null) {
            return null;
        }
        try {
            // getField finds only public fields, inherited ones included; a missing or non-public
            // field also gives null, the same as a field that holds null.
            return object.getClass().getField(key).get(object);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setValueForProperty(String key, Object value, Object object) {
        // A null object fails inside the try and is only logged.
        try {
            Field field = object.getClass().getField(key);
            field.set(object, value);
        } catch (Exception e) {
            Log.d("avachat", String.format("cannot set %s: %s", key, e.toString()));
        }
    }

    public static Object callStaticMethod(Class dataClass, String methodName) {
        try {
            // Passing null as the target works only for static methods; exceptions thrown by the
            // method itself are caught too and give null.
            return dataClass.getMethod(methodName).invoke(null);
        } catch (Exception e) {
            Log.d("avachat", String.format("cannot call %s.%s: %s", dataClass.getSimpleName(), methodName, e.toString()));
            return null;
        }
    }
}
