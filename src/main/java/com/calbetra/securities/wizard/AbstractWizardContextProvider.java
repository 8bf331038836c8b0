/*
 * Looks up a stored context value for a wizard and turns it into a context, keyed by the id of the
 * security table held since construction. Subclasses reach that table through the protected
 * getter.
 */
package com.calbetra.securities.wizard;

import com.calbetra.logging.LoggerProvider;
import com.calbetra.data.DataModel;
import com.calbetra.data.BasicContext;
import com.calbetra.data.Context;
import com.calbetra.model.Model;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.util.ObjectStrings;
import com.calbetra.wizard.IWizardContextProvider;
import com.calbetra.wizard.Wizard;

/**
 * Provides the wizard context from the value bound to the security model's id,
 * falling back to the default context when there is no such value or it cannot be read.
 */
public class AbstractWizardContextProvider implements IWizardContextProvider, LoggerProvider
{
    /**
     * Assigned only in the constructor; its id is the key for the stored context lookup.
     */
    private SecurityTable securityModel;

    public AbstractWizardContextProvider(final SecurityTable securityModel)
    {
        super();
        this.securityModel = securityModel;
    }

    @Override
    public Context getContext(final Model model, final DataModel base, final Context defaultContext, final Wizard wizard)
    {
        try
        {
            // The lookup always runs in the global context, whatever default the caller passes.
            Object storedContext = model.getValue(base, BasicContext.GLOBAL, getSecurityModel().getId());
            if (storedContext == null)
            {
                return defaultContext;
            }
            else
            {
                // Any non-null value is turned into its string form to build the new context.
                return new BasicContext(storedContext.toString());
            }
        }
        catch (Exception e)
        {
            // Failures in the lookup or in toString are logged here and swallowed, so the caller
            // gets the default context instead of an exception.
            getLogger().error("#getContext: error for wizard:{}", wizard, e);
            return defaultContext;
        }
    }

    protected SecurityTable getSecurityModel()
    {
        return this.securityModel;
    }

    @Override
    public String toString()
    {
        return ObjectStrings.format(this);
    }
}
