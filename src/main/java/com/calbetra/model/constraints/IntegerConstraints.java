/*
 * Accepts null and any Number whose double value has no fraction: 3.0 equals rint(3.0) and passes,
 * while 2.5 does not.
 */
package com.calbetra.model.constraints;

import com.calbetra.model.ConstraintsException;

public class IntegerConstraints implements Constraints
{
	@Override
	public void check(Object value) throws ConstraintsException {
		if (value != null && !(value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())))
			throw new ConstraintsException("Not a whole number: " + value);
	}
}
