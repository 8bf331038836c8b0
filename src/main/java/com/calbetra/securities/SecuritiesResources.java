/*
 * Reads code-to-name lists from properties bundles beside this class and returns them sorted by
 * code. Each call fetches the bundle through ResourceBundle, which caches it, and builds new
 * collections, so callers may change what they receive.
 */
package com.calbetra.securities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

/**
 * Reference lists shipped with the code (ISO code to name, per language), used when no securities
 * DB is at hand. The default properties are German, and a language without its own file gets them
 * whatever the JVM's default locale is.
 */
public class SecuritiesResources
{
	public enum ResourceType
	{
		COUNTRIES	("countries"),
		CURRENCIES	("currencies");

		private final String resourceName;

		private ResourceType(String resourceName) {
			this.resourceName = resourceName;
		}
		/**
		 * The base name of the properties beside SecuritiesResources, e.g. "countries".
		 */
		public String getResourceName() {
			return resourceName;
		}
	}

	/**
	 * The same no-fallback rule: the JVM's default locale is never tried between the requested
	 * locale and the base properties.
	 */
	private static final ResourceBundle.Control CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	private static ResourceBundle getBundle(ResourceType type, Locale locale) {
		// For COUNTRIES the base name is com.calbetra.securities.countries.
		return ResourceBundle.getBundle(SecuritiesResources.class.getPackageName() + "." + type.getResourceName(), 
				locale != null ? locale : Locale.getDefault(), CONTROL);
	}

	/**
	 * The codes in alphabetical order.
	 */
	public static List<String> getKeys(ResourceType type, Locale locale) {
		// keySet includes the parent's keys, so a code absent from a language's properties still
		// appears; the TreeSet sorts case-sensitively, uppercase before lowercase.
		return new ArrayList<String>(new TreeSet<String>(getBundle(type, locale).keySet()));
	}

	/**
	 * Code to name in the locale's language, in alphabetical order of the codes.
	 */
	public static Map<String,String> getEntries(ResourceType type, Locale locale) {
		ResourceBundle bundle = getBundle(type, locale);
		// A LinkedHashMap keeps the sorted order of insertion for callers that iterate the map.
		Map<String,String> entries = new LinkedHashMap<String,String>();
		for (String key : new TreeSet<String>(bundle.keySet()))
			entries.put(key, bundle.getString(key));
		return entries;
	}
}
