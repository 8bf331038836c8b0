/*
 * An immutable action pairing a ValueUpdate with the ValueNode.UpdateSource that caused it, so the
 * engine can apply the write and know who made it.
 */
package com.calbetra.model.action;

import com.calbetra.data.ValueUpdate;
import com.calbetra.model.ValueNode;

/**
 * A value write: the changed value and who made it.
 */
public class UpdateAction implements Action
{
	private final ValueUpdate update;
	private final ValueNode.UpdateSource source;

	public UpdateAction(ValueUpdate update, ValueNode.UpdateSource source) {
		this.update = update;
		this.source = source;
	}

	public ValueUpdate getUpdate() {
		return update;
	}

	public ValueNode.UpdateSource getSource() {
		return source;
	}
}
