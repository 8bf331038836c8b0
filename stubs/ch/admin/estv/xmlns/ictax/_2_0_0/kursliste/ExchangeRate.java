// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class ExchangeRate
{
	@XmlAttribute
	protected XMLGregorianCalendar date;
	@XmlAttribute
	protected String currency;
	@XmlAttribute
	protected Integer denomination;
	@XmlAttribute
	protected BigDecimal value;

	/**
	 * This stub has only getters; the JAXB-generated class also has setters for these attributes.
	 */
	public XMLGregorianCalendar getDate() {
		return date;
	}

	public String getCurrency() {
		return currency;
	}

	public Integer getDenomination() {
		return denomination;
	}

	public BigDecimal getValue() {
		return value;
	}
}
