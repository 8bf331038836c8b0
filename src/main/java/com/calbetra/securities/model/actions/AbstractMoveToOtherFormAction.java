package com.calbetra.securities.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.GroupException;
import com.calbetra.data.DataModel;
import com.calbetra.message.alerts.AlertType;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContainerException;
import com.calbetra.model.ContextException;
import com.calbetra.model.Model;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ActionResult;
import com.calbetra.model.action.CloseAction;
import com.calbetra.model.adapter.response.IViewAction;
import com.calbetra.model.adapter.response.RunWizardAction;
import com.calbetra.model.adapter.response.ShowAlert;
import com.calbetra.params.ParameterUtils;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.securities.model.SecurityWorkingArea;
import com.calbetra.securities.tax.SecurityTaxHelper;
import com.calbetra.updates.Updates;
import com.calbetra.util.ToStringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public abstract class AbstractMoveToOtherFormAction extends WorkingAreaToTableAction {
	// request parameter that we are expecting to contain the value PROCEED_VALUE.
	public static final String PARAM_COMMAND = "command";
	// value indicating we should proceed to the new form
	public static final String PARAM_COMMAND_PROCEED_VALUE = "PROCEED";

	private SecurityWorkingArea sourceForm;
	private TableToWorkingAreaAction tableToWorkingArea;
	private WorkingAreaToTableAction workingAreaToTable;

	public AbstractMoveToOtherFormAction(SecurityTable table,
											 SecurityWorkingArea sourceForm,
											 SecurityWorkingArea targetForm,
											 TableToWorkingAreaAction tableToWorkingArea,
											 WorkingAreaToTableAction workingAreaToTable) {
		super(table, targetForm);
		this.sourceForm = sourceForm;
		this.tableToWorkingArea = tableToWorkingArea;
		// Changes the copy mode on the shared instance passed in, which also affects every other
		// user of that object.
		this.tableToWorkingArea.setMode(TableToWorkingAreaAction.CopyMode.COMPATIBLE);
		this.workingAreaToTable = workingAreaToTable;
	}

	/**
	 * Verify that, at minimum, the user set a particular parameter, that
	 * is {@link #PARAM_COMMAND}.
	 *
	 * @param parameters the parameters that the user supplied.
	 */
	@Override
	public boolean validateParameters(Map<String, String> parameters) {
		// Only checks that PARAM_COMMAND is present. Its value is compared with
		// PARAM_COMMAND_PROCEED_VALUE in execute.
		return super.validateParameters(parameters) && ParameterUtils.hasParameters(parameters, PARAM_COMMAND);
	}

	/**
	 * If the gate value is true, moves the current row to the other form's
	 * working area. If the value is not true, then it does nothing.
	 */
	@Override
	public ActionResult execute(Model model,
											   DataModel scope,
											   Context currentContext,
											   Updates updates,
											   Locale locale) {
		// Only Boolean.TRUE moves the row. Null or false returns success with no change.
		if (Boolean.TRUE.equals(getValue(model, scope, this.currentContext, getTable().getGateId()))) {
			// the gate is set: move the row
		} else {
			return new ActionResult(true);
		}

		try {
			com.calbetra.model.TableNode sourceTable = (com.calbetra.model.TableNode) model.getNode(sourceForm.getNodeId());

			Context currentRowContext = SecurityTaxHelper.getCurrentRowContext(getTable(), model, scope, this.currentContext);
			// Stays -1 if indexOf throws. The proceed branch then appends a new row instead of
			// inserting one at the original position.
			int currentPosition = -1;

			try {
				currentPosition = sourceTable.indexOf(scope, this.currentContext, currentRowContext);
			} catch (ContainerException e) {
				getLogger().error("#execute: error for context:{} and locale:{}", currentContext, locale, e);
			}

			com.calbetra.model.TableNode targetTable = (com.calbetra.model.TableNode) model.getNode(getWorkingArea().getNodeId());

			// Create a new row in the other form's table and copy the row values into it.
			Context newRowContext = targetTable.appendRow(scope, this.currentContext, updates);
			copyAll(model, scope, newRowContext, updates, locale);

			// Remember the current value and wizard flag before the row is deleted.
			Object value = getValue(model, scope, this.currentContext, getTable().getValueId()); 
			Object wizardFlag = getValue(model, scope, this.currentContext, getTable().getWizardId());

			// Blow away our current row in the model.
			SecurityTaxHelper.deleteTableRowInContext(getTable(), model, scope, this.currentContext, updates);

			ActionResult result = new ActionResult(new CloseAction(false, CloseAction.CloseMode.FORCE_CLOSE));

			List<IViewAction> viewActions = new ArrayList<IViewAction>(3);

			// Tell the UI to run the form wizard on the new row
			if (Boolean.TRUE.equals(wizardFlag)) {
				// The wizard takes over the new row, so the two copy actions in the else branch
				// are skipped.
				viewActions.add(new RunWizardAction(getFormWizardName(), newRowContext));
			} else {
				try {
					// Order matters: the table row is copied into the working area first, then
					// written back through workingAreaToTable.
					tableToWorkingArea.execute(model, scope, newRowContext, updates, locale);
					workingAreaToTable.execute(model, scope, newRowContext, updates, locale);

					String successMessage = null;
					MissingResourceException exc = null;
					try {
						successMessage =
							model.getVersionDescriptor().getMessage(locale, getSuccessMessageKey());
					} catch (MissingResourceException e) {
						exc = e;
					}
					// A missing key shows up either as null or as MissingResourceException. Both
					// only log, and no alert is shown.
					if (successMessage != null) {
						viewActions.add(new ShowAlert(successMessage, AlertType.INFO, locale));
					} else {
						String msg = ToStringHelper.describeCall(this,
									"model", model,
									"base", scope,
									"context", currentContext,
									"updates", updates,
									"locale", locale) + ": error looking for success message text with key " +
								getSuccessMessageKey() +" in version " + model.getMajorVersion();
						if (exc != null) {
							getLogger().error("{}", msg, exc);
						} else {
							getLogger().error("{}", msg);
						}
					}
				} catch (ActionExecutionException e) {
					// A failed copy is logged, and the move still completes, including the proceed
					// step.
					getLogger().error("#execute: error for context:{} and locale:{}", currentContext, locale, e);
				}
			}

			// Exact, case-sensitive match. Any other value, even when present, skips the proceed
			// wizard.
			if (PARAM_COMMAND_PROCEED_VALUE.equals(getParameter(PARAM_COMMAND))) {
				Context context;
				// Insert a new row at the original position in the source form, or append one.
				if (currentPosition < 0 || currentPosition >= sourceTable.size(scope, this.currentContext)) {
					context  = sourceTable.appendRow(scope, this.currentContext, updates);
				} else {
					context = sourceTable.insertRow(scope, this.currentContext, currentPosition, updates);
				}
				setValueConstrained(model, scope, context, sourceForm.getDefaultId(), value, updates);
				setValueConstrained(model, scope, context, sourceForm.getValueId(), value, updates);
				// Open the proceed form
				viewActions.add(new RunWizardAction(getProceedWizardName(), context));

			}

			// Attach the view actions to the result.
			if (viewActions.size() > 0) {
				result.setViewActions(viewActions);
				// Any view action keeps the form open so the UI can run it, overriding the force
				// close.
				result.setClose(false);
			}

			return result;
		} catch (GroupException e) {
			getLogger().error("#execute: error", e);
		} catch (ContextException e) {
			getLogger().error("#execute: error", e);
		} catch (ConstraintsException e) {
			getLogger().error("#execute: error", e);
		}

		return new ActionResult(false);
	}

	protected abstract String getFormWizardName();

	protected abstract String getAlternateWizardName();

	protected abstract String getProceedWizardName();

	protected abstract String getSuccessMessageKey();

	@Override
	protected void copyIndexes(Model model,
									  DataModel scope,
									  Context currentContext,
									  Updates updates) {
		// Copies the table's source index columns into the working area's target index columns.
		copyTable(model, scope, this.currentContext, getTable().getSourceId(), getTable().getSourceIndexes(), currentContext, getWorkingArea().getTargetId(), getWorkingArea().getTargetIndexes(), updates);
	}

	@Override
	protected void copyOnCopied(Model model,
										  DataModel scope,
										  Context currentContext,
										  Updates updates, Locale locale) {
		// Intentionally empty: the description is not copied.
	}
	
}
