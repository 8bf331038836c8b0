/*
 * Turns the entries a subclass builds into the list offered for choice, putting the keys the
 * caller may no longer use in front as excluded entries.
 */
package com.calbetra.model.enumeration;

import com.calbetra.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * An enumeration whose entries a subclass builds (buildEnumerations) and whose texts it resolves
 * per locale (getEntryText).
 */
public abstract class AbstractStaticEnumeration implements LoggerProvider
{
	/**
	 * The text of the entry with the text key in the locale; throws MissingResourceException when
	 * there is none.
	 */
	public abstract String getEntryText(Locale locale, String key, Object... params) throws MissingResourceException;

	/**
	 * The entries, built anew on each call; an enumeration that builds none is empty.
	 */
	protected List<EnumerationEntry> buildEnumerations() {
		return new ArrayList<EnumerationEntry>();
	}

	public List<EnumerationEntry> getEnumerations() {
		return getEnumerations(null);
	}

	/**
	 * The keys not to use come first as excluded entries, then the built entries other than them.
	 */
	public List<EnumerationEntry> getEnumerations(List<String> doNotUseKeys) {
		List<EnumerationEntry> enums = new ArrayList<EnumerationEntry>();
		if (doNotUseKeys != null) {
			// Each such key becomes an entry whose text key and value are the key itself; a key
			// listed twice gives two entries, and a key that is not built still appears.
			for (String key : doNotUseKeys)
				enums.add(new StaticEnumerationEntry(key, null, key, null, true));
		}
		// Example: built entries A, B and C with doNotUseKeys [B] give B (excluded), A, C, while a
		// null or empty list gives A, B, C.
		for (EnumerationEntry e : buildEnumerations()) {
			if (doNotUseKeys == null || !doNotUseKeys.contains(e.getKey()))
				enums.add(e);
		}
		return enums;
	}

}
