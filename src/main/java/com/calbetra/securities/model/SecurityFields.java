package com.calbetra.securities.model;

/**
 * The search fields of a securities form as the form hands it in: the node ids a search and a list
 * read, and the version of the securities DB.
 */
public interface SecurityFields
{
	String valueKey();
	String isinKey();
	String nameKey();
	String currencyKey();
	String typeKey();
	String minPriceKey();
	String maxPriceKey();
	String priceKey();
	String getHandleField();
	String getPositionField();
	String getQuantityField();
	String getChangeField();
	String getOnlineFlagField();
	Object getVersionNumber();
}
