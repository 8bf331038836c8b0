/*
 * Handles a change to a base value by writing the node's new value for the updated entry into the
 * revenue-per-unit column through applyValue. Any exception is logged and swallowed, and the
 * handler always returns null.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.updates.Updates;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;

public abstract class RevenueBaseOriginalCurrencyChanged extends AbstractChangeHandler {
    public RevenueBaseOriginalCurrencyChanged(final SecurityTable tab, final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        try {
            applyValue(node.getModel(), update.getEntryId(), settings().getRevenuePerUnitKey(),
                    node.getValue(update), actionSource);
        } catch (Exception e) {
            getLogger().error("Error updating revenue per unit low precision (detail)", e);
        }
        return null;
    }
}
