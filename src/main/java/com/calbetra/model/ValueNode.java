/*
 * Stores a node's values in three maps keyed by document and then by context: entered, calculated
 * and imported values. Reads prefer an entered value and fall back to the calculated one only when
 * the node is marked calculated, so writing null or resetting uncovers the calculation. Every
 * write builds a ValueUpdate for its context and returns an UpdateAction. The update is added to
 * Updates only when a collector is given and the source is not NONE.
 */
package com.calbetra.model;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.DataUpdate;
import com.calbetra.data.GroupException;
import com.calbetra.data.ValueUpdate;
import com.calbetra.model.action.UpdateAction;
import com.calbetra.model.constraints.Constraints;
import com.calbetra.updates.Updates;

import java.util.HashMap;
import java.util.Map;

/**
 * A node holding one value per document and context. A calculated node shows its calculated value
 * until a value is entered; writing null returns it to the calculated value.
 */
public class ValueNode extends Node
{
	/** Who a write comes from: the user, the program, or nobody (the write is not recorded). */
	public enum UpdateSource { USER, INTERNAL, NONE }

	private final Map<DataModel,Map<Context,Object>> values = new HashMap<DataModel,Map<Context,Object>>();
	private final Map<DataModel,Map<Context,Object>> calculatedValues = new HashMap<DataModel,Map<Context,Object>>();
	private final Map<DataModel,Map<Context,Object>> importedValues = new HashMap<DataModel,Map<Context,Object>>();
	private Constraints constraints;
	private boolean calculated;
	private boolean visible = true;

	public ValueNode(Model model, String id, GroupNode parent) {
		super(model, id, parent);
	}

	public Object getValue(DataModel base, Context context) throws GroupException {
		return read(check(base), context);
	}

	/** The value of the entry that the update names. */
	public Object getValue(DataUpdate update) {
		return read(update.getEntryId().getKey(), update.getEntry());
	}

	private Object read(DataModel base, Context context) {
		Object value = cell(values, base, context);
		// Example: entered null with calculated 5 reads as 5; entered 3 reads as 3 whatever was
		// calculated.
		if (value == null && calculated)
			value = cell(calculatedValues, base, context);
		return value;
	}

	public UpdateAction updateValue(DataModel base, Context context, Object value, Updates updates, UpdateSource source)
			throws ConstraintsException {
		// Constraints are checked before storing, so a rejected value leaves the old one in place.
		if (constraints != null)
			constraints.check(value);
		// A null value is stored as an entry but reads like no entry, so it also uncovers the
		// calculated value.
		cells(values, base).put(context, value);
		return record(context, updates, source);
	}

	/** Resets the entered value, so a calculated node shows its calculated value again. */
	public UpdateAction resetValue(DataModel base, Context context, Updates updates, UpdateSource source) {
		cells(values, base).remove(context);
		return record(context, updates, source);
	}

	/** Stores the calculated value of a calculated node; an entered value still takes precedence. */
	public UpdateAction setCalculatedValue(DataModel base, Context context, Object value, Updates updates, UpdateSource source) {
		cells(calculatedValues, base).put(context, value);
		return record(context, updates, source);
	}

	private UpdateAction record(Context context, Updates updates, UpdateSource source) {
		ValueUpdate update = new ValueUpdate(context, getId());
		// With source NONE an UpdateAction is still returned, but nothing reaches the collector.
		if (updates != null && source != UpdateSource.NONE)
			updates.add(update);
		return new UpdateAction(update, source);
	}

	private DataModel check(DataModel base) throws GroupException {
		if (base == null)
			throw new GroupException("No data to read " + getId() + " from");
		return base;
	}

	private static Object cell(Map<DataModel,Map<Context,Object>> map, DataModel base, Context context) {
		Map<Context,Object> cells = map.get(base);
		return cells == null ? null : cells.get(context);
	}

	private static Map<Context,Object> cells(Map<DataModel,Map<Context,Object>> map, DataModel base) {
		// Creates the document's map on first write, while reads through cell never create one.
		return map.computeIfAbsent(base, k -> new HashMap<Context,Object>());
	}

	/** True when the node is calculated and no value was entered in the context. */
	public boolean isCalculated(DataModel base, Context context) {
		// A non-null entered value means the value shown is not the calculated one.
		return calculated && cell(values, base, context) == null;
	}

	public void setCalculated(boolean calculated) {
		this.calculated = calculated;
	}

	public boolean isVisible(DataModel base, Context context) throws GroupException {
		// Fails only for a missing document; visibility itself is one flag for all documents and
		// contexts.
		check(base);
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * The parameters are not used: constraints are the same for every document and context.
	 */
	public Constraints getConstraints(DataModel base, Context context) {
		return constraints;
	}

	public void setConstraints(Constraints constraints) {
		this.constraints = constraints;
	}

	public Object getImportedValue(DataModel base, Context context) throws GroupException {
		return cell(importedValues, check(base), context);
	}

	public void setImportedValue(DataModel base, Context context, Object value) {
		cells(importedValues, base).put(context, value);
	}
}
