/*
 * Declares how a wizard gets the context it runs in, from the model, data, a fallback context and
 * the wizard.
 */
package com.calbetra.wizard;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.model.Model;

/**
 * Gives the context a wizard runs in.
 */
public interface IWizardContextProvider
{
	Context getContext(Model model, DataModel base, Context defaultContext, Wizard wizard);
}
