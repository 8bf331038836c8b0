/*
 * Looks up the node named by the settings table's online search entry, recalculates it with an
 * internal update source, and reports success. Two failures turn into a false result instead of
 * propagating. One is a NullPointerException anywhere in the try block, which includes a node that
 * getNode did not find. The other is a ClassCastException when the node found is not a
 * RecalculableNode. The other declared exceptions from recalculation still reach the caller.
 */
package com.calbetra.securities.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.GroupException;
import com.calbetra.updates.Updates;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.Model;
import com.calbetra.model.RecalculableNode;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ActionResult;
import com.calbetra.securities.model.SecurityTable;

import java.util.Locale;

/**
 * Recalculates the online search node. Reports failure if the node is
 * missing or cannot be recalculated.
 */
public class CheckOnlineSearchAction extends AbstractSecurityAction {
    
    private SecurityTable searchSettings;

    public CheckOnlineSearchAction(SecurityTable searchSettings) {
        this.searchSettings = searchSettings;
    }

    @Override
    public ActionResult execute(Model container, DataModel model, Context context, Updates e,
                Locale locale) 
                throws GroupException, ContextException, ConstraintsException,
                       ActionExecutionException {

        try {
            // The cast runs before any recalculation, so a node of the wrong type is never
            // recalculated and goes straight to the ClassCastException handler.
            RecalculableNode source = ((RecalculableNode) container.getNode(searchSettings.getOnlineSearchNode()));    
            source.recalculateAndUpdate(model, context, e, ValueNode.UpdateSource.INTERNAL);
            return new ActionResult(true);
        } catch (NullPointerException ex) {
            getLogger().error("#execute: error for context:{} and locale:{}",
                      context, locale, ex);
        } catch (ClassCastException ex) {
            getLogger().error("#execute: {} must be an {}",
                    searchSettings.getOnlineSearchNode(), RecalculableNode.class.getName(), ex);
        }
        // Reached only after one of the two catch blocks has logged; the success path returns
        // inside the try.
        return new ActionResult(false);
    }  
}
