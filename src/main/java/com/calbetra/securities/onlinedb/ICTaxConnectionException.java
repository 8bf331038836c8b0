package com.calbetra.securities.onlinedb;

/**
 * The online securities service could not be reached: no delegate, no port, or a transport or
 * SOAP failure.
 */
public class ICTaxConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ICTaxConnectionException(String message) {
		super(message);
	}

	public ICTaxConnectionException(Throwable cause) {
		super(cause);
	}
}
