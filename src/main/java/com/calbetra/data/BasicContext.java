/*
 * Implements Context as an immutable path string: "" is the global position, and each nested row
 * adds a segment nodeId:rowId after a '/'. Navigation works on the text alone: it splits the path,
 * finds the innermost segment of a group and cuts the path there. Equality and hash code use only
 * the path, so contexts with the same path are interchangeable as map keys.
 */
package com.calbetra.data;

import org.json.JSONObject;

public class BasicContext implements Context
{
	public static final BasicContext GLOBAL = new BasicContext("");

	static final String SEPARATOR = "/";
	static final String ROW_SEPARATOR = ":";

	private final String path;

	public BasicContext(String path) {
		this.path = path == null ? "" : path;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public Context forNode(String nodeId) {
		int i = lastSegment(nodeId);
		// For path "T:1/U:3" and nodeId "T" the last match is segment 0, so the result keeps one
		// segment, "T:1". With no match the context itself is returned.
		return i < 0 ? this : prefix(i + 1);
	}

	@Override
	public Context getChild(String nodeId) {
		return forNode(nodeId);
	}

	/** The context of a new row rowId of group nodeId inside this context. */
	public Context row(String nodeId, long rowId) {
		return new BasicContext((path.isEmpty() ? "" : path + SEPARATOR) + nodeId + ROW_SEPARATOR + rowId);
	}

	/** The context that holds the rows of group nodeId when read at this context. */
	public Context ownerOf(String nodeId) {
		int i = lastSegment(nodeId);
		// Cuts before the match: "T:1/U:3" with "U" gives "T:1", and with "T" gives the global
		// context "".
		return i < 0 ? this : prefix(i);
	}

	private int lastSegment(String nodeId) {
		String[] segments = path.split(SEPARATOR);
		for (int i = segments.length - 1; i >= 0; i--) {
			// Searching from the end finds the innermost row of the group, and the ':' stops group
			// T from matching a segment of group TT.
			if (segments[i].startsWith(nodeId + ROW_SEPARATOR)) return i;
		}
		return -1;
	}

	private Context prefix(int count) {
		String[] segments = path.split(SEPARATOR);
		return new BasicContext(String.join(SEPARATOR, java.util.Arrays.copyOf(segments, count)));
	}

	@Override
	public String toJson() {
		return new JSONObject().put("path", path).toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Context && path.equals(((Context) o).getPath());
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return "[" + path + "]";
	}
}
