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
public class Bond extends Security
{
	@XmlAttribute
	protected XMLGregorianCalendar issueDate;
	@XmlAttribute
	protected BigDecimal issuePrice;
	@XmlAttribute
	protected XMLGregorianCalendar redemptionDate;
	@XmlAttribute
	protected BigDecimal redemptionPrice;
	@XmlAttribute
	protected BigDecimal interestRate;
	@XmlAttribute
	protected InterestType interestType;
	@XmlElement(name = "payment")
	protected List<PaymentBond> payments;

	/**
	 * This stub has only getters; the JAXB-generated class also has a setter for each
	 * single-valued attribute below.
	 */
	public XMLGregorianCalendar getIssueDate() {
		return issueDate;
	}

	public BigDecimal getIssuePrice() {
		return issuePrice;
	}

	public XMLGregorianCalendar getRedemptionDate() {
		return redemptionDate;
	}

	public BigDecimal getRedemptionPrice() {
		return redemptionPrice;
	}

	public BigDecimal getInterestRate() {
		return interestRate;
	}

	public InterestType getInterestType() {
		return interestType;
	}

	public List<PaymentBond> getPayments() {
		if (payments == null) {
			payments = new ArrayList<PaymentBond>();
		}
		return payments;
	}
}
