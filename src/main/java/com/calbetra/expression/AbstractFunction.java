/*
 * Base for expression-language functions. Subclasses validate their operand list in checkOperands
 * and supply a name, while this class stores the operands and renders the function as text. A
 * function yields a single value, which evaluateList wraps in a one-element list.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A function of the expression language: its name and its operands, checked when they are given.
 */
public abstract class AbstractFunction implements IExpression, LoggerProvider
{
	private List<IExpression> operands = new ArrayList<IExpression>();

	public abstract void checkOperands(ParseContext ctx, List<IExpression> operands) throws ParseError;

	public abstract String getFunctionName();

	/** Gives the function its operands after checkOperands accepted them. */
	public void setOperands(ParseContext ctx, List<IExpression> operands) throws ParseError {
		checkOperands(ctx, operands);
		// Only reached when checkOperands did not throw; the copy keeps later changes to the
		// caller's list out of this function.
		this.operands = new ArrayList<IExpression>(operands);
	}

	public IExpression getOperand(int index) {
		// Throws IndexOutOfBoundsException for an index beyond the operands given.
		return operands.get(index);
	}

	/** The function's value as the only element of a list. */
	@Override
	public List<Object> evaluateList(DataModel model, Context context) {
		return Collections.singletonList(evaluate(model, context));
	}

	/** Appends "name(op1, op2, ...)". */
	@Override
	public void appendExpressionText(StringBuffer buffer) {
		buffer.append(getFunctionName()).append('(');
		for (int i = 0; i < operands.size(); i++) {
			if (i > 0) buffer.append(", ");
			operands.get(i).appendExpressionText(buffer);
		}
		buffer.append(')');
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		appendExpressionText(buffer);
		return buffer.toString();
	}
}
