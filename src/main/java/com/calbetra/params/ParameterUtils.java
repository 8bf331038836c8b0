/*
 * Checks that named parameters are present: a null map fails, a name mapped to null counts as
 * missing, and passing no names succeeds.
 */
package com.calbetra.params;

import java.util.Map;

public class ParameterUtils
{
	/** True when every named parameter is present with a value. */
	public static boolean hasParameters(Map<String,String> parameters, String... names) {
		if (parameters == null) return false;
		for (String name : names) {
			if (parameters.get(name) == null) return false;
		}
		return true;
	}
}
