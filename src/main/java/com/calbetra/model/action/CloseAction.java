/*
 * An immutable action telling the engine to close the working area, with a flag for keeping
 * changes and a CloseMode, both fixed at construction.
 */
package com.calbetra.model.action;

/**
 * Closes the current working area, keeping or dropping its changes.
 */
public class CloseAction implements Action
{
	public enum CloseMode { CLOSE, FORCE_CLOSE }

	private final boolean keepChanges;
	private final CloseMode mode;

	public CloseAction(boolean keepChanges, CloseMode mode) {
		this.keepChanges = keepChanges;
		this.mode = mode;
	}

	public boolean isKeepChanges() {
		return keepChanges;
	}

	public CloseMode getMode() {
		return mode;
	}
}
