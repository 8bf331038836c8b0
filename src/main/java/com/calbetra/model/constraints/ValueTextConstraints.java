/*
 * Ties a value node to a map from its allowed values to their texts: check admits only the keys of
 * the map, and getValueText reads the node's current value and returns its text.
 */
package com.calbetra.model.constraints;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.GroupException;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ValueNode;

import java.util.Locale;
import java.util.Map;

/**
 * A choice among values, each shown by its text.
 */
public class ValueTextConstraints implements Constraints
{
	private final ValueNode node;
	private final Map<Object,String> texts;

	public ValueTextConstraints(ValueNode node, Map<Object,String> texts) {
		this.node = node;
		this.texts = texts;
	}

	/** The text of the node's value in the context; "" for no value. */
	public String getValueText(DataModel base, Context context, Locale locale) throws GroupException {
		// The read goes through the node, so a GroupException it throws reaches the caller.
		Object value = node.getValue(base, context);
		return value == null ? "" : texts.get(value);
	}

	@Override
	public void check(Object value) throws ConstraintsException {
		// containsKey uses equals, so an Integer 1 does not match a Long key 1.
		if (value != null && !texts.containsKey(value))
			throw new ConstraintsException("Not a choice of " + node.getId() + ": " + value);
	}
}
