/*
 * Marks itself calculated on construction and keeps a formula. recalculateAndUpdate runs the
 * formula and stores the result as the calculated value, which shows only while no value has been
 * entered.
 */
package com.calbetra.model;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.model.action.UpdateAction;
import com.calbetra.updates.Updates;

import java.util.function.BiFunction;

/**
 * A value node whose value is calculated by a formula over the document's data.
 */
public class RecalculableNode extends ValueNode
{
	private final BiFunction<DataModel,Context,Object> formula;

	public RecalculableNode(Model model, String id, GroupNode parent, BiFunction<DataModel,Context,Object> formula) {
		super(model, id, parent);
		this.formula = formula;
		setCalculated(true);
	}

	public UpdateAction recalculateAndUpdate(DataModel base, Context context, Updates updates, UpdateSource source) {
		return setCalculatedValue(base, context, formula.apply(base, context), updates, source);
	}
}
