// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.ExchangeRate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "searchExchangeRateResponse")
public class SearchExchangeRateResponse
{
	@XmlElement(name = "exchangeRate")
	protected List<ExchangeRate> exchangeRates;

	public List<ExchangeRate> getExchangeRates() {
		if (exchangeRates == null) {
			exchangeRates = new ArrayList<ExchangeRate>();
		}
		return exchangeRates;
	}
}
