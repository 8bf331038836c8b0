/*
 * Multiplies numbers as doubles, treating null as zero: multiply(null, 5) gives 0.0.
 */
package com.calbetra.math;

public class NullSafeMath
{
	/** The product, a missing factor counting as 0. */
	public static Number multiply(Number a, Number b) {
		if (a == null || b == null) return Double.valueOf(0);
		return Double.valueOf(a.doubleValue() * b.doubleValue());
	}
}
