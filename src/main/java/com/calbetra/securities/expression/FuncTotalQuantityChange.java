/*
 * Expression function that sums signed quantity changes over three parallel operand lists of
 * dates, quantities and reasons. Reasons starting with "0" add their quantity and those starting
 * with "1" subtract it, and dates only serve to skip entries that have none. Any failure is logged
 * and yields null.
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

public class FuncTotalQuantityChange extends AbstractFunction {

	public static final String FUNC_NAME = "totalQuantityChanges";

	private static final String ZERO_CODE = "0";
	private static final String ONE_CODE = "1";

	@Override
	public void checkOperands(ParseContext ctx, List<IExpression> operands) throws ParseError {
		if(operands.size() != 3) {
			throw new ParseError(FUNC_NAME + ": incorrect param count, 3 expected (dates, quantities, reasons)", ctx.getLine(), ctx.getColumn());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(DataModel model, Context context) {
		try {
			List<Object> chDates = getListParameter(model, context, 0, "dates");
			List<Object> chQuantities = getListParameter(model, context, 1, "quantities");
			List<Object> chReasons = getListParameter(model, context, 2, "reasons");

			// An empty date list returns Integer 0 before the size check, even when the other
			// lists are not empty.
			if(chDates.size() == 0) {
				return Integer.valueOf(0);
			}

			if(chDates.size() != chQuantities.size() || chDates.size() != chReasons.size()) {
				getLogger().error("Error evaluating {}: lists have different sizes", this);
				// Unlike quantityAtDueDate, mismatched sizes give null here.
				return null;
			}

			double totalQuantityChange = 0;
			for(int i = 0; i < chDates.size(); i++) {
				Number chQuantity = (Number)chQuantities.get(i);
				if(chQuantity == null) {
					continue;
				}
				// The factor is negated by the subtraction: quantities 30 with reason "0…" and 10
				// with reason "1…" give 0 + 30 - 10 = 20; null quantities are skipped.
				totalQuantityChange -= chQuantity.doubleValue() * changeFactor((Calendar)chDates.get(i), (String)chReasons.get(i));
			}
			return Double.valueOf(totalQuantityChange);
		} catch(Exception e) {
			getLogger().error("Error evaluating {}", this, e);
			return null;
		}
	}

	private int changeFactor(Calendar date, String reason) {
		// A null date or reason makes the entry contribute nothing.
		if(date == null || reason == null) {
			return 0;
		}
		if(startsWithZero(reason)) {
			return -1;
		} else if(startsWithOne(reason)) {
			return 1;
		}
		return 0;
	}

	private boolean startsWithZero(String reason) {
		return reason != null ? reason.startsWith(ZERO_CODE) : false;
	}

	private boolean startsWithOne(String reason) {
		return reason != null ? reason.startsWith(ONE_CODE) : false;
	}

	private List<Object> getListParameter(DataModel model, Context context, int index, String parameterName) {
		try {
			return getOperand(index).evaluateList(model, context);
		} catch (Exception e) {
			getLogger().error("Error getting {} from {}", new Object[] { parameterName, this, e });
			// A failing operand becomes an empty list; a failing dates operand therefore leads to
			// the result 0.
			return new ArrayList<Object>();
		}
	}

}
