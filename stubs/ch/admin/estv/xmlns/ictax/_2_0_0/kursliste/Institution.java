// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Institution
{
	@XmlAttribute
	protected Long id;
	protected String institutionName;
	protected String institutionAppendix;
	@XmlAttribute
	protected String city;
	@XmlAttribute
	protected String country;

	/**
	 * This stub has only getters; the JAXB-generated class also has setters for these properties.
	 */
	public Long getId() {
		return id;
	}

	public String getInstitutionName() {
		return institutionName;
	}

	public String getInstitutionAppendix() {
		return institutionAppendix;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}
}
