/*
 * Writes a long series of table nodes in currentContext in a fixed order, mostly by pairing each
 * with the working-area node of the same name in the given context through copyValue. A few fields
 * use constraint-aware or policy variants. Currency, holiday, instrument-carry and validity values
 * follow explicit fallback rules, and several later steps read values that earlier steps wrote.
 * copyDescription stores the source context as JSON in the table's selected row, which
 * WorkingAreaToTableAction.getRowContext parses back. The copy mode only chooses which index
 * columns copyLists uses, and copyExtras runs last.
 */
package com.calbetra.securities.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.updates.Updates;
import com.calbetra.model.Model;
import com.calbetra.model.action.ActionResult;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.securities.model.SecurityWorkingArea;

import java.util.Locale;

/**
 * Copies relevant data from a table entry to the working area.
 */
public abstract class TableToWorkingAreaAction extends AbstractSecurityAction {
    
    /**
     * Both nodes are set once by the constructor and exposed through the getters; execute only
     * uses them to name nodes.
     */
    private SecurityWorkingArea workingArea;
    private SecurityTable table;
    /**
     * ALL unless setMode changes it; copyLists also treats a null mode as ALL, so setMode(null)
     * behaves like ALL.
     */
    private CopyMode mode = CopyMode.ALL;

    /**
     * COMPATIBLE restricts the index copy to the compatible index columns of both sides; ALL uses
     * their full index columns.
     */
    protected static enum CopyMode {
        ALL, COMPATIBLE
    }

    public TableToWorkingAreaAction(SecurityWorkingArea workingArea, SecurityTable table) {
        this.workingArea = workingArea;
        this.table = table;
    }

    public void setMode(CopyMode mode) {
        this.mode = mode;
    }

    @Override
    public ActionResult execute(Model container, DataModel model, Context context, Updates e,
            Locale locale) {

        // The client is cleared in the table and is not copied from the working area anywhere in
        // this method.
        setValueConstrained(container, model, currentContext, table.getClient(), null, e);
        // The holiday branch further down reads the working-area useQuantity in context again, so
        // its value there decides whether holiday settings are copied.
        copyValue(container, model, context, workingArea.getUseQuantity(), currentContext, table.getUseQuantity(), e);

        copyValue(container, model, context, workingArea.getCusip(), currentContext, table.getCusip(), e);

        copyValue(container, model, context, workingArea.getSedol(), currentContext, table.getSedol(), e);

        copyValue(container, model, context, workingArea.getCommissionCode(), currentContext,
                table.getCommissionCode(), e);

        copyValue(container, model, context, workingArea.getCommissionMode(), currentContext,
                table.getCommissionMode(), e);

        copyValue(container, model, context, workingArea.getMemoEntry(), currentContext, table.getMemoEntry(), e);

        // Runs before most field copies; the default implementation only records the context JSON
        // in the selected row, and subclasses may override it.
        copyDescription(container, model, context, e, locale);

        // clear the kind settings before copying them
        setValueConstrained(container, model, currentContext, table.getKind(), null, e);
        setValueConstrained(container, model, currentContext, table.getBrokenSpec(), null, e);
        setValueConstrained(container, model, currentContext, table.getMarginSpec(), null, e);

        // All three kind-related table nodes are null at this point, so each copy starts from an
        // empty value whatever the row held before.
        copyValue(container, model, context, workingArea.getKind(), currentContext, table.getKind(), e);
        copyValue(container, model, context, workingArea.getBrokenSpec(), currentContext, table.getBrokenSpec(), e);
        copyValue(container, model, context, workingArea.getMarginSpec(), currentContext, table.getMarginSpec(), e);

        // The table side uses getFixedRateEntry here, while WorkingAreaToTableAction pairs
        // table.getFixedRate with the same working-area node.
        copyValue(container, model, context, workingArea.getFixedRate(), currentContext,
                table.getFixedRateEntry(), e);

        copyValue(container, model, context, workingArea.getRealize(), currentContext, table.getRealize(), e);

        // Reoffer is the only pair copied through copyValueWithConstraints.
        copyValueWithConstraints(container, model, context, workingArea.getReoffer(),
                currentContext, table.getReoffer(), e);

        // The default copyDescription writes only the selected row, so this is the step that pairs
        // the description nodes themselves.
        copyValue(container, model, context, workingArea.getDescription(), currentContext,
                table.getDescription(), e);

        // The auto-callable code alone uses IGNORE_CONSTRAINT_VIOLATION; the level, recall date
        // and frequency that follow use plain copyValue.
        copyValueWithPolicy(container, model, context, workingArea.getAutoCallableCode(),
                currentContext, table.getAutoCallableCode(),
                ConstraintPolicy.IGNORE_CONSTRAINT_VIOLATION, e);

        copyValue(container, model, context, workingArea.getAutoCallableLevel(), currentContext,
                table.getAutoCallableLevel(), e);

        copyValue(container, model, context, workingArea.getRecallDate(), currentContext, table.getRecallDate(), e);
        
        copyValue(container, model, context, workingArea.getAutoCallableFrequency(), currentContext,
                table.getAutoCallableFrequency(), e);

        copyValue(container, model, context, workingArea.getCallDate(), currentContext, table.getCallDate(), e);

        copyValue(container, model, context, workingArea.getCallLevel(), currentContext, table.getCallLevel(), e);

        copyValue(container, model, context, workingArea.getAdditionDate(), currentContext,
                table.getAdditionDate(), e);
        
        copyValue(container, model, context, workingArea.getDivestitureDate(), currentContext,
                table.getDivestitureDate(), e);

        copyValue(container, model, context, workingArea.getPutableLevel(), currentContext,
                table.getPutableLevel(), e);

        copyValue(container, model, context, workingArea.getPutableDate(), currentContext,
                table.getPutableDate(), e);

        copyValue(container, model, context, workingArea.getSignature(), currentContext, table.getSignature(), e);
                
        copyValue(container, model, context, workingArea.getMaturity(), currentContext, table.getMaturity(), e);

        // The issue date policy comes from the table through getIssueDatePolicy, the same policy
        // WorkingAreaToTableAction uses for this pair.
        copyValueWithPolicy(container, model, context, workingArea.getIssueDate(), currentContext,
                table.getIssueDate(), table.getIssueDatePolicy(), e);

        copyValue(container, model, context, workingArea.getDayCount(), currentContext, table.getDayCount(), e);

        copyValue(container, model, context, workingArea.getSettlementType(),
                currentContext, table.getSettlementType(), e);

        copyValue(container, model, context, workingArea.getAdditionalDescription1(), currentContext,
                table.getAdditionalDescription1(), e);
        copyValue(container, model, context, workingArea.getAdditionalDescription2(), currentContext,
                table.getAdditionalDescription2(), e);
        copyValue(container, model, context, workingArea.getAdditionalDescription3(), currentContext,
                table.getAdditionalDescription3(), e);

        copyValue(container, model, context, workingArea.getUnmargined(), currentContext, table.getUnmargined(), e);

        // exchangeOrCharity is copied only when the working area holds a non-null value there;
        // with null the table node keeps its current value.
        if (getValue(container, model, context, workingArea.getExchangeOrCharity()) != null) {
            copyValue(container, model, context, workingArea.getExchangeOrCharity(), currentContext,
                    table.getExchangeOrCharity(), e);
        }
        
        copyValue(container, model, context, workingArea.getExchangeRatio(), currentContext,
                table.getExchangeRatio(), e);
        // The exchange ratio pair is handled twice: first by copyValue, then by copyImportedValue
        // on the same nodes.
        copyImportedValue(container, model, context, workingArea.getExchangeRatio(), currentContext,
                table.getExchangeRatio(), e);
        
        copyValue(container, model, context, workingArea.getFullyImported(), currentContext,
                table.getFullyImported(), e);

        copyValue(container, model, context, workingArea.getPercent(), currentContext, table.getPercent(), e);

        // currency: take it from the working area, falling back to the default currency
        Object workingAreaCurrency = getValue(container, model, context, workingArea.getCurrency());
        // Clearing first means both branches below start from a null table currency.
        setValueConstrained(container, model, currentContext, table.getCurrency(), null, e);
        if (workingAreaCurrency != null) {
            // SET_DEFAULT names the default currency as the value to use when workingAreaCurrency is
            // not accepted.
            setValueWithDefault(container, model, currentContext, table.getCurrency(),
                    workingAreaCurrency, ConstraintPolicy.SET_DEFAULT, e, table.getDefaultCurrency());
        } else {
            // With no working-area currency, the table gets its default currency directly.
            setValueConstrained(container, model, currentContext, table.getCurrency(),
                    table.getDefaultCurrency(), e);
        }

        // the holiday settings are only copied if the currency was taken over
        if ((workingAreaCurrency == null) || !(workingAreaCurrency.equals(getValue(
                        container, model, currentContext, table.getCurrency())))) {
            // Example: the working-area currency is null, or the table currency read back differs
            // from it, as when the setter fell back to the default. Both holiday carry and holiday
            // calendar are then set to 1.
            setValueConstrained(container, model, currentContext, table.getHolidayCarry(), 1, e);
            setValueConstrained(container, model, currentContext, table.getHolidayCalendar(), 1, e);        
        } else if (Boolean.TRUE.equals(getValue(container, model, 
                                                context, workingArea.getUseQuantity()))) {
            // Reached only when the currency was taken over and the working-area useQuantity is
            // exactly Boolean.TRUE; with a matching currency and any other useQuantity, the
            // holiday nodes are left untouched.
            copyValue(container, model, context, workingArea.getHolidayCarry(), 
                    currentContext, table.getHolidayCarry(), e);
            copyValue(container, model, context, workingArea.getHolidayCalendar(), 
                    currentContext, table.getHolidayCalendar(), e);
        }

        // Follows the same fallback pattern as the currency but without clearing first: a null
        // working-area instrument carry gives the table node the table's default currency value.
        Object workingAreaInstrumentCarry = getValue(container, model, context, workingArea.getDayCountInstrumentCarry());
        if (workingAreaInstrumentCarry != null) {
            setValueConstrained(container, model, currentContext, table.getDayCountInstrumentCarry(),
                    workingAreaInstrumentCarry, e);
        } else {
            setValueConstrained(container, model, currentContext, table.getDayCountInstrumentCarry(),
                    table.getDefaultCurrency(), e);            
        }

        // Must stay after the currency block, since copyValidity reads the table currency written
        // there.
        copyValidity(container, model, context, e);

        copyValue(container, model, context, workingArea.getForwardCouponRefRate(), currentContext,
                table.getForwardCouponRefRate(), e);

        copyValue(container, model, context, workingArea.getForwardCouponSpread(), currentContext,
                table.getForwardCouponSpread(), e);

        copyValue(container, model, context, workingArea.getForwardCouponAccrualMethod(), currentContext,
                table.getForwardCouponAccrualMethod(), e);
        
        copyValue(container, model, context, workingArea.getForwardCouponPercent(), currentContext,
                table.getForwardCouponPercent(), e);

        copyValue(container, model, context, workingArea.getMinPurchasePercent(), currentContext,
                table.getMinPurchasePercent(), e);
        
        copyValue(container, model, context, workingArea.getMaxPrincipalPercent(), currentContext,
                table.getMaxPrincipalPercent(), e);
        
        copyValue(container, model, context, workingArea.getFrenchTaxNumber(), currentContext,
                table.getFrenchTaxNumber(), e);
        
        copyValue(container, model, context, workingArea.getMaxPrincipalValue(), currentContext,
                table.getMaxPrincipalValue(), e);

        copyValue(container, model, context, workingArea.getTerm(), currentContext, table.getTerm(), e);

        copyValue(container, model, context, workingArea.getIndexation(), currentContext,
                table.getIndexation(), e);
                
        copyValue(container, model, context, workingArea.getPremium(), currentContext, table.getPremium(), e);

        copyValue(container, model, context, workingArea.getRatio(), currentContext, table.getRatio(), e);

        copyValue(container, model, context, workingArea.getENoteSold(), 
                currentContext, table.getENoteSold(), e);

        // Tests the working-area currency read earlier, not the table currency: null sets the
        // product type to 1; otherwise the product type is not written in this method.
        if (workingAreaCurrency == null) {
            setValueConstrained(container, model, currentContext, table.getProductType(), 1, e);
        }

        copyValue(container, model, context, workingArea.getLiveInCollateral(), currentContext,
                table.getLiveInCollateral(), e);

        // Entries are copied as a table through the column lists of both sides.
        copyTable(container, model, context, 
                  workingArea.getEntries(), workingArea.getEntryColumns(),
                  currentContext, table.getEntries(), table.getEntryColumns(), e);

        copyValue(container, model, context, workingArea.getPricingInvestmentRatio(), currentContext,
                table.getPricingInvestmentRatio(), e);
        
        // Annual is forced to false and dynamic to true; WorkingAreaToTableAction sets dynamic
        // back to false first, and its copyLimits skips cusip and sedol only when annual is TRUE.
        setValueConstrained(container, model, currentContext, table.getAnnual(), false, e);

        setValueConstrained(container, model, currentContext, table.getDynamic(), true, e);

        copyLists(container, model, context, e);   

        // Allow for extra copy in children classes
        copyExtras(container, model, context, e, locale);

        // Success is returned unconditionally; no step's outcome is checked.
        return new ActionResult(true);
    }

    /**
     * Picks the column lists for the index copy from the mode, then copies the working-area
     * indexes in context paired with the table indexes in currentContext.
     */
    protected void copyLists(Model container, DataModel model, Context context, Updates e) {
        String[] contextPath;
        String[] currentPath;
        // A null mode is handled here as well as by the default switch branch, so theMode is never
        // null.
        CopyMode theMode = mode == null ? CopyMode.ALL : mode;
        switch (theMode) {
            case COMPATIBLE:
                currentPath = workingArea.getCompatibleIndexColumns();
                contextPath = table.getCompatibleIndexColumns();
                break;
            case ALL:
            default:
                currentPath = workingArea.getIndexColumns();
                contextPath = table.getIndexColumns();
        }
        copyTable(container, model, context, workingArea.getIndexes(), currentPath,
                currentContext, table.getIndexes(), contextPath, e);
    }

    /**
     * Stores the source row context in the table.
     */
    protected void copyDescription(Model container, DataModel model, Context context, 
            Updates e, Locale locale) {
        // The JSON of the context argument is what WorkingAreaToTableAction.execute later turns
        // back into a row context through getRowContext.
        setValueConstrained(container, model, currentContext, table.getSelectedRow(),
                context.toJson(), e);
    }
    
    /**
     * Copies the validity date unless only the default currency is set and the
     * working area has no validity date; then the forward coupon reference rate
     * value is used.
     */
    protected void copyValidity(Model container, DataModel model, Context context, Updates e) {
        // Reads the table currency as written by the currency block in execute.
        Object currency = getValue(container, model, currentContext, table.getCurrency());
        // The comparison uses the working area's default currency, not table.getDefaultCurrency().
        if (currency == null || currency.equals(workingArea.getDefaultCurrency())) {
            Object workingValidity = getValue(container, model, context, workingArea.getValidityDate());
            // Example: table currency null and working-area validity null, so the table validity
            // receives the working-area forward coupon reference rate and the plain copy is
            // skipped.
            if (workingValidity == null) {
                setValueConstrained(container, model, currentContext, table.getValidityDate(),
                        getValue(container, model, context, workingArea.getForwardCouponRefRate()), e);
                return;
            }
        }

        // Any other case, including a non-null working-area validity, takes the plain copy.
        copyValue(container, model, context, workingArea.getValidityDate(), currentContext,
                table.getValidityDate(), e);
    }

    /**
     * Hook run last in execute, after every field, entry, index and list copy, so an override sees
     * the table fully written.
     */
    protected abstract void copyExtras(Model container, DataModel model, Context context,
            Updates e, Locale locale);

    public SecurityWorkingArea getWorkingArea() {
        return workingArea;
    }

    public SecurityTable getTable() {
        return table;
    }
}
