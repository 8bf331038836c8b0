package com.calbetra.util;

/**
 * Builds toString() texts and log descriptions of objects and calls.
 */
public class ToStringHelper
{
	/**
	 * "SimpleName@hash" of the object, or "null".
	 */
	public static String describe(Object o) {
		if (o == null) return "null";
		return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
	}

	/**
	 * "SimpleName[name1=value1, name2=value2]"; the pairs alternate a name and its value.
	 */
	public static String describe(Object o, Object[] nameValuePairs) {
		if (o == null) return "null";
		return o.getClass().getSimpleName() + "[" + pairs(nameValuePairs) + "]";
	}

	/**
	 * Describes a call of the calling method on the target: "SimpleName#method(name1=value1, ...)".
	 */
	public static String describeCall(Object target, Object... nameValuePairs) {
		String method = StackWalker.getInstance()
				.walk(frames -> frames.skip(1).findFirst().map(StackWalker.StackFrame::getMethodName).orElse("?"));
		String type = target == null ? "null" : target.getClass().getSimpleName();
		return type + "#" + method + "(" + pairs(nameValuePairs) + ")";
	}

	private static String pairs(Object[] nameValuePairs) {
		StringBuilder buf = new StringBuilder();
		if (nameValuePairs != null) {
			for (int i = 0; i < nameValuePairs.length; i += 2) {
				if (i > 0) buf.append(", ");
				buf.append(nameValuePairs[i]).append('=');
				buf.append(i + 1 < nameValuePairs.length ? String.valueOf(nameValuePairs[i + 1]) : "?");
			}
		}
		return buf.toString();
	}
}
