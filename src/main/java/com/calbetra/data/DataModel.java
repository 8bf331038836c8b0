/*
 * Serves as the identity key for one document's values. It does not override equals, so two
 * instances with the same name are still different documents.
 */
package com.calbetra.data;

/**
 * The data of one document. Every value a node keeps is kept per DataModel and Context, so two
 * documents of the same form never share values.
 */
public class DataModel
{
	private final String name;

	public DataModel(String name) {
		this.name = name;
	}

	/** The entry of this document at the given context. */
	public EntryId withContext(Context context) {
		return new EntryId(this, context);
	}

	@Override
	public String toString() {
		return "DataModel[" + name + "]";
	}
}
