/*
 * Appends a row to the working area's table node and fills the working area from that new row
 * through the wrapped TableToWorkingAreaAction, which also supplies both the working area and the
 * table. The table's value is read before the append and written back afterwards, so the copy step
 * cannot leave it changed. Any exception is logged and turned into a failed result.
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
import com.calbetra.securities.model.SecurityWorkingArea;
import com.calbetra.updates.Updates;
import com.calbetra.util.ToStringHelper;

import java.util.Locale;

/**
 * AbstractCreateNewRowAction.  Creates a row at the end of the working area's table
 * and runs the table to working area action on the new row.
 */
public class AbstractCreateNewRowAction extends AbstractSecurityAction {

	private TableToWorkingAreaAction tableToWorkingArea;

	public AbstractCreateNewRowAction(TableToWorkingAreaAction tableToWorkingArea) {
		this.tableToWorkingArea = tableToWorkingArea;
	}

	protected SecurityWorkingArea getForm() {
		return tableToWorkingArea.getWorkingArea();
	}

	protected SecurityTable getModel() {
		return tableToWorkingArea.getTable();
	}

	public ActionResult execute(Model originalModel, DataModel scope, Context currentContext, Updates updates, Locale locale) 
			throws GroupException, ContextException, ConstraintsException, ActionExecutionException {
		try {
			// Saved before the copy so it can be restored; a null value id or a read error gives
			// null, and that null is then written back.
			Object currentValue = getValue(originalModel, scope, this.currentContext, getModel().getValueId());

			com.calbetra.model.TableNode table = (com.calbetra.model.TableNode) originalModel.getNode(getForm().getNodeId());
			// The returned context addresses only the new row; the value read and restore around
			// it keep using the inherited currentContext field.
			Context newRowContext = table.appendRow(scope, this.currentContext, updates);

			// The copy reads from the new row's context, not from the context passed to this
			// method.
			tableToWorkingArea.execute(originalModel, scope, newRowContext, updates, locale);

			// the action may have changed the value; restore it
			setValueConstrained(originalModel, scope, this.currentContext, getModel().getValueId(), currentValue, updates);

			return new ActionResult(true);
		} catch (Exception e) {
			// Also catches the ClassCastException thrown when the working area's node is not a
			// TableNode.
			getLogger().error("#execute: error for context:{} and locale:{}", currentContext, locale, e);
			return new ActionResult(false);
		}
	}

	@Override
	public String toString() {
		return ToStringHelper.describe(this);
	}
}
