/*
 * A process-wide static map that hands objects between components by string key. Values stay until
 * they are overwritten, and a key that was never set returns null.
 */
package com.calvitix.avachat.components.utils;

import java.util.AbstractMap;
import java.util.HashMap;

public class IntentHelper {
	private static AbstractMap<String, Object> data = new HashMap<>();

	public static void setObject(String key, Object object) {
		data.put(key, object);
	}

	public static Object getObject(String key) {
		Object object = data.get(key);
		return object;
	}
}
