/*
 * Base of form actions. A caller stores the request parameters, and subclasses read them by name
 * in execute. The caller may first check them with validateParameters, which here only requires a
 * map.
 */
package com.calbetra.model.action;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.GroupException;
import com.calbetra.logging.LoggerProvider;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.Model;
import com.calbetra.updates.Updates;

import java.util.Locale;
import java.util.Map;

/**
 * An action of a form, run with the parameters of the user's request.
 */
public abstract class AbstractModelAction implements Action, LoggerProvider
{
	private Map<String,String> parameters;

	public abstract ActionResult execute(Model model, DataModel base, Context context, Updates updates, Locale locale)
			throws GroupException, ContextException, ConstraintsException, ActionExecutionException;

	/** Base check: a request must carry its parameters. */
	public boolean validateParameters(Map<String,String> parameters) {
		return parameters != null;
	}

	public void setParameters(Map<String,String> parameters) {
		this.parameters = parameters;
	}

	public String getParameter(String name) {
		// Gives null both when no parameters were set and when the name is absent.
		return parameters == null ? null : parameters.get(name);
	}
}
