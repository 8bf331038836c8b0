/*
 * Parse failure that carries its position both as fields and in the message, as "(line L, column
 * C)".
 */
package com.calbetra.expression;

public class ParseError extends Exception
{
	private final int line;
	private final int column;

	public ParseError(String message, int line, int column) {
		super(message + " (line " + line + ", column " + column + ")");
		this.line = line;
		this.column = column;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}
}
