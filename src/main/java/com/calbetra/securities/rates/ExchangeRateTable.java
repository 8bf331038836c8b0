package com.calbetra.securities.rates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer to an ExchangeRateRequest: the fund or security info, and the dated rates per
 * currency in the order they were put.
 */
public class ExchangeRateTable
{
	private ExchangeRateValue fundInfo;
	private ExchangeRateValue securityInfo;
	private final Map<String, List<ExchangeRateValue>> rates = new LinkedHashMap<>();

	public ExchangeRateValue getFundInfo() {
		return fundInfo;
	}
	public void setFundInfo(ExchangeRateValue fundInfo) {
		this.fundInfo = fundInfo;
	}

	public ExchangeRateValue getSecurityInfo() {
		return securityInfo;
	}
	public void setSecurityInfo(ExchangeRateValue securityInfo) {
		this.securityInfo = securityInfo;
	}

	/**
	 * Adds a rate; several rates of one currency (one per day) are all kept.
	 */
	public void put(String currency, ExchangeRateValue rate) {
		rates.computeIfAbsent(currency, c -> new ArrayList<>()).add(rate);
	}

	/**
	 * An empty list when the currency has no rate.
	 */
	public List<ExchangeRateValue> getRates(String currency) {
		return Collections.unmodifiableList(rates.getOrDefault(currency, Collections.emptyList()));
	}
}
