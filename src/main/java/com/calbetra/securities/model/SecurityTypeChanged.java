/*
 * Reacts to a change of a security's tax type by deriving the security type and adjusting related
 * columns. invoke resolves and writes the security type, sets or clears the type detail, and
 * refreshes revenue details. It then clears dependent columns or a whole table for certain types
 * and ends with updateDependentValues; subclasses supply resolveTypeValue.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.data.EntryId;
import com.calbetra.data.BasicContext;
import com.calbetra.data.DataModel;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.TableNode;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;

public abstract class SecurityTypeChanged extends AbstractChangeHandler {
    public SecurityTypeChanged(final SecurityTable tab, final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        try {
            if (update != null && update.getEntry() != null) {
                final Model model = node.getModel();
                final EntryId entryId = update.getEntryId();

                final Object taxType = node.getValue(update);

                if (taxType != null) {
                    // The flag passed to resolveTypeValue is true when the security type is still
                    // empty. A null result leaves the current type in place.
                    final Object typeValue = resolveTypeValue(taxType,
                            getValue(model, entryId, settings().getSecurityTypeKey()) == null);
                    if (typeValue != null) {
                        applyValue(model, entryId, settings().getSecurityTypeKey(), typeValue, actionSource);
                    }

                    // Tax-free types clear the type detail. Other types get the default rate value
                    // only when no detail exists, so a detail that is already set is kept.
                    if (settings().isTaxFreeType(taxType)) {
                        // reset typeDetail
                        applyValue(model, entryId, settings().getTypeDetailKey(), null, actionSource);
                    } else if (getValue(model, entryId, settings().getTypeDetailKey()) == null) {
                        // set default typeDetail if missing
                        applyValue(model, entryId, settings().getTypeDetailKey(),
                                settings().getDefaultRateValue(), actionSource);
                    }

                    updateRevenueDetailsFor(model, entryId, actionSource);

                    if (settings().isRevenueType(taxType)) {
                        setValue(model, entryId, settings().getTypeClearKey(), null, actionSource);
                        setCalculatedValue(model, entryId, settings().getTypeOtherKey(), null, actionSource);
                    }
                    if (settings().isClearType(taxType)) {
                        // Clearing the table has its own catch, so a failure there does not stop
                        // updateDependentValues from running.
                        try {
                            ((TableNode) model.getNode(settings().getClearNodeKey()))
                                    .clearAll(entryId.getKey(), BasicContext.GLOBAL, actionSource);
                        } catch (Exception e) {
                            getLogger().error("#invoke: error", e);
                        }
                    }
                    updateDependentValues(model, entryId, taxType, actionSource);
                }

            }
        } catch (Exception e) {
            getLogger().error("#invoke: error for node:{}", node, e);
        }
        return null;
    }

    /**
     * Receives the new tax type and whether the security type is currently empty. Returning null
     * means the security type is not written.
     */
    protected abstract Object resolveTypeValue(Object taxType, boolean hasStar);
}
