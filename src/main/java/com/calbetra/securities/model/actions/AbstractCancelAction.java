/*
 * Cancels by writing Boolean.FALSE to the table's cancel value through the inherited constrained
 * setter, then reports success.
 */
package com.calbetra.securities.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.GroupException;
import com.calbetra.data.DataModel;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.Model;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ActionResult;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.updates.Updates;

import java.util.Locale;

/**
 * A barebones AbstractCancelAction.  All we do on cancel is set the value
 * of the cancel id to false.
 */
public abstract class AbstractCancelAction extends AbstractSecurityAction {

	private SecurityTable table;

	public AbstractCancelAction(SecurityTable table) {
		this.table = table;
	}

	public ActionResult execute(Model originalModel, DataModel scope, Context currentContext, Updates updates, Locale locale)
		throws GroupException, ContextException, ConstraintsException, ActionExecutionException {
		// Writes into the inherited currentContext field (BasicContext.GLOBAL unless changed), not
		// the currentContext parameter; a null cancel id or a failed update is only logged inside
		// setValueInternal, so execute still returns a successful result.
		setValueConstrained(originalModel, scope, this.currentContext, table.getCancelId(), Boolean.FALSE, updates);

		return new ActionResult(true);
	}
}
