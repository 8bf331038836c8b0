// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityEntryCalculated
{
	@XmlAttribute
	protected String reference;
	@XmlAttribute
	protected boolean available;
	@XmlAttribute
	protected boolean calculated;
	@XmlAttribute
	protected boolean bfp;
	@XmlAttribute
	protected XMLGregorianCalendar issueDate;
	@XmlAttribute
	protected XMLGregorianCalendar redemptionDate;
	@XmlAttribute
	protected BigDecimal purchaseExchangeRate;
	@XmlAttribute
	protected BigDecimal dispositionExchangeRate;
	protected ModifiedDifferential modifiedDifferential;
	protected OriginalDiscount originalDiscount;

	public String getReference() {
		return reference;
	}

	public void setReference(String value) {
		this.reference = value;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean value) {
		this.available = value;
	}

	public boolean isCalculated() {
		return calculated;
	}

	public void setCalculated(boolean value) {
		this.calculated = value;
	}

	public boolean isBfp() {
		return bfp;
	}

	public void setBfp(boolean value) {
		this.bfp = value;
	}

	public XMLGregorianCalendar getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(XMLGregorianCalendar value) {
		this.issueDate = value;
	}

	public XMLGregorianCalendar getRedemptionDate() {
		return redemptionDate;
	}

	public void setRedemptionDate(XMLGregorianCalendar value) {
		this.redemptionDate = value;
	}

	public BigDecimal getPurchaseExchangeRate() {
		return purchaseExchangeRate;
	}

	public void setPurchaseExchangeRate(BigDecimal value) {
		this.purchaseExchangeRate = value;
	}

	public BigDecimal getDispositionExchangeRate() {
		return dispositionExchangeRate;
	}

	public void setDispositionExchangeRate(BigDecimal value) {
		this.dispositionExchangeRate = value;
	}

	public ModifiedDifferential getModifiedDifferential() {
		return modifiedDifferential;
	}

	public void setModifiedDifferential(ModifiedDifferential value) {
		this.modifiedDifferential = value;
	}

	/**
	 * This stub has no setter for originalDiscount, unlike the JAXB-generated class, which gives
	 * each single-valued property a setter.
	 */
	public OriginalDiscount getOriginalDiscount() {
		return originalDiscount;
	}
}
