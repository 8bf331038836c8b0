/*
 * Injects credentials into outgoing SOAP requests. The constructor fixes the user and a private
 * copy of the password. handleMessage builds the header tree anew on each outbound message, and
 * getHeaders reports the Security header name to the JAX-WS runtime. The fields never change after
 * construction and close has nothing to release, so one instance can serve any number of messages.
 */
package com.calbetra.securities.onlinedb;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Adds the user name and password as a WS-Security UsernameToken header (password as text) to
 * every outbound message; inbound messages pass unchanged.
 */
public class CredentialsHandler implements SOAPHandler<SOAPMessageContext>
{
	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String PASSWORD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
	private static final QName SECURITY = new QName(WSSE_NS, "Security", "wsse");

	private final String user;
	private final char[] password;

	public CredentialsHandler(String user, char[] password) {
		this.user = user;
		// The copy means that clearing or reusing the caller's array afterwards does not change
		// what is sent. A null password stays null here.
		this.password = password == null ? null : Arrays.copyOf(password, password.length);
	}

	@Override
	public Set<QName> getHeaders() {
		// Declares the Security header as one this handler processes, so the runtime treats an
		// inbound header of that name marked mustUnderstand as understood.
		return Collections.singleton(SECURITY);
	}

	/**
	 * A null user name or password is sent as an empty text.
	 */
	@Override
	public boolean handleMessage(SOAPMessageContext context) {
		// A missing outbound property does not equal TRUE, so such a message is handled like an
		// inbound one and gets no token.
		if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
			try {
				SOAPMessage message = context.getMessage();
				SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
				// An envelope may have no header element, so one is created before the Security
				// element is appended.
				SOAPHeader header = envelope.getHeader() != null ? envelope.getHeader() : envelope.addHeader();
				SOAPElement token = header.addChildElement(SECURITY).addChildElement("UsernameToken", SECURITY.getPrefix());
				token.addChildElement("Username", SECURITY.getPrefix()).addTextNode(user == null ? "" : user);
				SOAPElement secret = token.addChildElement("Password", SECURITY.getPrefix());
				// This Type value marks the password as plain text rather than a digest.
				secret.setAttribute("Type", PASSWORD_TEXT);
				secret.addTextNode(password == null ? "" : new String(password));
				// saveChanges makes the edits part of the message that is sent.
				message.saveChanges();
			} catch (SOAPException e) {
				// handleMessage cannot throw a checked exception, so a SOAP failure is rethrown
				// unchecked; the call then fails rather than going out without credentials.
				throw new WebServiceException("Cannot add the credentials header", e);
			}
		}
		return true;
	}

	@Override
	public boolean handleFault(SOAPMessageContext context) {
		// Faults pass through unchanged, and handler processing continues.
		return true;
	}

	@Override
	public void close(MessageContext context) {
		// nothing is held per message
	}
}
