/*
 * Resets a row when its value type changes: the value type column is cleared, and every row of the
 * configured table under the entry's context is deleted.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.data.EntryId;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.TableNode;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;

public abstract class ValueTypeChanged extends AbstractChangeHandler {
    public ValueTypeChanged(final SecurityTable tab, final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        try {
            if (update != null && update.getEntry() != null) {
                final Model model = node.getModel();
                final EntryId entryId = update.getEntryId();

                setValue(model, entryId, settings().getValueTypeKey(), null, actionSource);

                // The size is read once, before any deletion, so the loop runs exactly the
                // original row count.
                final TableNode table = (TableNode) model.getNode(settings().getNodeKey());
                // delete all rows of the table
                final int size = table.size(entryId.getKey(), entryId.getContext());
                // Index 0 is deleted each time because the later rows shift down. Deleting at i
                // would skip rows and run past the end once half are gone.
                for (int i = 0; i < size; ++i) {
                    // always remove the first one
                    table.deleteRow(entryId.getKey(), entryId.getContext(), 0, actionSource);
                }
            }
        } catch (Exception e) {
            getLogger().error("Error updating value type", e);
        }
        return null;
    }
}
