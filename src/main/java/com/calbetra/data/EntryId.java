/*
 * Pairs a document with a context. It has no equals or hashCode, so two EntryIds are equal only
 * when they are the same object.
 */
package com.calbetra.data;

/**
 * An entry of a document: its data and the context inside it.
 */
public class EntryId
{
	private final DataModel key;
	private final Context context;

	public EntryId(DataModel key, Context context) {
		this.key = key;
		this.context = context;
	}

	public DataModel getKey() {
		return key;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public String toString() {
		return key + "" + context;
	}
}
