package com.calbetra.securities.config;

import com.calbetra.logging.LoggerProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of one tax year, read from the resource securities.properties. A key is looked up as
 * "key.year" first and then as "key"; for each, a system property wins over the resource.
 */
public class ConfigProvider implements LoggerProvider
{
	private static final String RESOURCE = "/securities.properties";

	private static final Properties RESOURCE_VALUES = load();

	private final Integer year;

	private ConfigProvider(Integer year) {
		this.year = year;
	}

	public static ConfigProvider forYear(int year) {
		return new ConfigProvider(year);
	}

	/**
	 * Settings that do not depend on a year, such as the data dir: only plain keys are read.
	 */
	public static ConfigProvider global() {
		return new ConfigProvider(null);
	}

	/**
	 * Returns null when the key is set nowhere.
	 */
	public String getString(String key) {
		String value = null;
		if (year != null) {
			value = lookup(key + "." + year);
		}
		return value != null ? value : lookup(key);
	}

	/**
	 * A missing or non-numeric value gives the default; the latter is logged.
	 */
	public int getInt(String key, int defaultValue) {
		String value = getString(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e) {
			getLogger().error("Setting {} is not a number: {}", key, value);
			return defaultValue;
		}
	}

	private static String lookup(String key) {
		return System.getProperty(key, RESOURCE_VALUES.getProperty(key));
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = ConfigProvider.class.getResourceAsStream(RESOURCE)) {
			if (in != null) {
				properties.load(in);
			}
		}
		catch (IOException e) {
			throw new IllegalStateException("Cannot read " + RESOURCE, e);
		}
		return properties;
	}
}
