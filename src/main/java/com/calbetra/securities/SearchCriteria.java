/*
 * A plain mutable bean: every criterion starts null and is set one at a time, and each getter
 * returns exactly what was set, with no parsing or validation.
 */
package com.calbetra.securities;

import java.math.BigDecimal;

/**
 * The criteria of an online security search, as the client fills them from a SecuritySearch; a
 * null criterion is not sent.
 */
public class SearchCriteria
{
	public String getNational() {
		return national;
	}
	public void setNational(String national) {
		this.national = national;
	}
	private String national;

	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	private String currency;

	public Long getValorNumber() {
		return valorNumber;
	}
	public void setValorNumber(Long valorNumber) {
		this.valorNumber = valorNumber;
	}
	/**
	 * A Long, so an unset valor number stays null and does not default to 0.
	 */
	private Long valorNumber;

	public String getIsin() {
		return isin;
	}
	public void setIsin(String isin) {
		this.isin = isin;
	}
	private String isin;

	/**
	 * A LIKE pattern of the institution name, '%' as wildcard.
	 */
	public String getInstitutionName() {
		return institutionName;
	}
	public void setInstitutionName(String institutionName) {
		this.institutionName = institutionName;
	}
	private String institutionName;

	public Integer getIssueYear() {
		return issueYear;
	}
	public void setIssueYear(Integer issueYear) {
		this.issueYear = issueYear;
	}
	private Integer issueYear;

	public BigDecimal getInterestRate() {
		return interestRate;
	}
	public void setInterestRate(BigDecimal interestRate) {
		this.interestRate = interestRate;
	}
	/**
	 * Stored as the BigDecimal given, keeping its scale, so 1.50 and 1.5 are not equal by equals.
	 */
	private BigDecimal interestRate;

	public String getRedemptionYear() {
		return redemptionYear;
	}
	public void setRedemptionYear(String redemptionYear) {
		this.redemptionYear = redemptionYear;
	}
	/**
	 * The issue year is an Integer, while the redemption year is kept as the String it was set
	 * with.
	 */
	private String redemptionYear;
}
