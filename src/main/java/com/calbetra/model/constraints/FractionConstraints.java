/*
 * Holds optional minimum and maximum counts of fraction digits, either of which may be null, and
 * checks the type of a value.
 */
package com.calbetra.model.constraints;

import com.calbetra.model.ConstraintsException;

/**
 * A number with a bounded count of fraction digits; either bound may be unset.
 */
public class FractionConstraints implements Constraints
{
	private final Integer minFractions;
	private final Integer maxFractions;

	public FractionConstraints(Integer minFractions, Integer maxFractions) {
		this.minFractions = minFractions;
		this.maxFractions = maxFractions;
	}

	public Integer getMinFractions() {
		return minFractions;
	}

	public Integer getMaxFractions() {
		return maxFractions;
	}

	@Override
	public void check(Object value) throws ConstraintsException {
		// Null passes and so does any Number, such as 1.2345, while anything else, such as the
		// String "1.5", fails.
		if (value != null && !(value instanceof Number))
			throw new ConstraintsException("Not a number: " + value);
	}
}
