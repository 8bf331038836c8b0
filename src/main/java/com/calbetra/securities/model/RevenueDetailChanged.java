/*
 * Resets a revenue detail column to a configured default whenever its review state calls for it.
 * invoke asks needsRevenueUpdate, which reads the switch and two flags in the global context, and
 * then writes the default as an internal update. getSecuritiesDB gives subclasses a database
 * handle for the same entry key.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.data.EntryId;
import com.calbetra.data.DataModel;
import com.calbetra.data.BasicContext;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;
import com.calbetra.securities.ISecuritiesDB;

public class RevenueDetailChanged extends AbstractChangeHandler {
    public RevenueDetailChanged(final SecurityTable tab, final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        try {
            final Model model = node.getModel();
            final EntryId entryId = update.getEntryId();
            if (needsRevenueUpdate(model, entryId.getKey())) {
                // The default is written into the global context, not the entry's own row context,
                // with Boolean.TRUE and INTERNAL as the update source.
                model.updateValue(entryId.getKey(), BasicContext.GLOBAL, settings().getDefaultValue(), Boolean.TRUE, actionSource,
                        ValueNode.UpdateSource.INTERNAL);
            }
        } catch (Exception e) {
            getLogger().error("#invoke: {}", node != null ? "error updating node " + node.getId() : "node is null!", e);
        }
        return null;
    }

    /**
     * determine if an update to this revenue detail is required based on the
     * switch value and the two flag values.
     */
    protected boolean needsRevenueUpdate(final Model model, final DataModel data) {
        final String switchKey = settings().getSwitchKey();
        // A TRUE switch suppresses the update; otherwise the detail is updated unless both flags
        // are TRUE. For example, switch false, primary TRUE and secondary null yields true.
        if (switchKey != null) {
            if (Boolean.TRUE.equals(getValueAt(model, data, BasicContext.GLOBAL, switchKey))) {
                return false;
            }
            final boolean isReviewed = Boolean.TRUE.equals(
                    getValueAt(model, data, BasicContext.GLOBAL, settings().getPrimaryFlagKey())) &&
                    Boolean.TRUE.equals(getValueAt(model, data, BasicContext.GLOBAL, settings().getSecondaryFlagKey()));
            return !isReviewed;
        } else {
            // switch is missing
            return true;
        }
    }

    protected ISecuritiesDB getSecuritiesDB(final Model model, final EntryId entryId) {
        return dbFactory().create(model, entryId.getKey(), BasicContext.GLOBAL);
    }
}
