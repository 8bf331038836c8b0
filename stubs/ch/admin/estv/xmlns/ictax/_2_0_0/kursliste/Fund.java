// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Fund extends Security
{
	@XmlElement(name = "payment")
	protected List<PaymentFund> payments;

	public List<PaymentFund> getPayments() {
		if (payments == null) {
			payments = new ArrayList<PaymentFund>();
		}
		return payments;
	}
}
