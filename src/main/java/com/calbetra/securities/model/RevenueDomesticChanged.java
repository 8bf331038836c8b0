/*
 * Extends the revenue detail reset with an AB switch update. After the inherited invoke runs, a
 * non-null numeric value sets the switch to "with" when the node id equals the configured home
 * country, and to "without" otherwise.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.data.EntryId;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;

public abstract class RevenueDomesticChanged extends RevenueDetailChanged {
    public RevenueDomesticChanged(final SecurityTable tab, final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    @Override
    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        // Runs outside this method's try block, so the inherited reset happens even if the switch
        // update below fails.
        super.invoke(node, update, actionSource);
        try {
            if (update != null && update.getEntry() != null) {
                final Model model = node.getModel();
                final EntryId entryId = update.getEntryId();
                final Number value = (Number) node.getValue(update);
                if (value != null && settings().getAbSwitchKey() != null) {
                    if (matchesHomeCountry(node.getId())) {
                        setValue(model, entryId, settings().getAbSwitchKey(), "with", actionSource);
                    } else {
                        setValue(model, entryId, settings().getAbSwitchKey(), "without", actionSource);
                    }
                }
            }
        } catch (Exception e) {
            getLogger().error("Error updating revenue per unit or revenue AB switch", e);
        }
        return null;
    }

    protected boolean matchesHomeCountry(final String nodeId) {
        // Uses an exact, case-sensitive string match. A null node id throws here, and invoke logs
        // it.
        return nodeId.equals(settings().getHomeCountry());
    }
}
