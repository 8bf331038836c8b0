/*
 * Subtype of ContextException that TableNode.indexOf throws when it is given no row.
 */
package com.calbetra.model;

/**
 * A row cannot be looked up in a table.
 */
public class ContainerException extends ContextException
{
	public ContainerException(String message) {
		super(message);
	}
}
