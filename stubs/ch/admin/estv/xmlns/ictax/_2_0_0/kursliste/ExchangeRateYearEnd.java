// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class ExchangeRateYearEnd
{
	@XmlAttribute
	protected XMLGregorianCalendar year;
	@XmlAttribute
	protected String currency;
	@XmlAttribute
	protected Integer denomination;
	@XmlAttribute
	protected BigDecimal value;
	@XmlAttribute
	protected BigDecimal valueMiddle;

	/**
	 * This stub has only getters; the JAXB-generated class also has setters for these attributes.
	 */
	public XMLGregorianCalendar getYear() {
		return year;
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

	public BigDecimal getValueMiddle() {
		return valueMiddle;
	}
}
