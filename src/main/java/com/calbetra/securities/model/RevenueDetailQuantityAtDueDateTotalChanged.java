/*
 * When the changed value is non-null but the due date or total is missing, nothing is written; a
 * null value clears the detail regardless. loadDueDateAndTotal stores both lookups in fields that
 * isTotalZero then reads. It must therefore run first, and the fields keep the values of the last
 * entry handled.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.data.EntryId;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;

import java.util.Calendar;

/**
 * update detail column with the changed total value while the total is zero,
 * otherwise the detail is set to 0
 *
 */
public class RevenueDetailQuantityAtDueDateTotalChanged extends AbstractChangeHandler {
    private Calendar dueDate;
	private Long total;

    public RevenueDetailQuantityAtDueDateTotalChanged(final SecurityTable tab,
                                                      final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

	public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
        try {
			final Object value = node.getValue(update);
            final Model model = node.getModel();
            final EntryId entryId = update.getEntryId();

            if (value != null) {
				if (loadDueDateAndTotal(model, entryId)) {
					if (isTotalZero()) {
						setValue(model, entryId, settings().getDetailKey(), value, actionSource);
					} else {
						setValue(model, entryId, settings().getDetailKey(), Integer.valueOf(0), actionSource);
					}
				}
			} else {
                setValue(model, entryId, settings().getDetailKey(), null, actionSource);
            }
        } catch (Exception e) {
            getLogger().error("#invoke: {}", node != null ? "error updating node "+node.getId() : "node is null!", e);
        }
        return null;
    }


	private boolean loadDueDateAndTotal(Model model, EntryId entryId) {
		dueDate = (Calendar) getValue(model, entryId, settings().getDueDateKey());
		// The total must be a Long. Another numeric type throws ClassCastException, which invoke
		// catches and logs, leaving the detail unchanged.
		total = (Long) getValue(model, entryId, settings().getTotalKey());
		if (dueDate == null || total == null)
			return false;
		return true;
	}

	private boolean isTotalZero() {
		// Unboxes the stored Long, so it relies on loadDueDateAndTotal having returned true just
		// before.
		return total == 0;
	}
}
