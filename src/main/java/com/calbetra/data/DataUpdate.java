/*
 * Wraps the document and context of a changed value in an EntryId, from which
 * ValueNode.getValue(DataUpdate) reads the value back.
 */
package com.calbetra.data;

/**
 * The change of a value that a change handler is invoked for: the entry whose value changed.
 */
public class DataUpdate
{
	private final EntryId entryId;

	public DataUpdate(DataModel data, Context entry) {
		this.entryId = new EntryId(data, entry);
	}

	public EntryId getEntryId() {
		return entryId;
	}

	public Context getEntry() {
		return entryId.getContext();
	}
}
