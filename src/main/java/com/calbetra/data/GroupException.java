/*
 * Checked exception thrown by nodes when, for example, no document is given to read from.
 */
package com.calbetra.data;

/**
 * A value or a row of a document cannot be read or written.
 */
public class GroupException extends Exception
{
	public GroupException(String message) {
		super(message);
	}
}
