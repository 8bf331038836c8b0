/*
 * Expression function that reports whether online securities search is allowed for a tax year. It
 * takes one operand, checked at parse time, and evaluates it per call. It then asks the located
 * tax delegate, returning FALSE when no delegate exists or the call throws.
 */
package com.calbetra.securities.expression;

import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.data.DataModel;
import com.calbetra.data.Context;
import com.calbetra.expression.AbstractFunction;
import com.calbetra.expression.IExpression;
import com.calbetra.expression.ParseContext;
import com.calbetra.expression.ParseError;
import com.calbetra.securities.onlinedb.ICTaxDelegate;

import java.util.List;

public class FuncIsOnlineSearchAllowed extends AbstractFunction {

	public static final String FUNC_NAME = "isOnlineSearchAllowed";

	public FuncIsOnlineSearchAllowed() {
		super();
	}

	@Override
	public void checkOperands(ParseContext ctx, List<IExpression> args) throws ParseError {
		if(args.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 param expected: tax year)", ctx.getLine(), ctx.getColumn());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(DataModel model, Context context) {
		ICTaxDelegate service = DelegateLocator.locate();
		// With no delegate the result is FALSE before the operand is even evaluated.
		if (service == null) {
			return Boolean.FALSE;
		}

		Object taxYear = getOperand(0).evaluate(model, context);
		if (taxYear == null) {
			getLogger().debug("#eval: the tax year cannot be null");
			// A missing or non-numeric tax year yields TRUE without asking the service.
			return Boolean.TRUE;
		} else if (!(taxYear instanceof Number)) {
			getLogger().debug("#eval: the tax year must be a Number");
			return Boolean.TRUE;
		}

		try {
			// Fractional years are truncated by intValue, so 2020.7 is queried as 2020.
			return service.isOnlineSearchAllowed(((Number)taxYear).intValue());
		} catch (Exception e) {
			getLogger().debug("#eval: online search not accessible/available", e);
			return Boolean.FALSE;
		}
	}
}
