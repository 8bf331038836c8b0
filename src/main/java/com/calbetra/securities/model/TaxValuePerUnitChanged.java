/*
 * Computes the tax value per unit from the changed value and the row's tax rate, then derives the
 * total tax value from it. Nothing is written unless the value, the tax rate and the security type
 * are all present.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.data.EntryId;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;

public abstract class TaxValuePerUnitChanged extends AbstractChangeHandler {
    public TaxValuePerUnitChanged(final SecurityTable tab, final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        try {
            if (update != null && update.getEntry() != null) {
                final Model model = node.getModel();
                final EntryId entryId = update.getEntryId();
                final Number value = (Number) node.getValue(update);
                final Number taxRate = getNumberValue(model, entryId, settings().getTaxRateKey(), null);

                final Object securityType = getValue(model, entryId, settings().getSecurityTypeKey());

                if (value != null && taxRate != null && securityType != null) {
                    final Number taxValuePerUnit;
                    // Percent types multiply directly, while other types divide by 100. For
                    // example, value 2.5 with rate 20 gives 50.0 for a percent type and 0.5
                    // otherwise.
                    if (isPercentType(securityType)) {
                        taxValuePerUnit = new Double(value.doubleValue() * taxRate.doubleValue());
                    } else {
                        taxValuePerUnit = new Double(value.doubleValue() * taxRate.doubleValue() / 100d);
                    }
                    setValue(model, entryId, settings().getTaxValuePerUnitKey(), taxValuePerUnit, actionSource);

                    final Number quantity = getNumberValue(model, entryId, settings().getUnitsKey(), ONE);
                    final Number sourceRate = getNumberValue(model, entryId, settings().getTaxPercentKey(), null);
                    // Without a source rate or quantity, only the per-unit value is stored.
                    if (sourceRate != null && quantity != null) {
                        // The total is the per-unit value times the source rate over the quantity,
                        // so 0.5 × 1000 / 10 gives 50.0. A zero quantity yields Infinity or NaN in
                        // double arithmetic instead of an exception.
                        final Double totalTaxValue = new Double(
                                taxValuePerUnit.doubleValue() * sourceRate.doubleValue() / quantity.doubleValue());
                        setCalculatedValue(model, entryId, settings().getTaxValueKey(), totalTaxValue, actionSource);
                    }
                }
            }
        } catch (Exception e) {
            getLogger().error("Error updating total tax value", e);
        }
        return null;
    }
}
