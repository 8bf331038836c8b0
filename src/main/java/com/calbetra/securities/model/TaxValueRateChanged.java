/*
 * Recomputes the total tax value when the rate column changes, from the stored tax value per unit,
 * the new rate and the unit count, and writes it as a calculated value.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.data.EntryId;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;

public abstract class TaxValueRateChanged extends AbstractChangeHandler {
    public TaxValueRateChanged(final SecurityTable tab, final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        try {
            if (update != null && update.getEntry() != null) {
                final Model model = node.getModel();
                final EntryId entryId = update.getEntryId();
                final Number value = (Number) node.getValue(update);

                final Number quantity = getNumberValue(model, entryId, settings().getUnitsKey(), ONE);
                final Number taxValuePerUnit = getNumberValue(model, entryId,
                        settings().getTaxValuePerUnitKey(), null);
                // Any missing input leaves the stored total as it was.
                if (value != null && quantity != null && taxValuePerUnit != null) {
                    // For example, per-unit 0.5, rate 1000 and 10 units give 0.5 × 1000 / 10 =
                    // 50.0. Zero units give Infinity or NaN, not an exception.
                    final Double totalTaxValue = new Double(taxValuePerUnit.doubleValue()
                            * value.doubleValue() / quantity.doubleValue());
                    setCalculatedValue(model, entryId, settings().getTaxValueKey(), totalTaxValue, actionSource);
                }
            }
        } catch (Exception e) {
            getLogger().error("Error updating domestic tax value", e);
        }
        return null;
    }
}
