package com.calbetra.util;

import java.math.BigDecimal;

/**
 * Small text helpers: LIKE unescaping, joining parts and the text form of a value.
 */
public class TextUtils
{
	/**
	 * Drops the backslash that escapes a LIKE wildcard '%' or '_' or the escape character '\'
	 * itself, so "50\%" gives "50%". Null stays null.
	 */
	public static String unescapeLike(String s) {
		if (s == null) return null;
		StringBuilder buf = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() && "\\%_".indexOf(s.charAt(i + 1)) >= 0)
				c = s.charAt(++i);
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Joins the text forms of the parts with the separator, skipping null and empty parts.
	 * Returns null when no part is left.
	 */
	public static String join(String sep, Object[] parts) {
		StringBuilder buf = null;
		if (parts != null) {
			for (Object part : parts) {
				String t = asText(part);
				if (t == null || t.isEmpty()) continue;
				if (buf == null) buf = new StringBuilder();
				else buf.append(sep);
				buf.append(t);
			}
		}
		return buf == null ? null : buf.toString();
	}

	/**
	 * The text form of a value: a number without exponent or trailing fraction zeros (a valor read
	 * as 1234567.0 gives "1234567"), anything else through toString(). Null stays null.
	 */
	public static String asText(Object value) {
		if (value == null) return null;
		if (value instanceof Number) {
			try {
				BigDecimal d = value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
				return d.stripTrailingZeros().toPlainString();
			}
			catch (NumberFormatException e) {
				// NaN and infinities have no decimal form.
				return value.toString();
			}
		}
		return value.toString();
	}
}
