/*
 * An immutable view action naming a wizard and the Context it is to run on; the user interface
 * reads both through getters.
 */
package com.calbetra.model.adapter.response;

import com.calbetra.data.Context;

/**
 * Runs the named wizard on a row.
 */
public class RunWizardAction implements IViewAction
{
	private final String wizardName;
	private final Context context;

	public RunWizardAction(String wizardName, Context context) {
		this.wizardName = wizardName;
		this.context = context;
	}

	public String getWizardName() {
		return wizardName;
	}

	public Context getContext() {
		return context;
	}
}
