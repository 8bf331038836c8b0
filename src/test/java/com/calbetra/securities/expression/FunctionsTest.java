package com.calbetra.securities.expression;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.data.BasicContext;
import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.expression.AbstractFunction;
import com.calbetra.expression.IExpression;
import com.calbetra.expression.ParseContext;
import com.calbetra.expression.ParseError;
import com.calbetra.securities.onlinedb.ICTaxDelegate;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FunctionsTest {

	/** A constant operand; a list value is its list. */
	private record Op(Object value) implements IExpression {
		/**
		 * Returns the same object every time, whatever model or context is passed.
		 */
		public Object evaluate(DataModel model, Context context) {
			return value;
		}

		@SuppressWarnings("unchecked")
		public List<Object> evaluateList(DataModel model, Context context) {
			// Only valid for list operands; the cast fails for anything else.
			return (List<Object>) value;
		}

		public void appendExpressionText(StringBuffer buffer) {
			buffer.append(value);
		}
	}

	@AfterEach
	void unregister() {
		DelegateLocator.registerTaxDelegate(null);
	}

	private static Object eval(AbstractFunction f, Object... operands) throws ParseError {
		f.setOperands(new ParseContext(3, 14), Arrays.stream(operands).map(Op::new).map(IExpression.class::cast).toList());
		return f.evaluate(new DataModel("d"), BasicContext.GLOBAL);
	}

	private static GregorianCalendar day(int month, int day) {
		return new GregorianCalendar(2020, month - 1, day);
	}

	private static void assertParseError(AbstractFunction f, Object... operands) {
		ParseError e = assertThrows(ParseError.class, () -> eval(f, operands));
		assertEquals(3, e.getLine());
		assertEquals(14, e.getColumn());
	}

	/**
	 * Five changes, one of them before the due date of June 30; the quantity of the last one is
	 * null.
	 */
	private final List<Object> dates = Arrays.asList(day(7, 1), day(6, 30), day(1, 1), day(8, 1), day(9, 1));
	private final List<Object> quantities = Arrays.asList(30, 20, 50, 5, null);
	/**
	 * Only the first character of a reason counts: "01" acts like "0" and "1x" like "1".
	 */
	private final List<Object> reasons = Arrays.asList("01", "1x", "0", "0", "1");

	@Test
	void quantityAtDueDateTakesBackChangesOnOrAfterTheDueDate() throws Exception {
		// "0" after: -30, "1" on the due date: +20, before: none, "0" after: -5
		assertEquals(85.0, eval(new FuncQuantityAtDueDate(), null, day(6, 30), 100, dates, quantities, reasons));
		// the ex date wins over the due date
		assertEquals(95.0, eval(new FuncQuantityAtDueDate(), day(7, 15), day(6, 30), 100, dates, quantities, reasons));
		// When there are fewer reasons than dates, the base quantity comes back unchanged, as the
		// Integer 100 and not a Double.
		assertEquals(100, eval(new FuncQuantityAtDueDate(), null, day(6, 30), 100, dates, quantities, reasons.subList(0, 2)));
		// A null base quantity or a null due date makes the result null.
		assertNull(eval(new FuncQuantityAtDueDate(), null, day(6, 30), null, dates, quantities, reasons));
		assertNull(eval(new FuncQuantityAtDueDate(), null, null, 100, dates, quantities, reasons));
		// Five operands instead of six fail at parse time.
		assertParseError(new FuncQuantityAtDueDate(), day(6, 30), 100, dates, quantities, reasons);
	}

	@Test
	void totalQuantityChangesAddsZeroReasonsAndSubtractsOneReasons() throws Exception {
		List<Object> rs = Arrays.asList("01", "1x", "2", "0", "1");
		// +30 -20 +5; reason "2" and the null quantity count nothing
		assertEquals(15.0, eval(new FuncTotalQuantityChange(), dates, quantities, rs));
		// A reason list shorter than the dates gives null.
		assertNull(eval(new FuncTotalQuantityChange(), dates, quantities, rs.subList(0, 1)));
		// Without dates the total is the Integer 0.
		assertEquals(0, eval(new FuncTotalQuantityChange(), List.of(), quantities, rs));
		assertParseError(new FuncTotalQuantityChange(), dates, quantities);
	}

	@Test
	void onlineSearchAllowedAsTheTaxDelegateSays() throws Exception {
		// With no tax delegate registered, online search is never allowed.
		assertEquals(false, eval(new FuncIsOnlineSearchAllowed(), 2020));
		DelegateLocator.registerTaxDelegate((ICTaxDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ICTaxDelegate.class }, (p, m, a) -> {
					// A year before 2000 makes the delegate throw, and the function answers false
					// for it.
					if ((int) a[0] < 2000) throw new IllegalStateException("no service");
					return (int) a[0] == 2020;
				}));
		// The year is truncated to an int, so 2020.9 asks about 2020.
		assertEquals(true, eval(new FuncIsOnlineSearchAllowed(), 2020.9));
		assertEquals(false, eval(new FuncIsOnlineSearchAllowed(), 2019));
		assertEquals(false, eval(new FuncIsOnlineSearchAllowed(), 1999));
		// A null year yields true.
		assertEquals(true, eval(new FuncIsOnlineSearchAllowed(), (Object) null));
		assertParseError(new FuncIsOnlineSearchAllowed());
	}
}
