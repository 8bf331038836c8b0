package com.calbetra.securities.model;

import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.core.delegate.VersionDescriptor;
import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.DataUpdate;
import com.calbetra.data.EntryId;
import com.calbetra.logging.LoggerProvider;
import com.calbetra.model.Model;
import com.calbetra.model.Node;
import com.calbetra.model.RecalculableNode;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;
import com.calbetra.securities.ISecuritiesDB;
import com.calbetra.updates.Updates;

/**
 * Base of the handlers that the form engine invokes when a value of a securities table changes.
 * Reads give null on failure; writes are logged on failure.
 */
public abstract class AbstractChangeHandler implements LoggerProvider {
    protected static final Double ONE = Double.valueOf(1);

    private final SecurityTable settings;
    private final RevenueExchangeRateCalculator calculator;
    private final DBFactory dbFactory = new DBFactory();

    public AbstractChangeHandler(final SecurityTable settings, final RevenueExchangeRateCalculator calculator) {
        this.settings = settings;
        this.calculator = calculator;
    }

    public abstract Action invoke(ValueNode node, DataUpdate update, Updates updates);

    protected SecurityTable settings() {
        return settings;
    }

    protected DBFactory dbFactory() {
        return dbFactory;
    }

    protected Object getValueAt(final Model model, final DataModel data, final Context context, final String key) {
        try {
            return model.getValue(data, context, key);
        } catch (Exception e) {
            getLogger().error("Error reading {} at {}", key, context, e);
            return null;
        }
    }

    protected Object getValue(final Model model, final EntryId entryId, final String key) {
        return getValueAt(model, entryId.getKey(), entryId.getContext(), key);
    }

    protected Object getNodeValue(final ValueNode node, final EntryId entryId, final String key) {
        return getValue(node.getModel(), entryId, key);
    }

    protected Number getNumberValue(final Model model, final EntryId entryId, final String key, final Number defaultValue) {
        final Object value = getValue(model, entryId, key);
        return value instanceof Number ? (Number) value : defaultValue;
    }

    /** Writes a value as the user's entry. */
    protected void applyValue(final Model model, final EntryId entryId, final String key, final Object value,
                              final Updates updates) {
        write(model, entryId, key, value, updates, ValueNode.UpdateSource.USER);
    }

    /** Writes a value as the program's entry. */
    protected void setValue(final Model model, final EntryId entryId, final String key, final Object value,
                            final Updates updates) {
        write(model, entryId, key, value, updates, ValueNode.UpdateSource.INTERNAL);
    }

    private void write(final Model model, final EntryId entryId, final String key, final Object value,
                       final Updates updates, final ValueNode.UpdateSource source) {
        try {
            model.updateValue(entryId.getKey(), entryId.getContext(), key, value, updates, source);
        } catch (Exception e) {
            getLogger().error("Error writing {} at {}", key, entryId, e);
        }
    }

    /** Stores the calculated value of node key; a value entered there still takes precedence. */
    protected void setCalculatedValue(final Model model, final EntryId entryId, final String key, final Object value,
                                      final Updates updates) {
        final Node node = model.getNode(key);
        if (node instanceof ValueNode) {
            ((ValueNode) node).setCalculatedValue(entryId.getKey(), entryId.getContext(), value, updates,
                    ValueNode.UpdateSource.INTERNAL);
        } else {
            getLogger().error("No value node {}", key);
        }
    }

    protected boolean isPercentType(final Object securityType) {
        return settings().isPercentType(securityType);
    }

    /** Brings the revenue details of the entry up to date through the exchange rate calculator. */
    protected Action updateRevenueDetailsFor(final Model model, final EntryId entryId, final Updates updates) {
        return calculator.updateExchangeRate(model, entryId.getKey(), entryId.getContext(), updates);
    }

    protected Action updateRevenueDetailsForNode(final ValueNode node, final EntryId entryId, final Updates updates) {
        return updateRevenueDetailsFor(node.getModel(), entryId, updates);
    }

    /** Recalculates the calculated nodes of the model for the entry, after its type changed. */
    protected void updateDependentValues(final Model model, final EntryId entryId, final Object taxType,
                                         final Updates updates) {
        for (final Node node : model.getNodes()) {
            if (node instanceof RecalculableNode) {
                ((RecalculableNode) node).recalculateAndUpdate(entryId.getKey(), entryId.getContext(), updates,
                        ValueNode.UpdateSource.INTERNAL);
            }
        }
    }

    /**
     * Gives the securities DB of the table's version: the online DB when the table's action key
     * holds TRUE (the list adapter copies the online flag there), else the offline DB.
     */
    protected class DBFactory {
        /** Days a quote may lie before the requested date. */
        private static final int QUOTE_DAYS_BEFORE = 7;

        public ISecuritiesDB create(final Model model, final DataModel data, final Context context) {
            final VersionDescriptor descriptor = DelegateLocator.locate(settings().getVersionKey());
            if (descriptor == null) {
                getLogger().error("No securities version descriptor for {}", settings().getVersionKey());
                return null;
            }
            if (Boolean.TRUE.equals(getValueAt(model, data, context, settings().getActionKey()))) {
                return descriptor.getOnlineDB();
            }
            return descriptor.hasOfflineDB() ? descriptor.getOfflineDB() : null;
        }

        public int getQuoteType() {
            return QUOTE_DAYS_BEFORE;
        }
    }
}
