/*
 * Checked exception for a row index outside a table, as TableNode.checkIndex throws.
 */
package com.calbetra.model;

/**
 * A context names no row of a table.
 */
public class ContextException extends Exception
{
	public ContextException(String message) {
		super(message);
	}
}
