/*
 * Copies the changed value into the full-precision column and then runs the inherited
 * RevenueBaseDataChanged handling for the same update.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.updates.Updates;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;

public abstract class RevenueBaseOriginalCurrencyFullPrecisionUserChanged extends RevenueBaseDataChanged {
    public RevenueBaseOriginalCurrencyFullPrecisionUserChanged(final SecurityTable tab,
                                                               final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    @Override
    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        try {
            setValue(node.getModel(), update.getEntryId(), settings().getFullPrecisionKey(),
                    node.getValue(update), actionSource);
            // This runs only after the full-precision write succeeds. If setValue throws, the
            // catch below skips the inherited handling and only logs.
            super.invoke(node, update, actionSource);
        } catch (Exception e) {
            getLogger().error("Error updating revenue per unit full precision (detail)", e);
        }
        return null;
    }
}
