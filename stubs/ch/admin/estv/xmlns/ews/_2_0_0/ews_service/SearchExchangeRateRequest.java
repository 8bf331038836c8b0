// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "searchExchangeRateRequest")
public class SearchExchangeRateRequest
{
	protected String domain;
	protected XMLGregorianCalendar referenceDate;
	@XmlElement(name = "currency")
	protected List<String> currencies;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String value) {
		this.domain = value;
	}

	public XMLGregorianCalendar getReferenceDate() {
		return referenceDate;
	}

	public void setReferenceDate(XMLGregorianCalendar value) {
		this.referenceDate = value;
	}

	public List<String> getCurrencies() {
		if (currencies == null) {
			currencies = new ArrayList<String>();
		}
		return currencies;
	}
}
