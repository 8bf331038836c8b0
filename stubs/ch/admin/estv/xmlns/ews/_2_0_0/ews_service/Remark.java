// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.LangText;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Remark
{
	@XmlElement(name = "langText")
	protected List<LangText> langTexts;

	public List<LangText> getLangTexts() {
		if (langTexts == null) {
			langTexts = new ArrayList<LangText>();
		}
		return langTexts;
	}
}
