package com.calbetra.util;

import java.math.BigDecimal;

/**
 * Small text helpers: LIKE escaping, joining parts and the text form of a value.
 */
public class TextUtils
{
	/**
	 * Escapes the LIKE wildcards '%' and '_' and the escape character '\' itself with a backslash,
	 * so the text matches only literally in a LIKE pattern. Null stays null.
	 */
	public static String escapeLike(String s) {
		if (s == null) return null;
		StringBuilder buf = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '%' || c == '_')
				buf.append('\\');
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
