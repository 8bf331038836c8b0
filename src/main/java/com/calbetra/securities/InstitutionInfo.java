/*
 * An attribute bag for an institution, read and written by name; the KEY_ constants name its
 * attributes, and BasicSearchResult groups and matches on KEY_INSTITUTION_ID.
 */
package com.calbetra.securities;

/**
 * Institution data held as attributes; INSTITUTION_ID is the key search results group by.
 */
public interface InstitutionInfo  
{
    static final String KEY_INSTITUTION_ID		= "INSTITUTION_ID";
	static final String KEY_INSTITUTION_IDENTIFIER = "INSTITUTION_IDENTIFIER";
	static final String KEY_INSTITUTION_IDENTIFIER_APPENDIX = "INSTITUTION_IDENTIFIER_APPENDIX";
	static final String KEY_CITY				= "CITY";
	static final String KEY_COUNTRY				= "COUNTRY";
	
	void	setAttribute	(String name, Object value);
	Object	getAttribute	(String name);
	boolean	isEmpty			();
}
