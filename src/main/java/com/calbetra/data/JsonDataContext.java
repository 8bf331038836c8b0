/*
 * Rebuilds a BasicContext from JSON holding a "path" key; if that key is missing, a JSONException
 * is thrown.
 */
package com.calbetra.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A context read back from the JSON that Context.toJson wrote.
 */
public class JsonDataContext extends BasicContext
{
	public JsonDataContext(String json) throws JSONException {
		super(new JSONObject(json).getString("path"));
	}
}
