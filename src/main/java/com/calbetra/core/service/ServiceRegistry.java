/*
 * Maps service keys to ServiceProvider instances in a static thread-safe map. Registering null
 * removes the key, and looking up a null key gives null rather than throwing.
 */
package com.calbetra.core.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry
{
	private static final Map<Object,ServiceProvider> providers = new ConcurrentHashMap<Object,ServiceProvider>();

	public static void register(Object key, ServiceProvider provider) {
		if (provider == null) providers.remove(key);
		else providers.put(key, provider);
	}

	/** The provider registered under the key, or null. */
	public static ServiceProvider lookup(Object key) {
		return key == null ? null : providers.get(key);
	}
}
