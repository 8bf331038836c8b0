/*
 * The contract an adapter implements so the program can hand it a form's model, data and context.
 */
package com.calbetra.model.adapter;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.model.Model;

/**
 * An adapter between a form's model and a view; the program hands it its model, data and context.
 */
public interface IModelAdapter
{
	void init(Model model, DataModel data, Context context);
}
