// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class ModifiedDifferentialDisposition
{
	@XmlAttribute
	protected BigDecimal dispositionBondFloor;
	@XmlAttribute
	protected BigDecimal dispositionValueTotalCHF;
	@XmlAttribute
	protected BigDecimal exchangeRate;
	@XmlAttribute
	protected BigDecimal exchangeRateSource;

	public BigDecimal getDispositionBondFloor() {
		return dispositionBondFloor;
	}

	public void setDispositionBondFloor(BigDecimal value) {
		this.dispositionBondFloor = value;
	}

	public BigDecimal getDispositionValueTotalCHF() {
		return dispositionValueTotalCHF;
	}

	public void setDispositionValueTotalCHF(BigDecimal value) {
		this.dispositionValueTotalCHF = value;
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
