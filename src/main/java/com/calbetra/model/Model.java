/*
 * Collects a form's nodes by id, filled by Node's constructor, and routes value reads and writes
 * by id to the ValueNode with that id. Unknown ids and ids of non-value nodes give GroupException
 * rather than null, so callers learn which node was missing.
 */
package com.calbetra.model;

import com.calbetra.core.delegate.VersionDescriptor;
import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.GroupException;
import com.calbetra.updates.Updates;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The definition of a form: its nodes by id and the descriptor of its version.
 */
public class Model
{
	/**
	 * LinkedHashMap keeps getNodes in creation order, and a second node with the same id replaces
	 * the first.
	 */
	private final Map<String,Node> nodes = new LinkedHashMap<String,Node>();
	private final int majorVersion;
	private final VersionDescriptor versionDescriptor;

	public Model(int majorVersion, VersionDescriptor versionDescriptor) {
		this.majorVersion = majorVersion;
		this.versionDescriptor = versionDescriptor;
	}

	void add(Node node) {
		nodes.put(node.getId(), node);
	}

	/** The node with the id, or null. */
	public Node getNode(String id) {
		// A null id returns null here instead of failing; valueNode turns that null into a
		// GroupException.
		return id == null ? null : nodes.get(id);
	}

	public Collection<Node> getNodes() {
		return nodes.values();
	}

	public Object getValue(DataModel base, Context context, String id) throws GroupException {
		return valueNode(id).getValue(base, context);
	}

	public com.calbetra.model.action.UpdateAction updateValue(DataModel base, Context context, String id, Object value, Updates updates,
			ValueNode.UpdateSource source) throws GroupException, ConstraintsException {
		return valueNode(id).updateValue(base, context, value, updates, source);
	}

	private ValueNode valueNode(String id) throws GroupException {
		Node node = getNode(id);
		if (!(node instanceof ValueNode))
			throw new GroupException("No value node " + id);
		return (ValueNode) node;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public VersionDescriptor getVersionDescriptor() {
		return versionDescriptor;
	}
}
