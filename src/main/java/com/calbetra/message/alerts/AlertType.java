/*
 * Lists the severities an alert can have, from information to error.
 */
package com.calbetra.message.alerts;

public enum AlertType { INFO, WARNING, ERROR }
