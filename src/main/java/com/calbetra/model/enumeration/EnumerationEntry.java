/*
 * The read-only view of one enumeration choice, which the enumeration lists and the form shows.
 */
package com.calbetra.model.enumeration;

/**
 * One choice of an enumeration: its key, the keys of its texts, its value and whether it is
 * excluded (kept only so that a stored old key still shows its text, not offered for choice).
 */
public interface EnumerationEntry
{
	String	getKey			();
	String	getTextKey		();
	String	getShortTextKey	();
	Object	getValue		();
	boolean	isExcluded		();
}
