/*
 * Supplies currency data to the securities enumeration: the keys are the currencies that have
 * year-end rates, and the texts come from the database's per-language currency triples, which are
 * turned into a code-to-text map.
 */
package com.calbetra.securities.enums;

import com.calbetra.securities.SecuritiesResources;
import com.calbetra.securities.db.SecuritiesDB;
import com.calbetra.securities.names.NameTriple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SecuritiesDBCurrencies extends AbstractSecuritiesDB {

	public SecuritiesDBCurrencies(int serviceId) {
		super(serviceId);
	}

	@Override
	protected List<String> loadKeys(SecuritiesDB db) {
		List<String> codes = new ArrayList<String>();
		// Only the key set of the year-end rate map is used, so a currency appears only if it has
		// a rate.
		codes.addAll(db.getYearEndRates().keySet());
		return filterKeys(db, codes);
	}

	@Override
	protected Map<String, String> loadEntries(SecuritiesDB db, String lang) {
		return toEntryMap(db.getCurrencyIsos(lang));
	}

	@Override
	protected SecuritiesResources.ResourceType getResourceType() {
		return SecuritiesResources.ResourceType.CURRENCIES;
	}

	/**
	 * Uses the first triple value as the key and the second as the text; if two triples share a
	 * first value, the later one wins.
	 */
	protected Map<String,String> toEntryMap(List<NameTriple> list) {
		Map<String,String> entries = new HashMap<String, String>();
		for(NameTriple triple : list) {
			entries.put(triple.getFirst(), triple.getSecond());
		}
		return entries;
	}

	/**
	 * Subclass hook for narrowing the keys; here the list is returned unchanged.
	 */
	protected List<String> filterKeys(SecuritiesDB db, List<String> keys) {
		return keys;
	}

}
