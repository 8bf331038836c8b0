// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class PaymentFund extends Payment
{
	@XmlAttribute
	protected XMLGregorianCalendar exDate;
	@XmlAttribute
	protected String coupon;
	@XmlAttribute
	protected boolean capitalGain;

	public XMLGregorianCalendar getExDate() {
		return exDate;
	}

	public String getCoupon() {
		return coupon;
	}

	public boolean isCapitalGain() {
		return capitalGain;
	}
}
