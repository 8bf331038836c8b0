/*
 * Reads the system property on every call, so setting it at runtime takes effect at once.
 */
package com.calbetra.debug;

/**
 * Debug output is on when the system property calbetra.debug is "true".
 */
public class Debug
{
	public static final String PROPERTY = "calbetra.debug";

	public static boolean isEnabled() {
		return Boolean.getBoolean(PROPERTY);
	}
}
