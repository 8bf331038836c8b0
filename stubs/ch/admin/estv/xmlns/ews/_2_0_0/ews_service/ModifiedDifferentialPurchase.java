// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class ModifiedDifferentialPurchase
{
	@XmlAttribute
	protected BigDecimal purchaseBondFloor;
	@XmlAttribute
	protected BigDecimal purchaseValueTotalCHF;
	@XmlAttribute
	protected BigDecimal exchangeRate;
	@XmlAttribute
	protected BigDecimal exchangeRateSource;

	public BigDecimal getPurchaseBondFloor() {
		return purchaseBondFloor;
	}

	public void setPurchaseBondFloor(BigDecimal value) {
		this.purchaseBondFloor = value;
	}

	public BigDecimal getPurchaseValueTotalCHF() {
		return purchaseValueTotalCHF;
	}

	public void setPurchaseValueTotalCHF(BigDecimal value) {
		this.purchaseValueTotalCHF = value;
	}

	public BigDecimal getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(BigDecimal value) {
		this.exchangeRate = value;
	}

	/**
	 * Unlike the JAXB-generated class, which gives each single-valued property a setter, this stub
	 * has no setter for exchangeRateSource.
	 */
	public BigDecimal getExchangeRateSource() {
		return exchangeRateSource;
	}
}
