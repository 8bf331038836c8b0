/*
 * An immutable view action holding the message text, its AlertType and the Locale it is meant for;
 * the message is stored as given, with no text lookup here.
 */
package com.calbetra.model.adapter.response;

import com.calbetra.message.alerts.AlertType;

import java.util.Locale;

/**
 * Shows a message to the user.
 */
public class ShowAlert implements IViewAction
{
	private final String message;
	private final AlertType type;
	private final Locale locale;

	public ShowAlert(String message, AlertType type, Locale locale) {
		this.message = message;
		this.type = type;
		this.locale = locale;
	}

	public String getMessage() {
		return message;
	}

	public AlertType getType() {
		return type;
	}

	public Locale getLocale() {
		return locale;
	}
}
