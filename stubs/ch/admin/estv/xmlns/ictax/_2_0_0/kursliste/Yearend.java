// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Yearend
{
	@XmlAttribute
	protected QuotationType quotationType;
	@XmlAttribute
	protected BigDecimal percent;
	@XmlAttribute
	protected BigDecimal taxValueCHF;
	@XmlAttribute
	protected boolean undefined;

	public QuotationType getQuotationType() {
		return quotationType;
	}

	public BigDecimal getPercent() {
		return percent;
	}

	public BigDecimal getTaxValueCHF() {
		return taxValueCHF;
	}

	public boolean isUndefined() {
		return undefined;
	}
}
