/*
 * Gives access to the DataModel of the document open in a version.
 */
package com.calbetra.core;

import com.calbetra.data.DataModel;

/**
 * The program's handle of a version: the data of the document that is open in it.
 */
public interface Delegate
{
	DataModel getDataKey();
}
