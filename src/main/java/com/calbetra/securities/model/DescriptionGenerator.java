package com.calbetra.securities.model;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.model.Model;
import com.calbetra.updates.Updates;

import java.util.Locale;

/**
 * Generates the description of a table row; the form hands it in.
 */
public interface DescriptionGenerator
{
	Object generate(Model model, DataModel data, Context context, Updates updates, Locale locale, boolean full);
}
