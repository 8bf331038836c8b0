/*
 * Handles a change to a full-precision base value by copying the node's new value for the updated
 * entry into the full-precision column with setValue.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.updates.Updates;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;

public abstract class RevenueBaseOriginalCurrencyFullPrecisionChanged extends AbstractChangeHandler {
    public RevenueBaseOriginalCurrencyFullPrecisionChanged(final SecurityTable tab,
                                                           final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        try {
            setValue(node.getModel(), update.getEntryId(), settings().getFullPrecisionKey(),
                    node.getValue(update), actionSource);
        } catch (Exception e) {
            // Failures are only logged. The handler always returns null, so a failed write
            // produces no follow-up action.
            getLogger().error("Error updating revenue per unit full precision (detail)", e);
        }
        return null;
    }
}
