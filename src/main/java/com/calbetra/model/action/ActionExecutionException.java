/*
 * A checked exception for an action that failed, keeping both its message and its underlying
 * cause.
 */
package com.calbetra.model.action;

public class ActionExecutionException extends Exception
{
	public ActionExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
