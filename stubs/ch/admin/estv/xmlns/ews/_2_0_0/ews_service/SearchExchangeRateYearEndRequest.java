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
@XmlRootElement(name = "searchExchangeRateYearEndRequest")
public class SearchExchangeRateYearEndRequest
{
	protected String domain;
	protected XMLGregorianCalendar year;
	@XmlElement(name = "currency")
	protected List<String> currencies;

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

	public List<String> getCurrencies() {
		if (currencies == null) {
			currencies = new ArrayList<String>();
		}
		return currencies;
	}
}
