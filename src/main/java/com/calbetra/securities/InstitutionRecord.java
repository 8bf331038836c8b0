/*
 * Stores institution attributes in a private HashMap with no key checks; setting the same name
 * again replaces the value, and isEmpty reports false regardless of contents.
 */
package com.calbetra.securities;

import java.util.HashMap;
import java.util.Map;

public class InstitutionRecord implements InstitutionInfo
{
    public InstitutionRecord() {
    }
    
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
}
