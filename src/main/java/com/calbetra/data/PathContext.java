/*
 * Validates a path text before using it as a BasicContext. The text must be empty, or segments
 * name:digits joined by '/', with no '/' or ':' inside a name.
 */
package com.calbetra.data;

/**
 * A context given as its path text, such as "T:1/U:3"; a malformed path is refused.
 */
public class PathContext extends BasicContext
{
	public PathContext(String path) {
		super(check(path));
	}

	private static String check(String path) {
		if (!path.isEmpty() && !path.matches("[^/:]+:\\d+(/[^/:]+:\\d+)*"))
			throw new IllegalArgumentException("Not a context path: " + path);
		return path;
	}
}
