/*
 * Lets callers check whether the service is usable before taking its SecuritiesDB.
 */
package com.calbetra.core.delegate;

import com.calbetra.securities.db.SecuritiesDB;

/**
 * Securities DB service of the program, registered with DelegateLocator under a service id.
 */
public interface ICSecuritiesDB
{
	boolean isAvailable();
	SecuritiesDB getSecuritiesDB();
}
