/*
 * Copies the kind choice into the kind, then sets the putable level from that same choice, all in
 * currentContext rather than the context argument. When the choice equals the table's putable
 * kind, the level gets the table's default putable level. For any other value, including null, the
 * level is cleared to null.
 */
package com.calbetra.securities.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.action.ActionResult;
import com.calbetra.securities.model.SecurityTable;

import java.util.Locale;

public abstract class CopyKindChoiceAction extends AbstractSecurityAction {
    
    private SecurityTable kindSettings;

    public CopyKindChoiceAction(SecurityTable kindSettings) {
        this.kindSettings = kindSettings;
    }

    @Override
    public ActionResult execute(Model container, DataModel model, Context context, Updates e,
                                       Locale locale) {
        Object choiceValue = getValue(container, model, currentContext, kindSettings.getKindChoice());
        setValueConstrained(container, model, currentContext, kindSettings.getKind(),
                choiceValue, e);

        // Compares with the choice that was read, not with the kind just written, so the branch
        // does not depend on whether that constrained write accepted the value.
        if (kindSettings.getPutableKind().equals(choiceValue)) {
            setValueConstrained(container, model, currentContext,
                    kindSettings.getPutableLevel(), kindSettings.getDefaultPutableLevel(), e);
        } else {
            setValueConstrained(container, model, currentContext,
                    kindSettings.getPutableLevel(), null, e);
        }

        return new ActionResult(true);
    }
}
