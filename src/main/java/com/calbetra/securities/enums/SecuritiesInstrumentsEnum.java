/*
 * Offers a fixed list of instrument codes as an enumeration and resolves their display texts
 * through SecuritiesEntryText. Unlike the database-backed enumerations, the entries come from a
 * constant array, so nothing is loaded or cached here.
 */
package com.calbetra.securities.enums;

import com.calbetra.model.enumeration.AbstractStaticEnumeration;
import com.calbetra.model.enumeration.EnumerationEntry;
import com.calbetra.model.enumeration.StaticEnumerationEntry;
import com.calbetra.securities.SecuritiesEntryText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public class SecuritiesInstrumentsEnum extends AbstractStaticEnumeration {

	/**
	 * Array order is the order of the built enumeration, with each dotted subtype placed after its
	 * top-level code.
	 */
	private static final String[] instrumentCodes = {
		"BOND",
		"BOND.BOND",
		"BOND.OPTION",
		"BOND.CONVERTIBLE",
		"SHARE",
		"SHARE.BONUS",
		"SHARE.TRANSFERABLE",
		"SHARE.BEARERCERT",
		"SHARE.NOMINAL",
		"SHARE.PARTCERT",
		"SHARE.COMMON",
		"SHARE.PREFERRED",
		"FUND",
		"FUND.ACCUMULATION",
		"FUND.DISTRIBUTION",
		"FUND.REALESTATE",
		"DEVT",
		"DEVT.INDEXBASKET",
		"DEVT.COMBINEDPRODUCT",
		"DEVT.FUNDSIMILARASSET",
		"CURRNOTE",
		"CURRNOTE.CURRENCY",
		"CURRNOTE.CURRYEAR",
		"COINBULL",
		"COINBULL.COINGOLD",
		"COINBULL.GOLD",
		"COINBULL.PALLADIUM",
		"COINBULL.PLATINUM",
		"COINBULL.SILVER",
		"OTHER"
	};

	@Override
	public String getEntryText(Locale locale, String entryKey, Object... args) throws MissingResourceException {
		// Format arguments are ignored; only the key and the locale reach the text lookup.
		return SecuritiesEntryText.getText(entryKey, locale);
	}

	@Override
	protected List<EnumerationEntry> buildEnumerations() {
		List<EnumerationEntry> enums = new ArrayList<EnumerationEntry>();
		for(String code : instrumentCodes) {
			// Each code serves as both arguments of the entry.
			enums.add(new StaticEnumerationEntry(code, code));
		}
		return enums;
	}

}
