/*
 * Rejects a value whose toString is longer than maxLength, so values other than text count too:
 * 12345 with maxLength 4 fails, and null always passes.
 */
package com.calbetra.model.constraints;

import com.calbetra.model.ConstraintsException;

public class TextConstraints implements Constraints
{
	private final int maxLength;

	public TextConstraints(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public void check(Object value) throws ConstraintsException {
		if (value != null && value.toString().length() > maxLength)
			throw new ConstraintsException("Text longer than " + maxLength + ": " + value);
	}
}
