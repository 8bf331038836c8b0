/*
 * Declares the operations a securities data source offers: searching by SecuritySearch criteria,
 * fetching one instrument or a map of instruments by valor number, reading legend entries,
 * querying readiness, connection, cache and count, reading exchange-rate values by currency or by
 * currency and date, and a calculation lookup that takes raw field values and a locale.
 */
package com.calbetra.securities;

import com.calbetra.securities.onlinedb.ICTaxConnectionException;
import com.calbetra.securities.rates.ExchangeRateValue;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface ISecuritiesDB 
{
	SearchResult searchByCriteria(SecuritySearch criteria) 
	throws DBException, ICTaxConnectionException;
	
	Instrument		getSecurity	(String valorNumber) 
	throws DBException, ICTaxConnectionException;
	Map<String,Instrument> getSecurities(Set<String> valorNumbers) 
	throws DBException, ICTaxConnectionException;
	
	/**
	 * Unlike the lookups around it, getLegends declares no checked exception, so implementations
	 * cannot report DBException or ICTaxConnectionException from it.
	 */
	List<LegendEntry>	getLegends	(String valorNumber); 
	
	//================================================================================================================
	

	boolean	isReady		(); 
	boolean isConnected	();		
	boolean isCached	();
	int		getCount	();
	
	ExchangeRateValue	getFundInfo		(String currency) 
	throws DBException, ICTaxConnectionException;
	ExchangeRateValue	getSecurityInfo	(String currency) 
	throws DBException, ICTaxConnectionException;
	ExchangeRateValue	getQuote		(String currency, Date date, int validDaysBefore) 
	throws DBException, ICTaxConnectionException;
	
	//=================================================================================================================
	
	CalcResult lookupByFields(Object valorNumber, Object currency, boolean unitsAsPieces, 
			Object quantity, Object acquisitionDate, Object purchaseRate, Object dispositionDate, Object dispositionRate, Locale locale) 
	throws DBException, ICTaxConnectionException;
}
