/*
 * Wraps one payment row as a map of named values and derives flags from it: numeric flag
 * attributes count as set only when present as a Number with intValue 1, and the presence of SIGN
 * and VARIANT marks signed and optional payments.
 */
package com.calbetra.securities;

import java.util.HashMap;
import java.util.Map;

public class SecurityDetails
implements PaymentEntry
{
	@Override
	public void setAttribute(String attr, Object value) {
		values.put(attr, value);
	}
	@Override
	public Object getAttribute(String attr) {
		return values.get(attr);
	}
	private Map<String,Object> values = new HashMap<String,Object>();

	@Override
	public boolean isWithHoldingTax() { 
		Number withHoldingTax = (Number)getAttribute("WITH_HOLDING_TAX");
		return withHoldingTax != null && withHoldingTax.intValue() == 1;
	}
	@Override
	public boolean isGratis() {
		Number paymentType = (Number)getAttribute("PAYMENT_TYPE");
		// PAYMENT_TYPE equal to 1 marks a gratis payment on its own; otherwise the GRATIS flag
		// decides.
		if (paymentType != null && paymentType.intValue() == 1)
			return true;
		Number gratis = (Number)getAttribute("GRATIS");
		return gratis != null && gratis.intValue() == 1;
	}
	
	@Override
	public boolean isUndefined() {
		Number undefined = (Number)getAttribute("UNDEFINED");
		return undefined != null && undefined.intValue() == 1;
	}
	
	@Override
	public boolean isCapitalGain() {
		Number capitalGain = (Number)getAttribute("CAPITAL_GAIN");
		return (capitalGain != null && capitalGain.intValue() == 1)
			|| "(KG)".equals(getAttribute("SIGN"));
	}
	
	@Override
	public boolean isKepSigned() {
		return "KEP".equals(getAttribute("SIGN"));
	}
	
	@Override
	public Number 	getValueChfWithTax		() {
		// VALUE_CHF is reported by exactly one of the two getters, chosen by the withholding-tax
		// flag; e.g. with WITH_HOLDING_TAX 1 and VALUE_CHF 50, getValueChfWithTax gives 50 and
		// getValueChfWithoutTax gives null.
		return isWithHoldingTax() ? (Number)getAttribute("VALUE_CHF") : null;
	}
	@Override
	public Number 	getValueChfWithoutTax	() {
		return isWithHoldingTax() ? null : (Number)getAttribute("VALUE_CHF");		
	}
	
	@Override
	public boolean hasVariantExDate() {
		Object variant = getAttribute("VARIANT");
		Object exDate = getAttribute("EX_DATE");
		return variant != null && exDate != null;
	}
	
	@Override
	public boolean isSigned() {
		return getAttribute("SIGN") != null;
	}
	
	@Override
	public boolean isOptional() {
		return getAttribute("VARIANT") != null;
	}
	
	@Override
	public boolean isExcluded() {
		return isUndefined();
	}
	
	@Override
	public Number getTaxValue() {
		// So the tax value is null whenever the withholding-tax flag is not set.
		return getValueChfWithTax();
	}
	
}
