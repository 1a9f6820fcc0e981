/*
 * Builds a readable device name from the build manufacturer and model, dropping the manufacturer
 * when the model already starts with it, and caches the result in a static field.
 */
package com.calvitix.avachat.components.utils;

import android.os.Build;
import android.text.TextUtils;

public class Devices {
	private static String sDeviceName;

	/** Returns the consumer friendly device name */
	public static String getDeviceName() {
		// After the first call the cached name is always returned.
		if (sDeviceName != null) {
			return sDeviceName;
		}

		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;

		// For example, manufacturer "acme" with model "acme z1" gives "Acme Z1".
		if (model.startsWith(manufacturer)) {
			sDeviceName = capitalize(model);
		} else if (manufacturer.equalsIgnoreCase("HTC")) {
			// make sure "HTC" is fully capitalized.
			sDeviceName = "HTC " + model;
		} else {
			sDeviceName = capitalize(manufacturer) + " " + model;
		}
		return sDeviceName;
	}

	/**
	 * Uppercases the first letter at the start and after each whitespace. Characters that are not
	 * letters pass through and keep the flag set, so "1abc" becomes "1Abc". Null or empty input is
	 * returned as is.
	 */
	private static final String capitalize(String string) {
		if (!TextUtils.isEmpty(string)) {
			char[] arr = string.toCharArray();
			boolean capitalizeNext = true;
			String phrase = "";
			for (char c : arr) {
				if (capitalizeNext && Character.isLetter(c)) {
					phrase += Character.toUpperCase(c);
					capitalizeNext = false;
					continue;
				} else if (Character.isWhitespace(c)) {
					capitalizeNext = true;
				}
				phrase += c;
			}
			string = phrase;
		}
		return string;
	}

	private Devices() {

	}

}
