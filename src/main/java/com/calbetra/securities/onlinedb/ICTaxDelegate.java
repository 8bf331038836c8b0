package com.calbetra.securities.onlinedb;

import ch.admin.estv.xmlns.ews._2_0_0.ews_service.Ews;

/**
 * Handed in by the program (registered with DelegateLocator.registerTaxDelegate): the port and
 * credentials of the online securities service for a tax year, and whether online search is
 * allowed for it.
 */
public interface ICTaxDelegate
{
	/**
	 * A port whose endpoint address is set (BindingProvider.ENDPOINT_ADDRESS_PROPERTY). Return a new
	 * port for each call: the client adds its credentials and log handlers to the port it gets.
	 */
	Ews		getService				(int year) throws ICTaxConnectionException;
	String	getUser					(int year);
	String	getPassword				(int year);
	boolean	isOnlineSearchAllowed	(int year);
}
