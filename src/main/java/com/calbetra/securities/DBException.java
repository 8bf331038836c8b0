/*
 * A checked exception for a failed securities lookup, built either from a message or from its
 * cause.
 */
package com.calbetra.securities;

/**
 * A securities lookup failed: the database or the service could not answer the request.
 */
public class DBException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}

	public DBException(Throwable cause) {
		super(cause);
	}
}
