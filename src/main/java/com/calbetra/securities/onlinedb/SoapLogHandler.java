/*
 * Two logging aids for SOAP calls. toLogString turns a JAXB request or response bean into XML text
 * for log lines. The handler methods write whole SOAP messages in both directions, faults
 * included, to the debug log. Marshalling contexts are cached per bean class in one static map
 * shared by all callers, so each class's context is built once. Logging does not stop a message:
 * both handle methods return true, and a message that cannot be written is itself logged.
 */
package com.calbetra.securities.onlinedb;

import com.calbetra.logging.LoggerProvider;

import java.beans.Introspector;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Logs each SOAP message (debug level), with the text of any password element masked.
 */
public class SoapLogHandler implements SOAPHandler<SOAPMessageContext>, LoggerProvider
{
	/**
	 * Keyed by the bean's runtime class. If two threads meet an uncached class at once, each may
	 * build a context, and the later put stays.
	 */
	private static final Map<Class<?>,JAXBContext> contexts = new ConcurrentHashMap<Class<?>,JAXBContext>();

	/**
	 * Renders a request or response bean as formatted XML by JAXB; a bean without a root element
	 * is wrapped in an element named after its class. Null gives "null"; an object JAXB cannot
	 * marshal gives its toString().
	 */
	public static String toLogString(Object bean) {
		if (bean == null)
			return "null";
		try {
			Class<?> type = bean.getClass();
			JAXBContext context = contexts.get(type);
			if (context == null) {
				context = JAXBContext.newInstance(type);
				contexts.put(type, context);
			}
			Marshaller marshaller = context.createMarshaller();
			// Formatted output indents the XML. A fragment has no XML declaration, so the text
			// fits inside a log line.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			Object element = bean;
			// JAXB marshals a class without a root element only when it is wrapped in a
			// JAXBElement that supplies the element name.
			if (!type.isAnnotationPresent(XmlRootElement.class)) {
				element = wrap(type, bean);
			}
			StringWriter out = new StringWriter();
			marshaller.marshal(element, out);
			return out.toString();
		} catch (JAXBException e) {
			// A JAXBException, from building the context or from marshalling, falls back to the
			// bean's own toString().
			return String.valueOf(bean);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static JAXBElement<?> wrap(Class type, Object bean) {
		// The element is named by decapitalize. For example, QuoteResult gives quoteResult, while
		// ISINData stays ISINData, because names starting with two capitals are left as they are.
		return new JAXBElement(new QName(Introspector.decapitalize(type.getSimpleName())), type, bean);
	}

	@Override
	public boolean handleMessage(SOAPMessageContext context) {
		log(context, "message");
		return true;
	}

	@Override
	public boolean handleFault(SOAPMessageContext context) {
		log(context, "fault");
		return true;
	}

	private void log(SOAPMessageContext context, String kind) {
		// The message is serialized only when debug is enabled, since writing it out copies the
		// whole message.
		if (getLogger().isDebugEnabled()) {
			boolean outbound = Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY));
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				context.getMessage().writeTo(out);
				String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
				// The pattern keeps the Password start tag, with any prefix and attributes, and
				// replaces its text up to the next '<' with ***. The word boundary keeps longer
				// element names that start with Password from matching.
				getLogger().debug("SOAP {} {}: {}", outbound ? "outbound" : "inbound", kind,
						text.replaceAll("(<(\\w+:)?Password\\b[^>]*>)[^<]*", "$1***"));
			} catch (Exception e) {
				// A message that cannot be written is only noted at debug level with the
				// exception, and the message still goes on.
				getLogger().debug("SOAP {} {} cannot be written", outbound ? "outbound" : "inbound", kind, e);
			}
		}
	}

	@Override
	public Set<QName> getHeaders() {
		// This handler claims no header, because it only reads messages.
		return Collections.emptySet();
	}

	@Override
	public void close(MessageContext context) {
		// nothing is held per message
	}
}
