/*
 * An attribute bag for one payment with typed accessors: flags describing the payment, its CHF
 * values with and without tax, and its tax value as a Number.
 */
package com.calbetra.securities;

/**
 * A payment (distribution) of an instrument, held as attributes.
 */
public interface PaymentEntry 
{
	void	setAttribute			(String attr, Object value);
	Object	getAttribute			(String attr);

	boolean	isWithHoldingTax		();
	boolean	isGratis				();
	boolean	isUndefined				();
	boolean	isCapitalGain			();
	boolean	isKepSigned				();
	boolean	hasVariantExDate		();
	Number	getValueChfWithTax		();
	Number	getValueChfWithoutTax	();

	boolean	isSigned				();
	boolean	isOptional				();
	boolean	isExcluded				();
	Number	getTaxValue				();
}
