/*
 * Recalculates one row's revenue exchange rate by passing the model, entry key and entry context
 * to the calculator. It returns the calculator's action and has no local error handling.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.updates.Updates;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;

public class SingleRevenueExchangeRateUpdater extends AbstractChangeHandler {
    /**
     * The same calculator that is handed to the superclass, kept here so updateExchangeRate can be
     * called directly.
     */
    private RevenueExchangeRateCalculator delegate;

    public SingleRevenueExchangeRateUpdater(final SecurityTable securityTable, final RevenueExchangeRateCalculator delegate) {
        super(securityTable, delegate);
        this.delegate = delegate;
    }

    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        return delegate.updateExchangeRate(node.getModel(), update.getEntryId().getKey(),
                update.getEntryId().getContext(), actionSource);
    }
}
