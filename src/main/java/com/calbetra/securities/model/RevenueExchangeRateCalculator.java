package com.calbetra.securities.model;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.model.Model;
import com.calbetra.model.action.Action;
import com.calbetra.updates.Updates;

/**
 * Brings the revenue details of an entry up to date with its exchange rate; the form hands it in.
 */
public interface RevenueExchangeRateCalculator
{
	Action updateExchangeRate(Model model, DataModel data, Context context, Updates updates);
}
