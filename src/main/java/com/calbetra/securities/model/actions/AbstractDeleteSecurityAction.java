/*
 * Deletes the row of the given table that the current context points to, using SecurityTaxHelper,
 * and on success returns a result carrying a forced CloseAction so the caller closes the view;
 * otherwise it returns a plain failed result.
 */
package com.calbetra.securities.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.GroupException;
import com.calbetra.data.DataModel;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.Model;
import com.calbetra.model.action.AbstractModelAction;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ActionResult;
import com.calbetra.model.action.CloseAction;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.securities.tax.SecurityTaxHelper;
import com.calbetra.updates.Updates;

import java.util.Locale;

/**
 * AbstractDeleteSecurityAction.
 *
 * Deletes the table row in the current context and, on success, force
 * closes the current working area.
 */
public abstract class AbstractDeleteSecurityAction extends AbstractModelAction {

	private SecurityTable table;
	
	public AbstractDeleteSecurityAction(SecurityTable table) {
		this.table = table;
	}

	public ActionResult execute(Model originalModel,
					 DataModel scope,
					 Context currentContext,
					 Updates updates,
					 Locale locale) throws GroupException, ContextException, ConstraintsException, ActionExecutionException {

		// Uses the currentContext parameter as passed in, so the row deleted is the one the
		// caller's context selects.
		boolean success = SecurityTaxHelper.deleteTableRowInContext(table, originalModel, scope, currentContext, updates);
		if (success) {
			// Success is the only path that closes the working area; a failed delete leaves it
			// open.
			return new ActionResult(new CloseAction(true, CloseAction.CloseMode.FORCE_CLOSE));
		} else {
			return new ActionResult(false);
		}
	}
}
