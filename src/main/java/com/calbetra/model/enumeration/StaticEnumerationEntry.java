/*
 * An immutable entry whose getters fill gaps from other fields, so an entry built with only a key
 * and a text key still answers every getter.
 */
package com.calbetra.model.enumeration;

/**
 * An enumeration entry fixed at construction.
 */
public class StaticEnumerationEntry implements EnumerationEntry
{
	private final String key;
	private final String shortTextKey;
	private final String textKey;
	private final Object value;
	private final boolean excluded;

	public StaticEnumerationEntry(String key, String textKey) {
		// No short text key, the key as value, and not excluded.
		this(key, null, textKey, null, false);
	}

	/**
	 * A null shortTextKey falls back to the textKey, a null value to the key.
	 */
	public StaticEnumerationEntry(String key, String shortTextKey, String textKey, Object value, boolean excluded) {
		this.key = key;
		this.shortTextKey = shortTextKey;
		this.textKey = textKey;
		this.value = value;
		this.excluded = excluded;
	}

	@Override
	public String getKey() {
		return key;
	}
	@Override
	public String getTextKey() {
		return textKey;
	}
	@Override
	public String getShortTextKey() {
		return shortTextKey != null ? shortTextKey : textKey;
	}
	@Override
	public Object getValue() {
		// Example: new StaticEnumerationEntry("A", "t.a").getValue() returns "A", and
		// getShortTextKey() returns "t.a".
		return value != null ? value : key;
	}
	@Override
	public boolean isExcluded() {
		return excluded;
	}

	@Override
	public String toString() {
		// Marks excluded entries, e.g. "B (excluded)", for logs and debugging.
		return key + (excluded ? " (excluded)" : "");
	}
}
