/*
 * Turns a possibly null Number into an int, truncating through intValue and falling back to the
 * caller's default only when the number is null.
 */
package com.calbetra.util;

/**
 * Helpers for values that may be missing.
 */
public class ValueUtils
{
	/**
	 * The int value of the number, or the default when it is null.
	 */
	public static int orDefault(Number value, int defaultValue) {
		return value == null ? defaultValue : value.intValue();
	}
}
