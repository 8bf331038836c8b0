// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class Legend
{
	@XmlAttribute
	protected Long id;
	@XmlAttribute
	protected boolean deleted;
	@XmlAttribute
	protected XMLGregorianCalendar effectiveDate;
	@XmlAttribute
	protected XMLGregorianCalendar effectiveDateTo;
	@XmlElement(name = "text")
	protected List<LangTextMixed> texts;

	/**
	 * This stub has only getters for the single-valued attributes; the JAXB-generated class also
	 * has a setter for each.
	 */
	public Long getId() {
		return id;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public XMLGregorianCalendar getEffectiveDate() {
		return effectiveDate;
	}

	public XMLGregorianCalendar getEffectiveDateTo() {
		return effectiveDateTo;
	}

	public List<LangTextMixed> getTexts() {
		if (texts == null) {
			texts = new ArrayList<LangTextMixed>();
		}
		return texts;
	}
}
