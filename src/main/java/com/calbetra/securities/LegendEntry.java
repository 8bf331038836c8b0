/*
 * Defines a legend entry as named attributes with a locale-aware format; the KEY_ constants are
 * the attribute names, of which DatedLegendEntry.format reads KEY_EFFECTIVE_DATE and KEY_TEXT.
 */
package com.calbetra.securities;

import java.util.Locale;

public interface LegendEntry 
{
    static final String KEY_LEGEND_ID		= "LEGEND_ID";
	static final String KEY_EFFECTIVE_DATE	= "EFFECTIVE_DATE";
	static final String KEY_EFFECTIVE_DATE_TO= "EFFECTIVE_DATE_TO";
	static final String KEY_TEXT			= "TEXT";
	static final String KEY_VALORNUMBER  	= "VALORNUMBER";
	static final String KEY_PAYMENT_ID 		= "PAYMENT_ID";
	
	void	setAttribute	(String name, Object value);
	Object	getAttribute	(String name);
	boolean	isEmpty			();
	String	format			(Locale locale);
}
