/*
 * Each constraint kind implements check and throws ConstraintsException to reject a value.
 */
package com.calbetra.model.constraints;

import com.calbetra.model.ConstraintsException;

/**
 * The rules a value node's values must pass; null always passes.
 */
public interface Constraints
{
	void check(Object value) throws ConstraintsException;
}
