/*
 * Holds a group's child nodes and, for each document, the row contexts that each owner context
 * contains, in insertion order. Reads at any context are mapped to the owner through
 * BasicContext.ownerOf. So reading at a row of this group, or at one of its descendants, gives the
 * same list as reading at the owner. Subclasses change rows through rows() and create contexts
 * with newRow().
 */
package com.calbetra.model;

import com.calbetra.data.BasicContext;
import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.GroupException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node whose child nodes hold one value per entry row. The rows are kept per document and per
 * the context that holds them, in order.
 */
public class GroupNode extends Node
{
	private final List<Node> children = new ArrayList<Node>();
	private final Map<DataModel,Map<Context,List<Context>>> rows = new HashMap<DataModel,Map<Context,List<Context>>>();
	/**
	 * Counts row ids for this node across all documents and owners, so every new row context of
	 * this group is distinct.
	 */
	private long lastRowId;

	public GroupNode(Model model, String id, GroupNode parent) {
		super(model, id, parent);
	}

	void addChild(Node child) {
		children.add(child);
	}

	public List<Node> getChildren() {
		return children;
	}

	/** The row contexts of this group held by the context; a row of this group names its siblings. */
	public List<Context> getEntryContexts(DataModel base, Context context) throws GroupException {
		return new ArrayList<Context>(rows(base, context));
	}

	protected List<Context> rows(DataModel base, Context context) throws GroupException {
		if (base == null)
			throw new GroupException("No data to read the rows of " + getId() + " from");
		// Creates the per-document map and per-owner list on first access, so an unknown owner
		// gives an empty list that later additions fill.
		return rows.computeIfAbsent(base, k -> new HashMap<Context,List<Context>>())
				.computeIfAbsent(owner(context), k -> new ArrayList<Context>());
	}

	/** The context that holds the rows of this group when read at the context. */
	protected Context owner(Context context) {
		return new BasicContext(context.getPath()).ownerOf(getId());
	}

	/** Creates the context of a new row held by the owner context, without adding it. */
	protected Context newRow(Context owner) {
		return new BasicContext(owner.getPath()).row(getId(), ++lastRowId);
	}
}
