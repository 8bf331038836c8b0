/*
 * Gives adapters one place to read and write node values: init stores the model, data and context,
 * and every read or write hands these to the model. The public overloads let a caller swap in
 * other data or another context, while the adapter supplies the rest. Each call to the model is
 * wrapped so that an exception is logged with the key and context and is not thrown. init must run
 * before any other method, because model is null until then.
 */
package com.calbetra.model.adapter;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.logging.LoggerProvider;
import com.calbetra.model.Model;
import com.calbetra.model.ValueNode;
import com.calbetra.updates.Updates;

/**
 * Holds the adapter's model, data and context, and reads and writes the values of its nodes.
 * Failed reads and writes are logged; a failed read gives null.
 */
public abstract class AbstractModelAdapter implements IModelAdapter, LoggerProvider
{
	/**
	 * Null until init runs; subclasses read it directly.
	 */
	protected Model model;
	private DataModel data;
	private Context context;

	@Override
	public void init(Model model, DataModel data, Context context) {
		this.model = model;
		this.data = data;
		this.context = context;
	}

	public Model getModel() {
		return model;
	}

	/** The data of the adapter's document. */
	public DataModel getContext() {
		return data;
	}

	/** The version key of the adapter's model: its major version. */
	public Object getVersionKey() {
		// Not wrapped in a try, so calling this before init throws a NullPointerException.
		return Integer.valueOf(model.getMajorVersion());
	}

	/** The value of the node in the adapter's data and context. */
	public Object readValue(String key) {
		return read(data, context, key);
	}

	/** The value of the node in the given data at the adapter's context. */
	public Object getValue(DataModel data, String key) {
		return read(data, context, key);
	}

	/** The value of the node in the adapter's data at the given context. */
	public Object getValue(Context context, String key) {
		return read(data, context, key);
	}

	/**
	 * Any exception from the model, including one from a null model before init, becomes a logged
	 * error and a null result, so a caller cannot tell a failure from an empty value.
	 */
	private Object read(DataModel data, Context context, String key) {
		try {
			return model.getValue(data, context, key);
		} catch (Exception e) {
			getLogger().error("#getValue: error reading {} at {}", key, context, e);
			return null;
		}
	}

	/** Writes a user's value into the node in the given data at the adapter's context. */
	public void applyValue(DataModel data, String key, Object value, Updates updates) {
		write(data, key, value, updates, ValueNode.UpdateSource.USER);
	}

	/** Writes into the node in the adapter's data and context on behalf of the source. */
	public void applyValue(String key, Object value, Updates updates, ValueNode.UpdateSource source) {
		write(data, key, value, updates, source);
	}

	/**
	 * A failing write is logged and not rethrown, so nothing reports the failure to the caller.
	 */
	private void write(DataModel data, String key, Object value, Updates updates, ValueNode.UpdateSource source) {
		try {
			model.updateValue(data, context, key, value, updates, source);
		} catch (Exception e) {
			getLogger().error("#applyValue: error writing {} at {}", key, context, e);
		}
	}
}
