package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;
import com.calbetra.updates.Updates;

/**
 * Brings the revenue details of the changed entry up to date when its base data changes.
 */
public class RevenueBaseDataChanged extends AbstractChangeHandler {
    public RevenueBaseDataChanged(final SecurityTable tab, final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    @Override
    public Action invoke(final ValueNode node, final DataUpdate update, final Updates updates) {
        return updateRevenueDetailsForNode(node, update.getEntryId(), updates);
    }
}
