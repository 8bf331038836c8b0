/*
 * Hands out the PastaService that a registered provider offers.
 */
package com.calbetra.core.service;

import com.calbetra.securities.pasta.PastaService;

/**
 * The services the program provides under a service key.
 */
public interface ServiceProvider
{
	PastaService getPastaService();
}
