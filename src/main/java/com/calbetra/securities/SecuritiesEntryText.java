/*
 * Looks up the texts of instrument codes in one properties bundle and offers three outcomes for a
 * missing text: an exception, null, or the key itself.
 */
package com.calbetra.securities;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the instrument codes (categories such as "SHARE", types such as "SHARE.COMMON", and their
 * ".short" forms) from the SecuritiesEntryText properties shipped beside this class. The default
 * properties are German, and a language without its own file gets them whatever the JVM's
 * default locale is.
 */
public class SecuritiesEntryText
{
	private static final String BUNDLE = "com.calbetra.securities.SecuritiesEntryText";
	/**
	 * The no-fallback control keeps ResourceBundle from trying the default locale after the
	 * requested one, so only the requested locale's properties and the base properties are
	 * searched.
	 */
	private static final ResourceBundle.Control CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	/**
	 * A null locale means the default locale.
	 */
	public static String getText(String key, Locale locale) throws MissingResourceException {
		// Turned into a MissingResourceException because ResourceBundle.getString throws a
		// NullPointerException for a null key.
		if (key == null)
			throw new MissingResourceException("No text for a null key", BUNDLE, null);
		return ResourceBundle.getBundle(BUNDLE, locale != null ? locale : Locale.getDefault(), CONTROL).getString(key);
	}

	/**
	 * Like getText, but null when there is no text.
	 */
	public static String lookup(String key, Locale locale) {
		// A bundle that cannot be found also throws MissingResourceException, so it too gives
		// null.
		try {
			return getText(key, locale);
		}
		catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Like getText, but the key itself when there is no text.
	 */
	public static String lookupOrKey(String key, Locale locale) {
		String text = lookup(key, locale);
		// Example: with no entry for "SHARE.COMMON", the result is "SHARE.COMMON" itself.
		return text != null ? text : key;
	}
}
