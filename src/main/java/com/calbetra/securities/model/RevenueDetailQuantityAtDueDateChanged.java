/*
 * Propagates a quantity change in a detail row to the sibling rows of the same table that share
 * its due date, then refreshes the entry's revenue details. invoke builds the parent context from
 * the entry context and the parent group's id, and hands it to updateDomesticRevenueQuantities.
 * Only afterwards does it call updateRevenueDetailsFor, so the refresh follows the sibling
 * adjustments.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.data.Context;
import com.calbetra.data.EntryId;
import com.calbetra.updates.Updates;
import com.calbetra.model.GroupNode;
import com.calbetra.model.Model;
import com.calbetra.model.TableNode;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;


public class RevenueDetailQuantityAtDueDateChanged extends AbstractChangeHandler {
    public RevenueDetailQuantityAtDueDateChanged(final SecurityTable tab, final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        try {
            // A non-numeric value throws ClassCastException here, which the outer catch logs, and
            // both updates are then skipped.
            final Number quantity = (Number) node.getValue(update);

            final Model model = node.getModel();
            final EntryId entryId = update.getEntryId();
            final GroupNode parent = node.getParent();
            final Context context = entryId.getContext().getChild(parent.getId());
            updateDomesticRevenueQuantities(model, entryId, context, quantity, actionSource);
            updateRevenueDetailsFor(model, entryId, actionSource);
        } catch (Exception e) {
            getLogger().error("#invoke: {}", node != null ? "error updating node "+node.getId() : "node is null!", e);
        }
        return null;
    }

    /**
     * iterate through outstanding revenue entries in current table, adjusting the
     * detail quantity by the amount in the domestic detail row.
     * @param entryId table entry identifier
     * @param context parent context
     * @param quantity the value to subtract from the outstanding domestic revenues
     */
    private void updateDomesticRevenueQuantities(final Model model, final EntryId entryId,
                                                 final Context context, final Number quantity,
                                                 final Updates actionSource) {
        final Object dueDate = getValue(model, entryId, settings().getDueDateKey());
        final Object total = getValue(model, entryId, settings().getTotalKey());
        // Nothing is adjusted unless the changed row itself has both a due date and a total.
        if (dueDate != null && total != null) {
            try {
                for (final Context siblingRow : ((TableNode) model.getNode(
                        settings().getNodeKey())).getEntryContexts(entryId.getKey(), context)) {
                    // A sibling qualifies when it is not the changed row, has a non-null total,
                    // and its due date equals the changed row's due date.
                    if (!siblingRow.equals(entryId.getContext()) && getValueAt(model, entryId.getKey(),
                            siblingRow, settings().getTotalKey()) != null &&
                        dueDate.equals(getValueAt(model, entryId.getKey(), siblingRow, settings().getDueDateKey()))) {
                        // The existing amount is read from the column named by getParentIdKey,
                        // which returns null in this class.
                        final Number existingQuantity = (Number) getValueAt(model, entryId.getKey(),
                                siblingRow, getParentIdKey());
                        // A null quantity resets the sibling's detail value through the detail
                        // node instead of storing a number.
                        if (quantity != null) {
                            // Subtracts the new quantity from the sibling's existing amount, or
                            // takes the quantity as is when there is none. For example, existing
                            // 100 and quantity 30 store 70.0, and no existing value with quantity
                            // 30 stores 30.0.
                            final Double newQuantity = (existingQuantity != null) ?
                                    new Double(existingQuantity.doubleValue() - quantity.doubleValue()) :
                                    new Double(quantity.doubleValue());
                            setValue(model, entryId.getKey().withContext(siblingRow),
                                    settings().getDetailKey(), newQuantity, actionSource);
                        } else {
                            ((ValueNode) model.getNode(settings().getDetailKey()))
                                    .resetValue(entryId.getKey(), siblingRow, actionSource,
                                            ValueNode.UpdateSource.INTERNAL);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception stops the remaining siblings but is not rethrown, so invoke still
                // goes on to refresh the revenue details.
                getLogger().error("Error updating domestic revenues (details)", e);
            }
        }
    }

    /**
     * Overridable hook that names the column holding a sibling's existing amount.
     */
    protected String getParentIdKey() {
        return null;
    }
}
