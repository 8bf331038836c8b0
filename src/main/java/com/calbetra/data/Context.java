/*
 * Defines a position as a path string that can be written to JSON and mapped to the enclosing row
 * of a given group.
 */
package com.calbetra.data;

/**
 * A position inside the data of a document: the global position, a table row, or a row of a
 * table nested in a row. A position is a path of segments "nodeId:rowId" joined by '/'.
 */
public interface Context
{
	String getPath();

	/** The position of the row of group nodeId that holds this position, or this position. */
	Context forNode(String nodeId);

	/** Same as forNode: the context a child node of group nodeId is read in. */
	Context getChild(String nodeId);

	String toJson();
}
