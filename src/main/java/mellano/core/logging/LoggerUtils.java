/*
 * Reads logger settings either from a map of options, matching keys without regard to case, or
 * from the java.util.logging LogManager configuration, and converts the text to strings, ints,
 * booleans, locales or levels. Map readers and property readers both hand the raw text to the same
 * string-level parsers, which return the caller's default when the text is null, empty or cannot
 * be parsed.
 */
package mellano.core.logging;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.LogManager;

/**
 * Utility functions for parsing strings representing logger properties.
 */
class LoggerUtils {

	static Locale getLocale(String strLocale) {
		if (strLocale == null || strLocale.length() == 0) {
			return Locale.getDefault();
		}

		// "en_US_POSIX" gives language, country and variant; "en_US" gives two parts; "en" gives
		// one. A lone "_" splits into no parts and falls through to the default below.
		String[] split = strLocale.split("_");
		if (split.length == 3) {
			return new Locale(split[0], split[1], split[2]);
		} else if (split.length == 2) {
			return new Locale(split[0], split[1]);
		} else if (split.length == 1) {
			return new Locale(split[0]);
		}

		return Locale.getDefault();
	}

	// Parameter utility methods
	//

	// search for key in map and return its value
	// ignore case
	static String getString(Map input, String name, String def) {
		// Every entry is scanned instead of calling get, so that "Level" and "level" both match;
		// if several keys match, the last one seen in iteration order wins.
		Iterator iter = input.entrySet().iterator();
		Map.Entry entry = null;
		// Starting empty means a missing key reaches getString below and yields def.
		String val = "";
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			if (name.compareToIgnoreCase((String) entry.getKey()) == 0) {
				val = (String) entry.getValue();
			}
		}
		return getString(val, def);
	}

	static int getInt(Map input, String name, int def) {
		return getInt(getString(input, name, ""), def);
	}

	static boolean getBoolean(Map input, String name, boolean def) {
		return getBoolean(getString(input, name, ""), def);
	}

	static Locale getLocale(Map input, String name, Locale def) {
		return getLocale(getString(input, name, ""), def);
	}

	static LogLevel getLevel(Map input, String name, LogLevel def) {
		return LogLevel.parse(getString(input, name, ""), def);
	}

	// read properties from the LogManager configuration
	static String getProperty(String name) {
		return LogManager.getLogManager().getProperty(name);
	}

	static String getStringProp(String name, String def) {
		return getString(getProperty(name), def);
	}

	static int getIntProp(String name, int def) {
		return getInt(getProperty(name), def);
	}

	static Locale getLocaleProp(String name, Locale def) {
		return getLocale(getProperty(name), def);
	}

	static boolean getBooleanProp(String name, boolean def) {
		return getBoolean(getProperty(name), def);
	}

	static LogLevel getLevelProp(String name, LogLevel def) {
		return LogLevel.parse(getProperty(name), def);
	}

	// return string if it is not null or empty
	static String getString(String name, String def) {
		String ret = def;
		if (name != null && name.length() > 0) {
			// The length check runs before trimming, so a whitespace-only value returns an empty
			// string, not def.
			ret = name.trim();
		}
		return ret;
	}

	// parse int
	static int getInt(String name, int def) {
		int ret = def;
		try {
			if (name != null && name.length() > 0) {
				// Text such as "12a" throws NumberFormatException, which is caught, so def is
				// kept.
				ret = Integer.parseInt(name.trim());
			}
		} catch (Exception ex) {
			// do nothing
		}
		return ret;
	}

	// parse boolean
	static boolean getBoolean(String name, boolean def) {
		boolean ret = def;
		try {
			if (name != null && name.length() > 0) {
				// Boolean.valueOf is true only for "true" in any case; other non-empty text such
				// as "yes" gives false, not def.
				ret = Boolean.valueOf(name.trim());
			}
		} catch (Exception ex) {
			// do nothing
		}
		return ret;
	}

	// parse Locale
	static Locale getLocale(String name, Locale def) {
		Locale ret = def;
		if (name != null && name.length() > 0) {
			ret = getLocale(name);
		}
		return ret;
	}
}
