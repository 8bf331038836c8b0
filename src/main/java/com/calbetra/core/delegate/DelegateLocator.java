/*
 * Keeps process-wide static registries that the program fills and other code reads: version
 * descriptors by key, securities DB services by integer id, and a single tax delegate. Registering
 * null removes the entry, because ConcurrentHashMap accepts no null values. The maps may be read
 * and written from several threads.
 */
package com.calbetra.core.delegate;

import com.calbetra.securities.onlinedb.ICTaxDelegate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the delegates that the program hands in: one version descriptor per version key,
 * one securities DB service per service id, and the tax delegate of the online service.
 */
public class DelegateLocator
{
	private static final Map<Object,VersionDescriptor> versions = new ConcurrentHashMap<Object,VersionDescriptor>();
	private static final Map<Integer,ICSecuritiesDB> securitiesDBs = new ConcurrentHashMap<Integer,ICSecuritiesDB>();
	/**
	 * Volatile, so a delegate registered on one thread is seen by readers on others; a later
	 * registration replaces the earlier one.
	 */
	private static volatile ICTaxDelegate taxDelegate;

	public static void register(Object versionKey, VersionDescriptor descriptor) {
		if (descriptor == null) versions.remove(versionKey);
		else versions.put(versionKey, descriptor);
	}
	public static void registerSecuritiesDB(int serviceId, ICSecuritiesDB service) {
		if (service == null) securitiesDBs.remove(serviceId);
		else securitiesDBs.put(serviceId, service);
	}
	public static void registerTaxDelegate(ICTaxDelegate delegate) {
		taxDelegate = delegate;
	}

	/** The version descriptor registered for the key, or null. */
	public static VersionDescriptor locate(Object versionKey) {
		// A null key would make ConcurrentHashMap.get throw, hence the check.
		return versionKey == null ? null : versions.get(versionKey);
	}
	/** The tax delegate of the online service, or null when none is registered. */
	public static ICTaxDelegate locate() {
		return taxDelegate;
	}
	public static ICSecuritiesDB getSecuritiesDBDelegate(int serviceId) {
		return securitiesDBs.get(serviceId);
	}
}
