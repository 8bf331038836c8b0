package com.calbetra.securities.pasta;

/**
 * The message codes of a version, as the program provides them.
 */
public interface MessageCodes
{
	enum MessageCodeKind { INFO, WARNING, ERROR }

	String getMessageCode(Object messageKey, MessageCodeKind kind);
}
