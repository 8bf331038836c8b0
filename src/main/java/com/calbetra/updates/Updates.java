package com.calbetra.updates;

import com.calbetra.data.ValueUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the changes that one user step makes.
 */
public class Updates
{
	private final List<ValueUpdate> updates = new ArrayList<ValueUpdate>();

	public void add(ValueUpdate update) {
		updates.add(update);
	}

	public List<ValueUpdate> getUpdates() {
		return updates;
	}
}
