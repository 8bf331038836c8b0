/*
 * Defines the contract of expressions: evaluate to one value or to a list at a document and
 * context, and write their text form into a buffer.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;

import java.util.List;

/**
 * An expression of the form engine, evaluated over a document's data at a context.
 */
public interface IExpression
{
	Object evaluate(DataModel model, Context context);

	List<Object> evaluateList(DataModel model, Context context);

	void appendExpressionText(StringBuffer buffer);
}
