/*
 * Turns maps of stored or received values into GDDatabaseObject instances, and converts dates to
 * and from strings. createObject and updateObject pass each map entry to setValueKey. setValueKey
 * looks up the public field's type by reflection and coerces the value to match it. DateFormat
 * instances live in one shared static cache. Their time zone is set on every call, because the
 * same cached instance serves both formatting and parsing.
 */
package com.calvitix.avachat.database.database;

import android.util.Log;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.utils.ObjectUtils;
import com.calvitix.avachat.components.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class GDParser {
    /**
     * Keys are the bare pattern, or the pattern joined with the locale's toString in the
     * four-argument stringFromDate. The bare-pattern entries are shared by stringFromDate and
     * dateFromString.
     */
    public static AbstractMap<String, DateFormat> cachedDf = new HashMap<>();
    /**
     * Whole-second pattern with a literal Z; SECONDARY_DATE_FORMAT adds milliseconds.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String SECONDARY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static String getDefaultFormat() {
        return DEFAULT_DATE_FORMAT;
    }

    public static String getSecondaryDefaultDateFormat() {
        return SECONDARY_DATE_FORMAT;
    }

    public static String stringFromDate(Date date, String dateFormat) {
        DateFormat df = cachedDf.get(dateFormat);
        if (df == null) {
            df = new SimpleDateFormat(dateFormat, Locale.getDefault());
            cachedDf.put(dateFormat, df);
        }
        // The zone is reset to the device default because dateFromString may have left this same
        // cached instance set to UTC.
        df.setTimeZone(TimeZone.getDefault());
        String reportDate = df.format(date);
        return reportDate;
    }

    public static String stringFromDate(Date date, String dateFormat, TimeZone timezone, Locale locale) {
        DateFormat df = cachedDf.get(dateFormat + locale);
        if (df == null) {
            df = new SimpleDateFormat(dateFormat, locale);
            cachedDf.put(dateFormat + locale, df);
        }
        // Entries are keyed by pattern plus locale, so one pattern used with two locales keeps two
        // formatter instances.
        df.setTimeZone(timezone);
        String reportDate = df.format(date);
        return reportDate;
    }

    /**
     * The string is parsed as UTC. On failure with DEFAULT_DATE_FORMAT, it retries once with
     * SECONDARY_DATE_FORMAT. That retry cannot recurse again because its format no longer equals
     * the default. Any other failure returns null.
     */
    public static Date dateFromString(String dateString, String dateFormat) {
        DateFormat df = cachedDf.get(dateFormat);
        if (df == null) {
            df = new SimpleDateFormat(dateFormat, Locale.getDefault());
            cachedDf.put(dateFormat, df);
        }
        df.setTimeZone(UTC);

        Date date = null;
        try {
            date = df.parse(dateString);
        } catch (ParseException e) {
            Log.d("avachat","exception" + e.getMessage());
            e.printStackTrace();
            // Dates with milliseconds fall back to the secondary format
            if (dateFormat.equals(DEFAULT_DATE_FORMAT)) {
                date = dateFromString(dateString, SECONDARY_DATE_FORMAT);
            }
        }
        return date;
    }

    /**
     * getField sees only public fields, including inherited ones. An unknown key logs and returns
     * null, which makes setValueKey skip the entry.
     */
    public static Class classOfProperty(String key, Class dataClass) {
        Field field;
        Class fieldClass = null;
        try {
            field = dataClass.getField(key);
            fieldClass = field.getType();
        } catch (NoSuchFieldException e) {
           Log.d("avachat","not found field " + key + " class " + dataClass.getSimpleName());
        }
        return fieldClass;
    }

    /**
     * Reads the subclass's static getMapping by reflection and returns null when that map is null.
     */
    public static String destKeyFromMappingKey(String key, GDDatabaseObject object) {
        AbstractMap<String, String> mapping = (AbstractMap<String, String>) ObjectUtils.callStaticMethod(object.getClass(), "getMapping");
        return mapping == null ? null : mapping.get(key);
    }

    /**
     * dataClass must declare a constructor taking an ACController; getDeclaredConstructor does not
     * look at superclass constructors. Any reflection failure prints the trace and returns null.
     */
    private static Object instanceOfClass(Class dataClass, ACController controller) {
        try {
            Object object = dataClass.getDeclaredConstructor(ACController.class).newInstance(controller);
            return object;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An empty dict returns null rather than a blank instance.
     */
    public static GDDatabaseObject createObject(Class dataClass, AbstractMap<String, Object> dict, ACController controller) {
        if (dict.size() > 0) {
            GDDatabaseObject object = (GDDatabaseObject) instanceOfClass(dataClass, controller);
            for (Map.Entry<String, Object> entry : dict.entrySet()) {
                setValueKey(object, entry.getKey(), entry.getValue());
            }
            return object;
        }
        return null;
    }

    public static void updateObject(GDDatabaseObject object, AbstractMap<String, Object> dict) {
        for (Map.Entry<String, Object> entry : dict.entrySet()) {
            setValueKey(object, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Null values are skipped, so a null never clears a field. A value is written only when a
     * branch below sets both finalKey and o.
     */
    private static void setValueKey(GDDatabaseObject object, String key, Object value) {
        if (value != null) {
            String finalKey = null;
            Class propertyClass = classOfProperty(key, object.getClass());
            if (propertyClass != null) {
                Object o = null;
                // An exact class match is assigned as is. That is why an Integer going into a Long
                // field falls through to the Number branch rather than this one.
                if (value.getClass() == propertyClass) {
                    finalKey = key;
                    o = value;
                } else if (propertyClass == Date.class) {
                    if (value instanceof Date) {
                        o = value;
                    } else {
                        // A String into a Date field is parsed with the default format
                        // (milliseconds are retried by dateFromString). If parsing fails, o stays
                        // null and the field keeps its value.
                        o = dateFromString((String) value, GDParser.getDefaultFormat());
                    }
                    finalKey = key;
                } else if (value instanceof AbstractMap) {

                } else if (value instanceof String && propertyClass == Long.class) {
                    finalKey = key;
                    // Example: "42" becomes 42L. A non-numeric string makes Long.valueOf throw
                    // NumberFormatException.
                    o = Long.valueOf(value.toString());
                } else if (value instanceof Long && propertyClass == String.class) {
                    finalKey = key;
                    o = value.toString();
                } else if (value instanceof Number && propertyClass == Long.class) {
                    finalKey = key;
                    o = Utils.castLong(value);
                } else if (value instanceof Number && propertyClass == Boolean.class) {
                    finalKey = key;
                    // intValue truncates, so 1 and 1.7 both give true, while 0, 2 and 0.9 give
                    // false.
                    if (((Number) value).intValue() == 1) {
                        o = new Boolean(true);
                    } else {
                        o = new Boolean(false);
                    }

                } else if (value instanceof Boolean) {
                    finalKey = key;
                    o = value;
                } else {
                    Log.d("avachat","need support for value " + value.toString() + " class " + value.getClass().toString() + " class " + propertyClass.getSimpleName() + " key " + key + " object " + object);
                }
                if (finalKey != null && o != null) {
                    ObjectUtils.setValueForProperty(finalKey, o, object);
                }
            }
        }
    }
}
