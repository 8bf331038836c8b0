// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Payment
{
	@XmlAttribute
	protected Long id;
	@XmlAttribute
	protected boolean deleted;
	@XmlAttribute
	protected XMLGregorianCalendar paymentDate;
	@XmlAttribute
	protected String currency;
	@XmlAttribute
	protected BigDecimal paymentValue;
	@XmlAttribute
	protected BigDecimal paymentValueCHF;
	@XmlAttribute
	protected BigDecimal exchangeRate;
	@XmlAttribute
	protected String variant;
	@XmlAttribute
	protected boolean withHoldingTax;
	@XmlAttribute
	protected boolean undefined;
	@XmlAttribute
	protected String sign;
	@XmlAttribute
	protected String paymentType;
	@XmlElement(name = "legend")
	protected List<Legend> legends;

	/**
	 * This stub has only getters for the single-valued attributes; the JAXB-generated class also
	 * has a setter for each one.
	 */
	public Long getId() {
		return id;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public XMLGregorianCalendar getPaymentDate() {
		return paymentDate;
	}

	public String getCurrency() {
		return currency;
	}

	public BigDecimal getPaymentValue() {
		return paymentValue;
	}

	public BigDecimal getPaymentValueCHF() {
		return paymentValueCHF;
	}

	public BigDecimal getExchangeRate() {
		return exchangeRate;
	}

	public String getVariant() {
		return variant;
	}

	public boolean isWithHoldingTax() {
		return withHoldingTax;
	}

	public boolean isUndefined() {
		return undefined;
	}

	public String getSign() {
		return sign;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public List<Legend> getLegends() {
		if (legends == null) {
			legends = new ArrayList<Legend>();
		}
		return legends;
	}
}
