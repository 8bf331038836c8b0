/*
 * Extends the model adapter contract with one method that renders a security row's summary text
 * for a given locale.
 */
package com.calbetra.securities.model.adapter;

import com.calbetra.data.Context;
import com.calbetra.data.GroupException;
import com.calbetra.model.adapter.IModelAdapter;

import java.util.Locale;

public interface ISecuritiesListAdapter
	extends
		IModelAdapter
{
	String getSecuritySummary( Context row, Locale locale )
			throws GroupException;

}
