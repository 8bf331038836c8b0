/*
 * Reads the kind in currentContext and writes it unchanged into the kind choice of the same
 * settings table through the constrained setter, then always reports success. It is the reverse of
 * the copy in CopyKindChoiceAction, without that class's putable-level handling.
 */
package com.calbetra.securities.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.action.ActionResult;
import com.calbetra.securities.model.SecurityTable;

import java.util.Locale;

/**
 * Copies the kind into the kind choice.
 */
public abstract class CopySearchKindAction extends AbstractSecurityAction {
    
    private SecurityTable searchSettings;

    public CopySearchKindAction(SecurityTable searchSettings) {
        this.searchSettings = searchSettings;
    }

    @Override
    public ActionResult execute(Model container, DataModel model, Context context, Updates e,
                                       Locale locale) {
        Object choiceValue = getValue(container, model, currentContext, searchSettings.getKind());
        setValueConstrained(container, model, currentContext, searchSettings.getKindChoice(),
                choiceValue, e);

        return new ActionResult(true);
    }
}
