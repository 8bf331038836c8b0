// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.QuotationType;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "calcSecurityRequest")
public class CalcSecurityRequest
{
	protected String domain;
	protected XMLGregorianCalendar year;
	protected Long valorNumber;
	protected String currency;
	protected QuotationType quotationType;
	protected BigDecimal quantity;
	protected XMLGregorianCalendar purchaseDate;
	protected BigDecimal purchaseExchangeRate;
	protected XMLGregorianCalendar dispositionDate;
	protected BigDecimal dispositionExchangeRate;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String value) {
		this.domain = value;
	}

	public XMLGregorianCalendar getYear() {
		return year;
	}

	public void setYear(XMLGregorianCalendar value) {
		this.year = value;
	}

	public Long getValorNumber() {
		return valorNumber;
	}

	public void setValorNumber(Long value) {
		this.valorNumber = value;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String value) {
		this.currency = value;
	}

	public QuotationType getQuotationType() {
		return quotationType;
	}

	public void setQuotationType(QuotationType value) {
		this.quotationType = value;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal value) {
		this.quantity = value;
	}

	public XMLGregorianCalendar getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(XMLGregorianCalendar value) {
		this.purchaseDate = value;
	}

	public BigDecimal getPurchaseExchangeRate() {
		return purchaseExchangeRate;
	}

	public void setPurchaseExchangeRate(BigDecimal value) {
		this.purchaseExchangeRate = value;
	}

	public XMLGregorianCalendar getDispositionDate() {
		return dispositionDate;
	}

	public void setDispositionDate(XMLGregorianCalendar value) {
		this.dispositionDate = value;
	}

	public BigDecimal getDispositionExchangeRate() {
		return dispositionExchangeRate;
	}

	public void setDispositionExchangeRate(BigDecimal value) {
		this.dispositionExchangeRate = value;
	}
}
