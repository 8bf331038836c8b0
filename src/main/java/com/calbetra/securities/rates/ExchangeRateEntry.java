package com.calbetra.securities.rates;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;

/**
 * Exchange rate backed by an attribute map. VALUE and DENOMINATION may be any Number; a missing
 * DENOMINATION counts as 1.
 */
public class ExchangeRateEntry
implements ExchangeRateValue
{
	@Override
	public void setAttribute(String attr, Object value) {
		values.put(attr, value);
	}
	@Override
	public Object getAttribute(String attr) {
		return values.get(attr);
	}
	private Map<String,Object> values = new HashMap<String,Object>();

	@Override
	public String getCurrency() {
		Object currency = getAttribute("CURRENCY");
		return currency != null ? currency.toString() : null;
	}

	/**
	 * A denomination of 0 gives null rather than a division by zero.
	 */
	@Override
	public BigDecimal getRate() {
		BigDecimal value = toDecimal((Number)getAttribute("VALUE"));
		Number denomination = (Number)getAttribute("DENOMINATION");
		BigDecimal units = denomination != null ? toDecimal(denomination) : BigDecimal.ONE;
		if (value == null || units == null || units.signum() == 0)
			return null;
		return value.divide(units, MathContext.DECIMAL64);
	}

	/**
	 * NaN and infinite doubles have no decimal form and give null.
	 */
	private static BigDecimal toDecimal(Number n) {
		if (n == null)
			return null;
		try {
			return new BigDecimal(n.toString());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}
