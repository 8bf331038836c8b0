/*
 * The default method looks the logger up on each call, so each implementing class logs under its
 * own class name.
 */
package com.calbetra.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives every implementing class a logger named after its runtime class.
 */
public interface LoggerProvider
{
	default Logger getLogger() {
		return LoggerFactory.getLogger(getClass());
	}
}
