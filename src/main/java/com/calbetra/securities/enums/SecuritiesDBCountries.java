/*
 * Supplies country data to the securities enumeration: the keys are the database's country codes,
 * the texts come from its per-language country map, and the COUNTRIES resource is used when no
 * database is available.
 */
package com.calbetra.securities.enums;

import com.calbetra.securities.SecuritiesResources;
import com.calbetra.securities.db.SecuritiesDB;

import java.util.List;
import java.util.Map;

public abstract class SecuritiesDBCountries extends AbstractSecuritiesDB {

	public SecuritiesDBCountries(int serviceId) {
		super(serviceId);
	}

	@Override
	protected List<String> loadKeys(SecuritiesDB db) {
		return db.getCountryCodes();
	}

	@Override
	protected Map<String, String> loadEntries(SecuritiesDB db, String lang) {
		return db.getCountryIsos(lang);
	}

	@Override
	protected SecuritiesResources.ResourceType getResourceType() {
		return SecuritiesResources.ResourceType.COUNTRIES;
	}

}
