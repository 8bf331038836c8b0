/*
 * A plain mutable implementation of CalcResult: each getter returns what its setter last stored,
 * and nothing is computed or checked between values. A new builder reports false for every flag
 * and null for every amount and date, so a reader sees unset values until the client sets them.
 * Setters keep the reference they receive, so a Calendar the caller changes later also changes the
 * result.
 */
package com.calbetra.securities;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * A CalcResult filled value by value by the client that reads the service's answer.
 */
public class CalcResultBuilder implements CalcResult
{
	@Override
	public boolean isAvailable() {
		return available;
	}
	public void setAvailable(boolean available) {
		this.available = available;
	}
	/**
	 * False until setAvailable(true) is called.
	 */
	private boolean available;

	@Override
	public boolean isCalculated() {
		return calculated;
	}
	public void setCalculated(boolean calculated) {
		this.calculated = calculated;
	}
	/**
	 * Set on its own, apart from available; no setter ties the two flags together.
	 */
	private boolean calculated;

	@Override
	public BigDecimal getPurchaseExchangeRate() {
		return purchaseExchangeRate;
	}
	public void setPurchaseExchangeRate(BigDecimal purchaseExchangeRate) {
		this.purchaseExchangeRate = purchaseExchangeRate;
	}
	/**
	 * BigDecimal is immutable, so keeping the caller's reference cannot let later code alter the
	 * stored rate.
	 */
	private BigDecimal purchaseExchangeRate;

	@Override
	public BigDecimal getPurchaseBondFloor() {
		return purchaseBondFloor;
	}
	public void setPurchaseBondFloor(BigDecimal purchaseBondFloor) {
		this.purchaseBondFloor = purchaseBondFloor;
	}
	private BigDecimal purchaseBondFloor;

	@Override
	public BigDecimal getPurchaseValueTotalCHF() {
		return purchaseValueTotalCHF;
	}
	public void setPurchaseValueTotalCHF(BigDecimal purchaseValueTotalCHF) {
		this.purchaseValueTotalCHF = purchaseValueTotalCHF;
	}
	/**
	 * Stored as given, with no scale or rounding; the builder never derives it from the rate and
	 * the bond floor.
	 */
	private BigDecimal purchaseValueTotalCHF;

	@Override
	public BigDecimal getDispositionExchangeRate() {
		return dispositionExchangeRate;
	}
	public void setDispositionExchangeRate(BigDecimal dispositionExchangeRate) {
		this.dispositionExchangeRate = dispositionExchangeRate;
	}
	private BigDecimal dispositionExchangeRate;

	@Override
	public BigDecimal getDispositionBondFloor() {
		return dispositionBondFloor;
	}
	public void setDispositionBondFloor(BigDecimal dispositionBondFloor) {
		this.dispositionBondFloor = dispositionBondFloor;
	}
	private BigDecimal dispositionBondFloor;

	@Override
	public BigDecimal getDispositionValueTotalCHF() {
		return dispositionValueTotalCHF;
	}
	public void setDispositionValueTotalCHF(BigDecimal dispositionValueTotalCHF) {
		this.dispositionValueTotalCHF = dispositionValueTotalCHF;
	}
	/**
	 * Like the purchase total, kept as received, with no check against the disposition rate or
	 * bond floor.
	 */
	private BigDecimal dispositionValueTotalCHF;

	@Override
	public BigDecimal getPaymentValueTotalCHFWithHoldingTax() {
		return paymentValueTotalCHFWithHoldingTax;
	}
	public void setPaymentValueTotalCHFWithHoldingTax(BigDecimal paymentValueTotalCHFWithHoldingTax) {
		this.paymentValueTotalCHFWithHoldingTax = paymentValueTotalCHFWithHoldingTax;
	}
	/**
	 * The payment totals with and without tax are separate fields, and neither is derived from the
	 * other.
	 */
	private BigDecimal paymentValueTotalCHFWithHoldingTax;

	@Override
	public BigDecimal getPaymentValueTotalCHFWithoutHoldingTax() {
		return paymentValueTotalCHFWithoutHoldingTax;
	}
	public void setPaymentValueTotalCHFWithoutHoldingTax(BigDecimal paymentValueTotalCHFWithoutHoldingTax) {
		this.paymentValueTotalCHFWithoutHoldingTax = paymentValueTotalCHFWithoutHoldingTax;
	}
	private BigDecimal paymentValueTotalCHFWithoutHoldingTax;

	@Override
	public boolean hasOriginalDiscount() {
		return hasOriginalDiscount;
	}
	public void setHasOriginalDiscount(boolean hasOriginalDiscount) {
		this.hasOriginalDiscount = hasOriginalDiscount;
	}
	/**
	 * Held apart from the two discount amounts; setting an amount does not set this flag.
	 */
	private boolean hasOriginalDiscount;

	@Override
	public BigDecimal getOriginalDiscountWithHoldingTax() {
		return originalDiscountWithHoldingTax;
	}
	public void setOriginalDiscountWithHoldingTax(BigDecimal originalDiscountWithHoldingTax) {
		this.originalDiscountWithHoldingTax = originalDiscountWithHoldingTax;
	}
	private BigDecimal originalDiscountWithHoldingTax;

	@Override
	public BigDecimal getOriginalDiscountWithoutHoldingTax() {
		return originalDiscountWithoutHoldingTax;
	}
	public void setOriginalDiscountWithoutHoldingTax(BigDecimal originalDiscountWithoutHoldingTax) {
		this.originalDiscountWithoutHoldingTax = originalDiscountWithoutHoldingTax;
	}
	private BigDecimal originalDiscountWithoutHoldingTax;

	@Override
	public Calendar getIssueDate() {
		return issueDate;
	}
	public void setIssueDate(Calendar issueDate) {
		this.issueDate = issueDate;
	}
	/**
	 * The caller's Calendar object itself, not a copy, is kept and returned.
	 */
	private Calendar issueDate;

	@Override
	public Calendar getRedemptionDate() {
		return redemptionDate;
	}
	public void setRedemptionDate(Calendar redemptionDate) {
		this.redemptionDate = redemptionDate;
	}
	/**
	 * Shared in the same way as the issue date: a Calendar changed after setRedemptionDate shows
	 * through getRedemptionDate.
	 */
	private Calendar redemptionDate;

	@Override
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	/**
	 * Null until setRemark; the builder stores whatever text the client passes.
	 */
	private String remark;
}
