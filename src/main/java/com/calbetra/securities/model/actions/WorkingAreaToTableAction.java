/*
 * Resolves a row context, then runs a long fixed sequence that pairs table nodes in currentContext
 * with working-area nodes in that row context, plus several derived writes. execute prefers the
 * context parsed from the table's selected row, which holds the JSON that
 * TableToWorkingAreaAction.copyDescription stores. When none can be parsed, it falls back to its
 * context argument. copyAll interleaves plain copyValue calls with overridable steps at fixed
 * points, so later copies and hooks see what earlier ones wrote. The addition and divestiture
 * steps derive a date from the table's entry group by looking for a single qualifying entry.
 */
package com.calbetra.securities.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.GroupException;
import com.calbetra.data.JsonDataContext;
import com.calbetra.updates.Updates;
import com.calbetra.math.NullSafeMath;
import com.calbetra.model.GroupNode;
import com.calbetra.model.Model;
import com.calbetra.model.Node;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ActionResult;
import com.calbetra.securities.model.DescriptionGenerator;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.securities.model.SecurityWorkingArea;

import java.util.Locale;

import org.json.JSONException;

/**
 * Copies relevant data from a SecurityWorkingArea to a SecurityTable row,
 * preferring the row context stored as the selected row.
 */
public abstract class WorkingAreaToTableAction extends AbstractSecurityAction {
    
    private SecurityTable table;
    private SecurityWorkingArea workingArea; 

    public WorkingAreaToTableAction(SecurityTable table, SecurityWorkingArea workingArea) {
        this.table = table;
        this.workingArea = workingArea;
    }

    @Override
    public ActionResult execute(Model container, DataModel model, Context context, 
            Updates e, Locale locale) throws ActionExecutionException {
        // Null means no selected row is stored or its JSON failed to parse; either way the
        // caller's context is used.
        Context newContext = getRowContext(container, model);
        if (newContext == null) {
            newContext = context;
        }

        // copyAll receives the resolved context, so every context-side read and write below uses
        // the stored row when one exists.
        return copyAll(container, model, newContext, e, locale);
    }

    protected ActionResult copyAll(Model container, DataModel model, Context context, 
            Updates e, Locale locale) {
        // Table dynamic is forced to false first; TableToWorkingAreaAction sets it to true near
        // the end of its copy.
        setValueConstrained(container, model, currentContext, table.getDynamic(),
                false, e);

        // The working-area useQuantity and memo entry are written in the row context before the
        // memo pair is copied, so the working-area memo side holds false when copyValue runs.
        setValueConstrained(container, model, context, workingArea.getUseQuantity(), 
                true, e);

        setValueConstrained(container, model, context, workingArea.getMemoEntry(), false, e);
        copyValue(container, model, currentContext, table.getMemoEntry(), context, workingArea.getMemoEntry(), e);

        // Runs before the commission and rate copies and may skip the cusip and sedol copies
        // entirely; see copyLimits.
        copyLimits(container, model, context, e, locale);

        copyValue(container, model, currentContext, table.getCommissionCode(), 
                context, workingArea.getCommissionCode(), e);
        copyValue(container, model, currentContext, table.getCommissionMode(), 
                context, workingArea.getCommissionMode(), e);
        copyValue(container, model, currentContext, table.getFixedRate(), 
                context, workingArea.getFixedRate(), e);
        copyValue(container, model, currentContext, table.getRealize(), 
                context, workingArea.getRealize(), e);
        copyValue(container, model, currentContext, table.getReoffer(), 
                context, workingArea.getReoffer(), e);

        // Description generation happens at this point, before the margin spec, kind, broken spec
        // and call fields below are copied.
        copyOnCopied(container, model, context, e, locale);
        copyValue(container, model, currentContext, table.getMarginSpec(), context,
                workingArea.getMarginSpec(), e);
        copyValue(container, model, currentContext, table.getKind(), context,
                workingArea.getKind(), e);
        copyValue(container, model, currentContext, table.getBrokenSpec(), context,
                workingArea.getBrokenSpec(), e);
        copyValue(container, model, currentContext, table.getCategory(), context,
                workingArea.getCategory(), e);
        copyValue(container, model, currentContext, table.getTransactionType(), context,
                workingArea.getTransactionType(), e);
        copyValue(container, model, currentContext, table.getAutoCallableCode(), context,
                workingArea.getAutoCallableCode(), e);
        copyValue(container, model, currentContext, table.getAutoCallableLevel(), context,
                workingArea.getAutoCallableLevel(), e);
        copyValue(container, model, currentContext, table.getRecallDate(), context,
                workingArea.getRecallDate(), e);
        copyValue(container, model, currentContext, table.getAutoCallableFrequency(), context,
                workingArea.getAutoCallableFrequency(), e);
        copyValue(container, model, currentContext, table.getCallDate(), context,
                workingArea.getCallDate(), e);
        copyValue(container, model, currentContext, table.getCallType(), context,
                workingArea.getCallType(), e);

        // May modify some cells, mostly depending on fields already copied
        copyExtras(container, model, context, e, locale);
        
        // Passed currentContext, so the transaction type, ratios and entries it reads are the
        // table's in currentContext; the plain copy of the addition date pair follows straight
        // after.
        copyAdditionDate(container, model, currentContext, e, 
                locale);
        copyValue(container, model, currentContext, table.getAdditionDate(), context,
                workingArea.getAdditionDate(), e);
        // Same arrangement as the addition date: the derived write in currentContext comes first,
        // then the plain copy of the divestiture date pair.
        copyDivestitureDate(container, model, currentContext, e, locale);
        copyValue(container, model, currentContext, table.getDivestitureDate(), context,
                workingArea.getDivestitureDate(), e);
        copyValue(container, model, currentContext, table.getPutableLevel(), context,
                workingArea.getPutableLevel(), e);
        copyValue(container, model, currentContext, table.getPutableDate(), context,
                workingArea.getPutableDate(), e);
        copyValue(container, model, currentContext, table.getSignature(), context,
                workingArea.getSignature(), e);
        copyValue(container, model, currentContext, table.getMaturity(), context,
                workingArea.getMaturity(), e);
        copyValueWithPolicy(container, model, currentContext, table.getIssueDate(), 
                context, workingArea.getIssueDate(), table.getIssueDatePolicy(), e);
        copyValue(container, model, currentContext, table.getDayCount(), context,
                workingArea.getDayCount(), e);
        
        // No-op by default; an override runs after the day count copy and before the additional
        // descriptions.
        onCopied(container, model, context, e);

        copyValue(container, model, currentContext, table.getAdditionalDescription1(), context,
                workingArea.getAdditionalDescription1(), e);
        copyValue(container, model, currentContext, table.getAdditionalDescription2(), context,
                workingArea.getAdditionalDescription2(), e);
        copyValue(container, model, currentContext, table.getAdditionalDescription3(), context,
                workingArea.getAdditionalDescription3(), e);
        copyValue(container, model, currentContext, table.getCopyTransactionPrice(), context,
                workingArea.getCopyTransactionPrice(), e);
        copyValue(container, model, currentContext, table.getUnmargined(), context,
                workingArea.getUnmargined(), e);
        copyValue(container, model, currentContext, table.getExchangeOrCharity(), context,
                workingArea.getExchangeOrCharity(), e);
        copyValue(container, model, currentContext, table.getExchangeRatio(), context,
                workingArea.getExchangeRatio(), e);
        copyValue(container, model, currentContext, table.getFullyImported(), context,
                workingArea.getFullyImported(), e);
        copyValue(container, model, currentContext, table.getPercent(), context, 
                workingArea.getPercent(), e);
        copyValue(container, model, currentContext, table.getCurrency(), context, 
                workingArea.getCurrency(), e);
        copyValue(container, model, currentContext, table.getDayCountInstrumentCarry(), context, 
                workingArea.getDayCountInstrumentCarry(), e);

        copyValue(container, model, currentContext, table.getHolidayCarry(), context, 
                workingArea.getHolidayCarry(), e);
        copyValue(container, model, currentContext, table.getHolidayCalendar(), context, 
                workingArea.getHolidayCalendar(), e);

        copyValue(container, model, currentContext, table.getValidityDate(), context, 
                workingArea.getValidityDate(), e);
        // The only pair copied with an explicit default value, 0, through copyValueOrDefault.
        copyValueOrDefault(container, model, currentContext, table.getForwardCouponRefRate(), 
                context, workingArea.getForwardCouponRefRate(), 0, e);
        
        // Uses the full index columns; unlike TableToWorkingAreaAction.copyLists, there is no
        // compatible-mode choice here.
        copyIndexes(container, model, context, e);

        copyValue(container, model, currentContext, table.getProductType(), context, 
                workingArea.getProductType(), e);

        copyValue(container, model, currentContext, table.getForwardCouponSpread(), context, 
                workingArea.getForwardCouponSpread(), e);
        copyValue(container, model, currentContext, table.getForwardCouponAccrualMethod(), context, 
                workingArea.getForwardCouponAccrualMethod(), e);
        copyValue(container, model, currentContext, table.getForwardCouponPercent(), context, 
                workingArea.getForwardCouponPercent(), e);

        copyValue(container, model, currentContext, table.getMinPurchasePercent(), context, 
                workingArea.getMinPurchasePercent(), e);

        copyValue(container, model, currentContext, table.getMaxPrincipalPercent(), context,
                workingArea.getMaxPrincipalPercent(), e);
        
        copyValue(container, model, currentContext, table.getFrenchTaxNumber(), context, 
                workingArea.getFrenchTaxNumber(), e);
        
        copyValue(container, model, currentContext, table.getMaxPrincipalValue(), context, 
                workingArea.getMaxPrincipalValue(), e);

        copyValue(container, model, currentContext, table.getTerm(), 
                context, workingArea.getTerm(), e);

        copyValue(container, model, currentContext, table.getIndexation(), 
                context, workingArea.getIndexation(), e);
                
        copyValue(container, model, currentContext, table.getPremium(), 
                context, workingArea.getPremium(), e);

        copyValue(container, model, currentContext, table.getRatio(), 
                context, workingArea.getRatio(), e);   

        copyValue(container, model, currentContext, table.getENoteSold(), context,
                workingArea.getENoteSold(), e);

        copyValue(container, model, currentContext, table.getLiveInCollateral(), context,
                workingArea.getLiveInCollateral(), e);
        
        copyValue(container, model, currentContext, table.getInvestorType(), context,
                workingArea.getInvestorType(), e);
        
        // Entries are copied as a table through both column lists, after every scalar field except
        // the pricing investment ratio.
        copyTable(container, model, currentContext, table.getEntries(), table.getEntryColumns(),
                context, workingArea.getEntries(), workingArea.getEntryColumns(), e);        

        copyValue(container, model, currentContext, table.getPricingInvestmentRatio(), context,
                workingArea.getPricingInvestmentRatio(), e);

        // The last step; success is returned regardless of what any step did.
        copyRemainder(container, model, context, e, locale);

        return new ActionResult(true);
    }

    /**
     * Retrieves the row context stored as the selected row of the table.
     * Returns null if there is no such context, or the context is invalid.
     */
    protected Context getRowContext(Model container, DataModel model) {
        Context context = null;

        // Read from the table's selected row in currentContext; any non-null value is turned into
        // a string with toString before parsing.
        Object json = getValue(container, model, currentContext, table.getSelectedRow());
        if (json != null) {
            try {
                context = new JsonDataContext(json.toString());
            } catch (JSONException jsone) {
                getLogger().error("#getRowContext: error", jsone);
            }
        }

        return context;
    }
    
    /**
     * Generates the description and stores it in the working area.
     * A default implementation is provided, which can optionally be 
     * redefined by the subclass.
     */
    protected void copyOnCopied(Model container, DataModel model, Context context, 
            Updates e, Locale locale) { 
        try {
            // The generator works on currentContext, but its result goes to the working-area
            // description in the context argument.
            Object description = getDescriptionGenerator().generate(container, model,
                    currentContext, e, locale, false);
            setValueConstrained(container, model, context, getWorkingArea().getDescription(),
                    description, e);
        } catch (Exception e1) {
            getLogger().error("description generation failed for context {}", context, e1);
        }
    }
    
    protected abstract DescriptionGenerator getDescriptionGenerator();
    
    /**
     * Called once in copyAll, after the call type copy and before the addition and divestiture
     * dates.
     */
    protected abstract void copyExtras(Model container, DataModel model, 
            Context context, Updates e, Locale locale);

    /**
     * Called last in copyAll, after the pricing investment ratio copy.
     */
    protected abstract void copyRemainder(Model container, DataModel model, 
            Context context, Updates e, Locale locale);

    protected void copyIndexes(Model container, DataModel model, 
            Context context, Updates e) {
        // Pairs the table indexes in currentContext with the working-area indexes in context, each
        // with its own index column list.
        copyTable(container, model, currentContext, table.getIndexes(), table.getIndexColumns(), 
                context, workingArea.getIndexes(), workingArea.getIndexColumns(), e);
    }

    /**
     * For a subscription-like transaction whose combined amount is zero, takes the
     * transaction date of the single entry that qualifies as addition source.
     * Nothing is taken if no entry or more than one entry qualifies.
     */
    protected void copyAdditionDate(Model container, DataModel model, Context context, 
            Updates e, Locale locale) {
        
        // In copyAll this context is currentContext, so the type, ratios and entries are all read
        // there.
        Object transactionType = getValue(container, model, context, getTable().getTransactionType());
        Object sourceDate = null;
        boolean found = false;
        // Non-subscription types skip the search and leave sourceDate null, which the final write
        // still stores.
        if (getTable().isSubscriptionType(transactionType)) {     
            Double allocationRatio = (Double) getValue(container, model, context, getTable().getAllocationRatio());
            Double exchangeRatio = (Double) getValue(container, model, context, getTable().getExchangeRatio());
            
            // Example: exchange ratio 0.5 and allocation ratio 2.0 give 1.0, so no entry is
            // examined; either ratio at 0.0 gives 0.0 and the entries are searched.
            if (NullSafeMath.multiply(exchangeRatio, allocationRatio).doubleValue() == 0.0) { 
                Node targets = container.getNode(getTable().getEntries());
                // A missing entries node skips the search, leaving sourceDate null.
                if (targets != null) {
                    try {
                        // Assumes the entries node is a GroupNode.
                        for (Context entryContext : ((GroupNode) targets)
                                .getEntryContexts(model, context)) {
                            Object transactionRef = getValue(container, model, 
                                    entryContext, getTable().getTransactionRef());
                            // The cast requires transactionRef to be a String or null.
                            if (getTable().isAdditionSource((String) transactionRef)) {
                                // Example: entries A and C both qualify. A sets sourceDate and
                                // found; C hits this branch, clears sourceDate and stops, so null
                                // is written. With only A qualifying, A's transaction date is
                                // written.
                                if (found) {
                                    // only one possible source
                                    sourceDate = null;
                                    break;
                                }
                                sourceDate = getValue(container, model, entryContext, 
                                        getTable().getTransactionDate());
                                found = true;
                            }
                        }
                    } catch (GroupException ex) {
                        // A GroupException ends the loop, and sourceDate keeps the value it had
                        // when it was thrown, which may be the date of a qualifying entry found so
                        // far.
                        getLogger().error("#generateAdditionDate: failed for context {}",
                                context, ex);
                    }
                }
            }
        }

        // Runs in every case, so a row that does not qualify gets null written into the addition
        // date through the user policy with UpdateSource.NONE.
        setValueWithUserPolicy(container, model, context, getTable().getAdditionDate(),
                sourceDate, e, ValueNode.UpdateSource.NONE);
    }
    
    /**
     * For a subscription-like transaction without exchange ratio, takes the
     * transaction date of the single entry that qualifies as divestiture source.
     * Nothing is taken if no entry or more than one entry qualifies.
     */
    protected void copyDivestitureDate(Model container, DataModel model, Context context, 
            Updates e, Locale locale) {
        
        Object transactionType = getValue(container, model, context, getTable().getTransactionType());
        Object sourceDate = null;
        boolean found = false;
        if (getTable().isSubscriptionType(transactionType)) {     
            Double exchangeRatio = (Double) getValue(container, model, context, getTable().getExchangeRatio());
            
            // Unlike copyAdditionDate, only the exchange ratio is tested, a null ratio counts as
            // zero, and the allocation ratio is not read.
            if (exchangeRatio == null || exchangeRatio.doubleValue() == 0.0) { 
                Node targets = container.getNode(getTable().getEntries());
                if (targets != null) {
                    try {
                        // Same single-source loop as copyAdditionDate, matching with
                        // isDivestitureSource instead.
                        for (Context entryContext : ((GroupNode) targets)
                                .getEntryContexts(model, context)) {
                            Object transactionRef = getValue(container, model, 
                                    entryContext, getTable().getTransactionRef());
                            if (getTable().isDivestitureSource((String) transactionRef)) {
                                if (found) {
                                    // only one possible source
                                    sourceDate = null;
                                    break;
                                }
                                sourceDate = getValue(container, model, entryContext, 
                                        getTable().getTransactionDate());
                                found = true;
                            }
                        }
                    } catch (GroupException ex) {
                        getLogger().error("#generateDivestitureDate: failed for context {}",
                                context, ex);
                    }
                }
            }
        }

        // Always written, so any case where no single divestiture source is found stores null.
        setValueWithUserPolicy(container, model, context, getTable().getDivestitureDate(),
                sourceDate, e, ValueNode.UpdateSource.NONE);
    }
    
    protected void copyLimits(Model container, DataModel model, 
            Context context, Updates e, Locale locale) {
        // Both flags are read from the table in currentContext, not from the row context.
        Object copyTransactionPrice = getValue(container, model,
                currentContext, getTable().getCopyTransactionPrice());
        if (Boolean.TRUE.equals(copyTransactionPrice)) {
            Object isAnnual = getValue(container, model, currentContext, getTable().getAnnual());
            // Example: copyTransactionPrice TRUE and annual TRUE set the working-area cusip and
            // sedol to FALSE and copy neither pair. Any other combination, including null flags,
            // falls through to both copies.
            if (Boolean.TRUE.equals(isAnnual)) {
                // don't copy limits from the table
                setValueConstrained(container, model, context,
                        workingArea.getCusip(), Boolean.FALSE, e);
                setValueConstrained(container, model, context,
                        workingArea.getSedol(), Boolean.FALSE, e);
                return;
            }
        }
        copyValue(container, model, currentContext, table.getCusip(), 
                context, workingArea.getCusip(), e);
        copyValue(container, model, currentContext, table.getSedol(), 
                context, workingArea.getSedol(), e);
    }

    public SecurityTable getTable() {
        return table;
    }

    public SecurityWorkingArea getWorkingArea() {
        return workingArea;
    }

    /**
     * Empty hook; an override runs at its fixed point in copyAll.
     */
    protected void onCopied(Model container, DataModel model, Context context, Updates e) {
    }
}
