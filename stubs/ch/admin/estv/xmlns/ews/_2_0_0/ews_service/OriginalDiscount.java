// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class OriginalDiscount
{
	@XmlAttribute
	protected BigDecimal paymentValueTotalCHFWithHoldingTax;
	@XmlAttribute
	protected BigDecimal paymentValueTotalCHFWithoutHoldingTax;

	/**
	 * This stub has only getters; the JAXB-generated class also has setters for both values.
	 */
	public BigDecimal getPaymentValueTotalCHFWithHoldingTax() {
		return paymentValueTotalCHFWithHoldingTax;
	}

	public BigDecimal getPaymentValueTotalCHFWithoutHoldingTax() {
		return paymentValueTotalCHFWithoutHoldingTax;
	}
}
