package com.calbetra.securities.model.actions;

import com.calbetra.data.BasicContext;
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
 * AbstractMoveToNextRowAction.  Moves to the next row in the model.
 * The searched-for row is the row directly below the currently
 * edited one in the source working area.  If the row does not exist yet, then
 * it is created.
 */
public class AbstractMoveToNextRowAction extends AbstractSecurityAction {

	private TableToWorkingAreaAction tableToWorkingArea;

	public AbstractMoveToNextRowAction(TableToWorkingAreaAction tableToWorkingArea) {
		this.tableToWorkingArea = tableToWorkingArea;
	}

	protected SecurityWorkingArea getForm() {
		return tableToWorkingArea.getWorkingArea();
	}

	protected SecurityTable getTable() {
		return tableToWorkingArea.getTable();
	}

	public ActionResult execute(final Model originalModel, final DataModel scope, final Context context, Updates updates, final Locale locale) 
			throws GroupException, ContextException, ConstraintsException, ActionExecutionException {
		try {
			// We invoke the tableToWorkingArea to do the work for us, so we'll need an appropriate row context to pass along.

			Context currentContext = this.currentContext;

			// The local currentContext shadows the field. It starts as the field's value and later
			// points at the target row.
			com.calbetra.model.TableNode table = (com.calbetra.model.TableNode) originalModel.getNode(getForm().getNodeId());

			Context candidateContext;
			// If the key value was given, use it as the candidate context. Otherwise use the given context
			Object keyValue = originalModel.getValue(scope, currentContext, getTable().getKeyId());
			// A non-null key value names the row directly; otherwise the row is looked up by the
			// argument context.
			if(keyValue != null) {
				candidateContext = new BasicContext(keyValue.toString());
			} else {
				candidateContext = context;
			}

			int i = table.indexOf(scope, currentContext, candidateContext);

			Object currentValue = null;
			boolean rowFound = false;
			// For example, with size 3, i = 1 moves to row 2, and i = 2 falls through and appends
			// a fourth row.
			if (i + 1 < table.size(scope, currentContext)) {
				currentContext = table.getEntryContext(scope, currentContext, i + 1);
				rowFound = true;
			} else {
				// Saved before appending because the working area copy may overwrite it. It is
				// restored below only when a row was appended.
				currentValue = getValue(originalModel, scope, currentContext, getTable().getValueId());

				currentContext = table.appendRow(scope, currentContext, updates);
			}

			tableToWorkingArea.execute(originalModel, scope, currentContext, updates, locale);

			if (!rowFound) {
				// Writes to the field context, not the row context that the local variable now
				// holds.
				setValueConstrained(originalModel, scope, this.currentContext, getTable().getValueId(), currentValue, updates);
			}

			return new ActionResult(true);

		} catch (Exception e) {
			getLogger().error("#execute: error for context:{} and locale:{}", context, locale, e);
			return new ActionResult(false);
		}
	}

	@Override
	public String toString() {
		return ToStringHelper.describe(this);
	}
}
