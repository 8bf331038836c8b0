/*
 * Thrown when a value written to a ValueNode fails that node's constraints.
 */
package com.calbetra.model;

/**
 * A value does not pass the constraints of the node it is written to.
 */
public class ConstraintsException extends Exception
{
	public ConstraintsException(String message) {
		super(message);
	}
}
