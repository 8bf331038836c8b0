package com.calbetra.securities.rates;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * The date of an exchange rate request: a day, or the year end of a year. 31 December is the year
 * end, whose rate is the year-end rate; the year-end middle rate is asked for by yearEndMiddle.
 */
public final class RateDate
{
	private final LocalDate day;
	private final boolean middle;

	private RateDate(LocalDate day, boolean middle) {
		this.day = day;
		this.middle = middle;
	}

	/**
	 * Takes the calendar day of the date in the default time zone; null gives null.
	 */
	public static RateDate of(Date date) {
		return date == null ? null : new RateDate(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), false);
	}

	/**
	 * The year end of the year, asking for its middle rate.
	 */
	public static RateDate yearEndMiddle(int year) {
		return new RateDate(LocalDate.of(year, 12, 31), true);
	}

	/**
	 * The day before (back) or after; a year-end middle date becomes a plain day.
	 */
	public static RateDate shift(RateDate date, boolean back) {
		return new RateDate(back ? date.day.minusDays(1) : date.day.plusDays(1), false);
	}

	public boolean isYearEnd() {
		return !middle && day.getMonthValue() == 12 && day.getDayOfMonth() == 31;
	}

	public boolean isYearEndMiddle() {
		return middle;
	}

	public Integer getYear() {
		return day.getYear();
	}

	/**
	 * The day at midnight in the default time zone.
	 */
	public Date getDate() {
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	@Override
	public String toString() {
		return middle ? "middle " + day : day.toString();
	}
}
