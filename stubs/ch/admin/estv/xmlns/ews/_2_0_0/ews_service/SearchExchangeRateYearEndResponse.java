// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.ExchangeRateYearEnd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "searchExchangeRateYearEndResponse")
public class SearchExchangeRateYearEndResponse
{
	@XmlElement(name = "exchangeRateYearEnd")
	protected List<ExchangeRateYearEnd> exchangeRateYearEnds;

	public List<ExchangeRateYearEnd> getExchangeRateYearEnds() {
		if (exchangeRateYearEnds == null) {
			exchangeRateYearEnds = new ArrayList<ExchangeRateYearEnd>();
		}
		return exchangeRateYearEnds;
	}
}
