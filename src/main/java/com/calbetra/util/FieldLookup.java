package com.calbetra.util;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.GroupException;
import com.calbetra.model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldLookup
{
	private static final Logger LOG = LoggerFactory.getLogger(FieldLookup.class);

	/** The value of node key, as Model.getValue reads it; null when there is no such value node. */
	public static Object lookup(Model model, DataModel data, Context context, String key) {
		try {
			return model.getValue(data, context, key);
		} catch (GroupException e) {
			LOG.debug("#lookup: no value for {}", key, e);
			return null;
		}
	}
}
