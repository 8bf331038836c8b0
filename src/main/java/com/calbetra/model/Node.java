/*
 * Base of all form nodes. Constructing one adds it to its model's node map and to its parent's
 * child list, so the tree is built only by calling constructors, parents before children. The
 * label defaults to the version text keyed by the node id, and a missing text gives
 * MissingResourceException.
 */
package com.calbetra.model;

import com.calbetra.core.delegate.VersionDescriptor;
import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.GroupException;

import java.util.Locale;

/**
 * A node of a form. It registers itself with its model and its parent group.
 */
public abstract class Node
{
	private final Model model;
	private final String id;
	private final GroupNode parent;

	protected Node(Model model, String id, GroupNode parent) {
		this.model = model;
		this.id = id;
		this.parent = parent;
		model.add(this);
		if (parent != null) parent.addChild(this);
	}

	public Model getModel() {
		return model;
	}

	public String getId() {
		return id;
	}

	public GroupNode getParent() {
		return parent;
	}

	/** The label is the version's text of the node id. */
	public String getLabelText(VersionDescriptor descriptor, DataModel base, Context context, Locale locale) throws GroupException {
		return descriptor.getText(id, locale);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
