/*
 * Names one changed node id in a context; table and value writes add these to Updates.
 */
package com.calbetra.data;

/**
 * One changed value: the node id and the context it changed in.
 */
public class ValueUpdate
{
	private final Context context;
	private final String id;

	public ValueUpdate(Context context, String id) {
		this.context = context;
		this.id = id;
	}

	public Context getContext() {
		return context;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return id + context;
	}
}
