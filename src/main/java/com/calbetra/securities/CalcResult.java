/*
 * A read-only view of the calculation for one holding, filled by CalcResultBuilder: two flags for
 * the service's answer, the purchase and disposition rates and bond floors, CHF totals with and
 * without holding tax, the original discount, the issue and redemption dates, and a remark.
 */
package com.calbetra.securities;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * The bond-floor calculation of a holding (modified differential taxation): values at purchase and
 * disposition in CHF, the taxable income, and a remark when the service could not calculate it.
 */
public interface CalcResult
{
	boolean		isAvailable								();
	boolean		isCalculated							();
	BigDecimal	getPurchaseExchangeRate					();
	BigDecimal	getPurchaseBondFloor					();
	BigDecimal	getPurchaseValueTotalCHF				();
	BigDecimal	getDispositionExchangeRate				();
	BigDecimal	getDispositionBondFloor					();
	BigDecimal	getDispositionValueTotalCHF				();
	BigDecimal	getPaymentValueTotalCHFWithHoldingTax	();
	BigDecimal	getPaymentValueTotalCHFWithoutHoldingTax();
	boolean		hasOriginalDiscount						();
	BigDecimal	getOriginalDiscountWithHoldingTax		();
	BigDecimal	getOriginalDiscountWithoutHoldingTax	();
	Calendar	getIssueDate							();
	Calendar	getRedemptionDate						();
	/**
	 * The service's remark in the caller's language, set when the holding was not calculated.
	 */
	String		getRemark								();
}
