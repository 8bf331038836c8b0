/*
 * Changes the row list that a context holds for this table: rows can be appended, inserted at an
 * index, deleted by index or all cleared. Each change adds a ValueUpdate with the row context and
 * the table id to Updates when Updates is not null. Index arguments are checked against the
 * current size, and an index out of range raises ContextException.
 */
package com.calbetra.model;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.GroupException;
import com.calbetra.data.ValueUpdate;
import com.calbetra.updates.Updates;

import java.util.List;

/**
 * A group whose rows can be added, inserted, deleted and cleared.
 */
public class TableNode extends GroupNode
{
	public TableNode(Model model, String id, GroupNode parent) {
		super(model, id, parent);
	}

	public int size(DataModel base, Context context) throws GroupException {
		return rows(base, context).size();
	}

	/** The rows held by the context; the flag is the form engine's and counts rows the same way. */
	public int size(DataModel base, Context context, boolean all) throws GroupException {
		return size(base, context);
	}

	public Context appendRow(DataModel base, Context context, Updates updates) throws GroupException {
		// Appending is inserting at the current size, for example at index 2 when two rows exist.
		return insertRow(base, context, size(base, context), updates);
	}

	public Context insertRow(DataModel base, Context context, int index, Updates updates) throws GroupException {
		// The new row is built under the owner, so inserting while at a row of this table adds a
		// sibling rather than a nested row.
		Context row = newRow(owner(context));
		// List.add accepts index equal to size; an index outside 0 to size throws
		// IndexOutOfBoundsException after the row id was already taken.
		rows(base, context).add(index, row);
		record(row, updates);
		return row;
	}

	public void deleteRow(DataModel base, Context context, int index, Updates updates) throws GroupException, ContextException {
		record(rows(base, context).remove(checkIndex(base, context, index)), updates);
	}

	public void clearAll(DataModel base, Context context, Updates updates) throws GroupException {
		List<Context> rows = rows(base, context);
		for (Context row : rows) record(row, updates);
		rows.clear();
	}

	/** The position of the row among the rows held by the context, or -1. */
	public int indexOf(DataModel base, Context context, Context row) throws GroupException, ContainerException {
		if (row == null)
			throw new ContainerException("No row to look up in " + getId());
		// Uses Context equality, so any context with the same path is found.
		return rows(base, context).indexOf(row);
	}

	public Context getEntryContext(DataModel base, Context context, int index) throws GroupException, ContextException {
		return rows(base, context).get(checkIndex(base, context, index));
	}

	private int checkIndex(DataModel base, Context context, int index) throws GroupException, ContextException {
		if (index < 0 || index >= size(base, context))
			throw new ContextException("No row " + index + " in " + getId() + context);
		return index;
	}

	private void record(Context row, Updates updates) {
		if (updates != null) updates.add(new ValueUpdate(row, getId()));
	}
}
