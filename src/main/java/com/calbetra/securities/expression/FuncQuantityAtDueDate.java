/*
 * Expression function that works out a holding quantity at a due date by starting from the end
 * quantity and backing out dated quantity changes. It reads six operands: exDate, dueDate,
 * endQuantity, and three parallel lists of change dates, quantities and reasons. For each change,
 * a factor chosen from the reason's first character and the change date scales the amount that is
 * subtracted. Failures are logged and give null, except for mismatched list sizes, which return
 * the end quantity unchanged.
 */
package com.calbetra.securities.expression;

import com.calbetra.data.DataModel;
import com.calbetra.data.Context;
import com.calbetra.expression.AbstractFunction;
import com.calbetra.expression.IExpression;
import com.calbetra.expression.ParseContext;
import com.calbetra.expression.ParseError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FuncQuantityAtDueDate extends AbstractFunction {

	public static final String FUNC_NAME = "quantityAtDueDate";

	private static final String ZERO_CODE = "0";
	private static final String ONE_CODE = "1";

	@Override
	public void checkOperands(ParseContext ctx, List<IExpression> operands) throws ParseError {
		// Operand positions are fixed; the helpers below read them by index 0 to 5.
		if(operands.size() != 6) {
			throw new ParseError(FUNC_NAME + ": incorrect param count, 6 expected (exDate, dueDate, endQuantity, dates, quantities, reasons)", ctx.getLine(), ctx.getColumn());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(DataModel model, Context context) {
		try {
			Calendar dueDate = getDueDate(model, context);
			if(dueDate == null) {
				return null;
			}
			Number endQuantitySum = getEndQuantity(model, context);
			if(endQuantitySum == null) {
				return null;
			}

			List<Object> chDates = getListParameter(model, context, 3, "dates");
			List<Object> chQuantities = getListParameter(model, context, 4, "quantities");
			List<Object> chReasons = getListParameter(model, context, 5, "reasons");

			// Mismatched lists return the end quantity as given, not a Double and not null.
			if(chDates.size() != chQuantities.size() || chDates.size() != chReasons.size()) {
				getLogger().error("Error evaluating {}: lists have different sizes", getExpressionText());
				return endQuantitySum;
			}

			double dueDateQuantity = endQuantitySum.doubleValue();
			for(int i = 0; i < chDates.size(); i++) {
				Number chQuantity = (Number)chQuantities.get(i);
				if(chQuantity == null) {
					continue;
				}
				// With end quantity 100, a change of 30 with reason "0…" dated on or after the due
				// date gives 100 - 30 = 70; a further change of 10 with reason "1…" in that range
				// gives 70 + 10 = 80; changes dated before the due date leave the sum alone.
				dueDateQuantity -= chQuantity.doubleValue() * changeFactor(dueDate, (Calendar)chDates.get(i), (String)chReasons.get(i));
			}

			return Double.valueOf(dueDateQuantity);
		} catch(Exception e) {
			getLogger().error("Error evaluating {}", getExpressionText(), e);
			return null;
		}
	}

	// only changes on or after the due date are taken back from the end quantity
	private int changeFactor(Calendar dueDate, Calendar date, String reason) {
		if(date == null || reason == null) {
			return 0;
		}
		// Reasons starting with neither "0" nor "1", and any null date or reason, give factor 0.
		if(startsWithZero(reason)){
			if(isOnOrAfter(dueDate, date)) {
				return 1;
			} else {
				return 0;
			}
		} else if(startsWithOne(reason)){
			if(isAfterOrEqual(dueDate, date)) {
				return -1;
			} else {
				return 0;
			}
		}
		return 0;
	}

	protected boolean startsWithZero(String reason) {
		return reason != null ? reason.startsWith(ZERO_CODE) : false;
	}

	protected boolean startsWithOne(String reason) {
		return reason != null ? reason.startsWith(ONE_CODE) : false;
	}

	private boolean isOnOrAfter(Calendar dueDate, Calendar date) {
		return date != null ? !date.before(dueDate) : false;
	}

	private boolean isAfterOrEqual(Calendar dueDate, Calendar date) {
		return date != null ? !date.before(dueDate) : false;
	}

	private Number getEndQuantity(DataModel model, Context context) {
		try {
			return (Number)getOperand(2).evaluate(model, context);
		} catch (Exception e) {
			getLogger().error("Error getting endQuantity from {}", getExpressionText(), e);
			return null;
		}
	}

	protected Calendar getDueDate(DataModel model, Context context) {
		try {
			// The ex-date operand takes precedence; the due-date operand is only evaluated when
			// the ex-date is null.
			Object dueDate = getOperand(0).evaluate(model, context);
			if(dueDate == null) {
				dueDate = getOperand(1).evaluate(model, context);
			}
			// A value that is not a Calendar fails the cast, is logged, and makes evaluate return
			// null.
			return (Calendar)dueDate;
		} catch (Exception e) {
			getLogger().error("Error getting dueDate from {}", getExpressionText(), e);
			return null;
		}
	}

	private List<Object> getListParameter(DataModel model, Context context, int index, String parameterName) {
		try {
			return getOperand(index).evaluateList(model, context);
		} catch (Exception e) {
			getLogger().error("Error getting {} from {}", new Object[] { parameterName, getExpressionText(), e });
			// A failing list operand becomes an empty list, which then usually triggers the size
			// mismatch.
			return new ArrayList<Object>();
		}
	}

	protected String getExpressionText() {
		StringBuffer expressionText = new StringBuffer();
		appendExpressionText(expressionText);
		return expressionText.toString();
	}

}
