/*
 * Builds securities lookup enumerations from the securities database of one service, or from
 * bundled resources of the subclass's resource type when that database is unavailable. Subclasses
 * supply the key loader, the per-language entry loader and the resource type. getEnumerations
 * builds the entry list, and getEntryText resolves a key's text through a per-language cache that
 * is filled on first use.
 */
package com.calbetra.securities.enums;

import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.core.delegate.ICSecuritiesDB;
import com.calbetra.model.enumeration.AbstractStaticEnumeration;
import com.calbetra.model.enumeration.EnumerationEntry;
import com.calbetra.model.enumeration.StaticEnumerationEntry;
import com.calbetra.securities.SecuritiesResources;
import com.calbetra.securities.db.SecuritiesDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractSecuritiesDB extends AbstractStaticEnumeration {

	/**
	 * Fallback locale for entry texts; key loading without a database uses the JVM default locale
	 * instead.
	 */
	protected static final Locale DEFAULT_LOCALE = new Locale("de", "CH");

	protected abstract List<String> loadKeys(SecuritiesDB db);
	protected abstract Map<String,String> loadEntries(SecuritiesDB db, String lang);
	protected abstract SecuritiesResources.ResourceType getResourceType();

	private int serviceId;
	/**
	 * Entry maps are keyed by language code only, so locales that share a language share one map.
	 */
	private ConcurrentHashMap<String,Map<String,String>> entryCache = new ConcurrentHashMap<String, Map<String, String>>();

	public AbstractSecuritiesDB(int serviceId) {
		this.serviceId = serviceId;
	}

	public List<EnumerationEntry> getEnumerations(List<String> doNotUseKeys) {
		List<EnumerationEntry> enums = new ArrayList<EnumerationEntry>();
		try {
			if(doNotUseKeys != null) {
				for(String key : doNotUseKeys) {
					// Excluded keys are listed first, each built with the extra true flag.
					enums.add(new StaticEnumerationEntry(key, null, key, null, true));
				}
			}
			SecuritiesDB db = getSecuritiesDB();
			Iterable<String> keys = db != null ? loadKeys(db) : SecuritiesResources.getKeys(getResourceType(), Locale.getDefault());
			if(keys != null) {
				for(String key : keys) {
					// Skipping keys already taken from doNotUseKeys keeps each key once.
					if(doNotUseKeys != null && doNotUseKeys.indexOf(key) >= 0) {
						continue;
					}
					enums.add(new StaticEnumerationEntry(key, key));
				}
			}
		} catch(Throwable th) {
			// Any failure, including one from a subclass loader, is logged and the entries
			// collected so far are returned.
			getLogger().error("Error getting {} from DB", getResourceType().getResourceName(), th);
		}
		return enums;
	}

	private SecuritiesDB getSecuritiesDB() {
		getLogger().debug("may be would be better to use com.calbetra.securities.model.IChangeHandlerHelper.getSecuritiesDBService(IModel, IValueBase, IValueContext) ???");
		ICSecuritiesDB dbService = DelegateLocator.getSecuritiesDBDelegate(serviceId);
		// Returns null when no delegate exists for serviceId or it reports unavailable, which
		// sends callers to the resource path.
		if(dbService != null && dbService.isAvailable()) {
			return dbService.getSecuritiesDB();
		}
		return null;
	}

	@Override
	public String getEntryText(Locale locale, String key, Object... params) throws MissingResourceException {
		if(!entryCache.containsKey(locale.getLanguage())) {
			Map<String,String> map = loadLocaleEntries(locale);
			if(map == null) {
				getLogger().warn("resource '{}' cannot be found for locale {}. Fallback locale {} will be used instead", new Object[] { getResourceType().getResourceName(), locale, DEFAULT_LOCALE });
				// The fallback map is cached under the requested language, so later lookups for
				// that language skip loading.
				map = loadLocaleEntries(DEFAULT_LOCALE);
			}
			if(map != null) {
				// If neither locale yields entries, nothing is cached and the next call loads
				// again; putIfAbsent keeps the first map when threads race.
				entryCache.putIfAbsent(locale.getLanguage(), map);
			}
		}
		Map<String,String> entries = entryCache.get(locale.getLanguage());
		if(entries != null) {
			String value = entries.get(key);
			if(value != null) {
				return formatEntry(key, value);
			}
		}
		throw new MissingResourceException("Entry not found for " + key + "(" + locale + ")", getClass().getName(), key);
	}

	protected Map<String,String> loadLocaleEntries(Locale locale) {
		Map<String, String> entries;
		SecuritiesDB db = getSecuritiesDB();
		if(db != null) {
			entries = loadEntries(db, locale.getLanguage());
		} else {
			entries = SecuritiesResources.getEntries(getResourceType(), locale);
		}
		// An empty map is reported as null so that getEntryText falls back to DEFAULT_LOCALE.
		return entries == null || entries.size() <= 0 ? null : entries;
	}

	protected String formatEntry(String key, String value) {
		// For key K and value Text the result is "K Text".
		return key + " " + value;
	}

}
