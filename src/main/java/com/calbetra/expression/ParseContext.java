/*
 * Holds the line and column where parsing currently is, for checks that need to report a position.
 */
package com.calbetra.expression;

/**
 * The position in the expression text that is being parsed.
 */
public class ParseContext
{
	private final int line;
	private final int column;

	public ParseContext(int line, int column) {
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
