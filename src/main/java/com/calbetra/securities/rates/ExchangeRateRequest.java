package com.calbetra.securities.rates;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Asks for the rates of one currency (the key): on some days, and optionally its year-end rate
 * (fund info) or year-middle rate (security info).
 */
public class ExchangeRateRequest
{
	private final String key;
	private final boolean fundRequested;
	private final boolean securityRequested;
	private final Set<ExchangeRateDate> dates = new LinkedHashSet<>();

	public ExchangeRateRequest(String key, boolean fundRequested, boolean securityRequested, java.util.Date... days) {
		this.key = key;
		this.fundRequested = fundRequested;
		this.securityRequested = securityRequested;
		for (java.util.Date day : days) {
			dates.add(new ExchangeRateDate(day));
		}
	}

	public String getKey() {
		return key;
	}

	public boolean isFundRequested() {
		return fundRequested;
	}

	public boolean isSecurityRequested() {
		return securityRequested;
	}

	/**
	 * The live dates in the order given: a lookup that steps back advances them, so afterwards
	 * each tells the day it was answered for (or the last day tried).
	 */
	public Set<ExchangeRateDate> getDates() {
		return dates;
	}
}
