// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class ModifiedDifferential
{
	protected ModifiedDifferentialPurchase purchase;
	protected ModifiedDifferentialDisposition disposition;
	@XmlAttribute
	protected BigDecimal paymentValueTotalCHFWithHoldingTax;
	@XmlAttribute
	protected BigDecimal paymentValueTotalCHFWithoutHoldingTax;

	public ModifiedDifferentialPurchase getPurchase() {
		return purchase;
	}

	public void setPurchase(ModifiedDifferentialPurchase value) {
		this.purchase = value;
	}

	public ModifiedDifferentialDisposition getDisposition() {
		return disposition;
	}

	public void setDisposition(ModifiedDifferentialDisposition value) {
		this.disposition = value;
	}

	public BigDecimal getPaymentValueTotalCHFWithHoldingTax() {
		return paymentValueTotalCHFWithHoldingTax;
	}

	public void setPaymentValueTotalCHFWithHoldingTax(BigDecimal value) {
		this.paymentValueTotalCHFWithHoldingTax = value;
	}

	public BigDecimal getPaymentValueTotalCHFWithoutHoldingTax() {
		return paymentValueTotalCHFWithoutHoldingTax;
	}

	public void setPaymentValueTotalCHFWithoutHoldingTax(BigDecimal value) {
		this.paymentValueTotalCHFWithoutHoldingTax = value;
	}
}
