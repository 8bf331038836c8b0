/*
 * Recomputes a revenue row's exchange rate when its due date changes and, in some cases, fills in
 * the revenue per unit. invoke first runs the inherited detail reset, then branches on the date
 * and on the row's currency. The home currency gets rate ONE, a foreign currency gets a quote from
 * the securities database, and a missing date or currency clears the rate.
 * updateRevenueDetailsForNode runs last on every path, and the helpers write rates with
 * UpdateSource.USER and catch their own failures.
 */
package com.calbetra.securities.model;

import com.calbetra.data.DataUpdate;
import com.calbetra.data.Context;
import com.calbetra.data.EntryId;
import com.calbetra.data.GroupException;
import com.calbetra.data.BasicContext;
import com.calbetra.data.DataModel;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;
import com.calbetra.securities.DBException;
import com.calbetra.securities.ISecuritiesDB;
import com.calbetra.securities.onlinedb.ICTaxConnectionException;
import com.calbetra.securities.rates.ExchangeRateValue;

import java.util.Calendar;
import java.util.Date;

/**
 * base handler for revenue dueDate column changes.
 *
 */
public abstract class RevenueDueDateChanged extends RevenueDetailChanged {
    public RevenueDueDateChanged(final SecurityTable tab, final RevenueExchangeRateCalculator cal) {
        super(tab, cal);
    }

    @Override
    public Action invoke(final ValueNode node, final DataUpdate update, final Updates actionSource) {
		super.invoke(node, update, actionSource);

        final EntryId entryId = update.getEntryId();
        final Model model = node.getModel();
        final Date date = toDate(node.getValue(update));
        // The row counts as user-forced when its due-date flag is TRUE and the home-rate flag is
        // not TRUE. Forced rows leave their revenue per unit untouched.
        final boolean isUserForced = Boolean.TRUE.equals(getNodeValue(node, entryId, settings().getDueDateFlagKey())) &&
                                     !Boolean.TRUE.equals(getValue(model,entryId,settings().getHomeRateFlagKey()));
        if (date != null) {
            final String currency = getCurrency(model, entryId);
            // Calling equals on the home currency lets a null currency fall through to the later
            // branches without throwing.
            if (settings().getHomeCurrency().equals(currency)) {
                updateHomeRate(model, entryId, actionSource);
                if (!isUserForced) {
                    updateRevenuePerUnit(model, entryId, actionSource);
                }
            } else if (currency != null) {
                final ISecuritiesDB db = getSecuritiesDB(model, entryId);
                // With no database handle the rate is left as it was, unlike the null-currency and
                // null-date paths, which clear it.
                if (db != null) {
                    // If the lookup throws either exception, ert stays null and the rate is
                    // cleared below rather than kept.
                    ExchangeRateValue ert = null;
                    try {
                        ert = db.getQuote(currency, date, dbFactory().getQuoteType());
                    } catch (DBException e) {
                        getLogger().error("DB-Error during getting exchange Rate for currency {}, date:{}",new Object[]{currency, date, e});
                    } catch (ICTaxConnectionException e) {
                        getLogger().error("ICTaxConnection-Error during getting exchange Rate for currency {}, date:{}",new Object[]{currency, date, e});
                    }
                    updateExchangeRate(model, entryId, actionSource, ert);
                }
            } else {
                // An unknown currency clears the rate, yet the per-unit fill still runs, as on the
                // home-currency path.
                updateExchangeRate(model, entryId, actionSource, null);
                if (!isUserForced) {
                    updateRevenuePerUnit(model, entryId, actionSource);
                }
            }
        } else {
            updateExchangeRate(model, entryId, actionSource, null);
        }
        // Runs on every branch, including after a failed quote lookup.
        updateRevenueDetailsForNode(node, entryId, actionSource);
        return null;
    }

    /**
     * Returns null for a null value and also for any non-Calendar value, which is logged. Both
     * cases then take the cleared-rate path in invoke.
     */
    protected Date toDate(final Object value) {
        try {
            if (value == null) {
                return null;
            } else {
                return ((Calendar) value).getTime();
            }
        } catch (Exception e) {
            getLogger().error("Not a calendar: {}", value, e);
            return null;
        }
    }

    /**
     * Reads the currency from the child context named by the node key. A GroupException is logged
     * and yields null, which invoke treats as an unknown currency.
     */
    protected String getCurrency(final Model model, final EntryId entryId) {
        String currency = null;
        final Context context = entryId.getContext().getChild(settings().getNodeKey());
        try {
            currency = (String) ((ValueNode) model.getNode(settings().getCurrencyNodeKey())).getValue(entryId.getKey(), context);
        } catch (GroupException e) {
            getLogger().error("Error getting currency for context {}", context, e);
        }
        return currency;
    }

    /**
     * Writes the quote's rate, or null when no quote is given, into the entry's own context.
     */
    protected void updateExchangeRate(final Model model, final EntryId entryId, final Updates actionSource,
                                      final ExchangeRateValue ert) {
        final ValueNode revenueExchangeRate = (ValueNode) model.getNode(settings().getRateNodeKey());
        final Context context = entryId.getContext();
        try {
            if (ert != null) {
                revenueExchangeRate.updateValue(entryId.getKey(), context, ert.getRate(), actionSource,
                        ValueNode.UpdateSource.USER);
            } else {
                revenueExchangeRate.updateValue(entryId.getKey(), context, null, actionSource,
                        ValueNode.UpdateSource.USER);
            }
        } catch (Exception e) {
            getLogger().error("Error updating revenue exchange rate for context {}", context, e);
        }
    }

    /**
     * Used only for the home currency, where the rate is always ONE.
     */
    protected void updateHomeRate(final Model model, final EntryId entryId, final Updates actionSource) {
        final ValueNode revenueExchangeRate = (ValueNode) model.getNode(settings().getRateNodeKey());
        final Context context = entryId.getContext();
        try {
            revenueExchangeRate.updateValue(entryId.getKey(), context, ONE, actionSource, ValueNode.UpdateSource.USER);
        } catch (Exception e) {
            getLogger().error("Error updating revenue home rate for context {}", context, e);
        }
    }

    /**
     * Fills the revenue per unit only when it is blank. If the global status is neither empty nor
     * zero by the settings' tests and the row has no value yet, the global per-unit source value
     * is copied into the row. An existing value is never overwritten.
     */
    protected void updateRevenuePerUnit(final Model model, final EntryId entryId, final Updates actionSource) {
        final ValueNode revenuePerUnit = (ValueNode) model.getNode(settings().getPerUnitNodeKey());
        final Context context = entryId.getContext();
        try {
            final Object status = revenuePerUnit.getValue(entryId.getKey(), BasicContext.GLOBAL);
            if (!settings().isEmptyValue(status) && !settings().isZeroValue(status)) {
                final Object currentRevenuePerUnit = ((ValueNode) model.getNode(settings().getRevenuePerUnitKey()))
                        .getValue(entryId.getKey(), context);
                if (currentRevenuePerUnit == null) {
                    final Object sourceValue = ((ValueNode) model.getNode(settings().getPerUnitSourceKey()))
                            .getValue(entryId.getKey(), BasicContext.GLOBAL);
                    if (sourceValue != null) {
                        ((ValueNode) model.getNode(settings().getRevenuePerUnitKey()))
                                .updateValue(entryId.getKey(), context, sourceValue, actionSource,
                                        ValueNode.UpdateSource.USER);
                    }
                }
            }
        } catch (Exception e) {
            getLogger().error("Error updating revenue per unit for context {}", context, e);
        }
    }
}
