/*
 * Describes what code needs from a program version: localized texts and messages, its message
 * codes and its securities databases. The text methods throw MissingResourceException for unknown
 * keys. hasOfflineDB tells whether an offline database exists alongside getOfflineDB.
 */
package com.calbetra.core.delegate;

import com.calbetra.core.Delegate;
import com.calbetra.securities.ISecuritiesDB;
import com.calbetra.securities.pasta.MessageCodes;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * A version of the program as the program hands it in: its texts, message codes and its online
 * and offline securities DB.
 */
public interface VersionDescriptor extends Delegate
{
	String getText(String key, Locale locale) throws MissingResourceException;
	String formatText(Locale locale, String key, Object... params) throws MissingResourceException;
	String getMessage(Locale locale, String key) throws MissingResourceException;
	MessageCodes getMessageCodes();
	ISecuritiesDB getOnlineDB();
	boolean hasOfflineDB();
	ISecuritiesDB getOfflineDB();
}
