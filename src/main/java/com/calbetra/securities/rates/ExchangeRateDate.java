package com.calbetra.securities.rates;

import java.time.LocalDate;

/**
 * A day for which a rate is wanted. advance() moves it one day back, to look for the rate of an
 * earlier day when the day has none. Equality is identity, as the day changes.
 */
public class ExchangeRateDate
{
	private LocalDate day;

	/**
	 * Takes the calendar day of the date in the default time zone.
	 */
	public ExchangeRateDate(java.util.Date date) {
		this.day = new java.sql.Date(date.getTime()).toLocalDate();
	}

	public java.sql.Date getDate() {
		return java.sql.Date.valueOf(day);
	}

	public void advance() {
		day = day.minusDays(1);
	}
}
