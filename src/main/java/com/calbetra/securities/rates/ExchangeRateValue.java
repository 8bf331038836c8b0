package com.calbetra.securities.rates;

import java.math.BigDecimal;

/**
 * An exchange rate held as attributes: CURRENCY, VALUE (CHF for DENOMINATION units), DENOMINATION,
 * and DATE or YEAR.
 */
public interface ExchangeRateValue
{
	void	setAttribute	(String name, Object value);
	Object	getAttribute	(String name);
	String	getCurrency		();
	/**
	 * CHF per one unit of the currency, or null when VALUE is missing or not a finite number.
	 */
	BigDecimal	getRate		();
}
