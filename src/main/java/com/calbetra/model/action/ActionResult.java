/*
 * Carries an action's outcome back to its caller: a result is built from either a success flag or
 * a CloseAction, and view actions are attached to it afterwards.
 */
package com.calbetra.model.action;

import com.calbetra.model.adapter.response.IViewAction;

import java.util.List;

/**
 * The outcome of an action: success, an optional close of the working area, and the view actions
 * the user interface is to run.
 */
public class ActionResult
{
	private final boolean success;
	private CloseAction closeAction;
	private boolean close;
	/**
	 * Null until setViewActions is called, so readers must allow for no list at all.
	 */
	private List<IViewAction> viewActions;

	public ActionResult(boolean success) {
		this.success = success;
	}

	/**
	 * A close result always counts as a success and has close set, while the boolean constructor
	 * leaves closeAction null and close false.
	 */
	public ActionResult(CloseAction closeAction) {
		this(true);
		this.closeAction = closeAction;
		this.close = true;
	}

	public boolean isSuccess() {
		return success;
	}

	public CloseAction getCloseAction() {
		return closeAction;
	}

	public boolean isClose() {
		return close;
	}

	public void setClose(boolean close) {
		this.close = close;
	}

	public List<IViewAction> getViewActions() {
		return viewActions;
	}

	public void setViewActions(List<IViewAction> viewActions) {
		this.viewActions = viewActions;
	}
}
