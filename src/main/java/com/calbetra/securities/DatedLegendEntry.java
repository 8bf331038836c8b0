/*
 * Keeps a legend entry's attributes in a HashMap and formats it as the effective date in the
 * locale's medium style and a space, then the text attribute's string form; either part may be
 * absent, and isEmpty reports false regardless.
 */
package com.calbetra.securities;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DatedLegendEntry
implements LegendEntry 
{
	@Override
	public void setAttribute(String attr, Object value) {
		values.put(attr, value);
	}
	@Override
	public Object getAttribute(String attr) {
		return values.get(attr);
	}
	@Override
	public boolean isEmpty() {
		return false;
	}
	private Map<String,Object> values = new HashMap<String,Object>();
	
	@Override
	public String format(Locale locale) {
		StringBuffer buf = new StringBuffer();
		// The effective-date value must be a java.util.Date or null, else the cast throws
		// ClassCastException.
		Date effectiveDate = (Date)getAttribute(KEY_EFFECTIVE_DATE);
		if (effectiveDate != null) {
			DateFormat fmt = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale);
			buf.append(fmt.format(effectiveDate));
			buf.append(" ");
		}
		Object t = getAttribute(KEY_TEXT);
		if (t != null)
			buf.append(t.toString());
		return buf.toString();
	}
}
