/*
 * Converts the date-like values the program passes around into a Calendar.
 */
package com.calbetra.common;

import com.calbetra.securities.rates.RateDate;

import java.util.Calendar;
import java.util.Date;

/**
 * Conversions between the date types the program passes around.
 */
public class DateUtils
{
	/**
	 * A Calendar (copied), Date or RateDate as a Calendar of the default time zone; null gives null.
	 * Any other type is refused with IllegalArgumentException.
	 */
	public static Calendar toCalendar(Object value) {
		if (value == null)
			return null;
		// Cloned so the caller can change the result without touching the given Calendar.
		if (value instanceof Calendar)
			return (Calendar) ((Calendar) value).clone();
		Date date;
		if (value instanceof Date)
			date = (Date) value;
		else if (value instanceof RateDate)
			date = ((RateDate) value).getDate();
		else
			throw new IllegalArgumentException("Not a date: " + value.getClass().getName());
		// getInstance uses the default time zone and locale, and only the instant of the Date is
		// carried over.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
}
