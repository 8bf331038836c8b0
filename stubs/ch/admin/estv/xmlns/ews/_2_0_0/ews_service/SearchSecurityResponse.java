// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Bond;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Derivative;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Fund;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Institution;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Share;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "searchSecurityResponse")
public class SearchSecurityResponse
{
	protected Integer count;
	@XmlElement(name = "institution")
	protected List<Institution> institutions;
	@XmlElement(name = "share")
	protected List<Share> shares;
	@XmlElement(name = "fund")
	protected List<Fund> funds;
	@XmlElement(name = "derivative")
	protected List<Derivative> derivatives;
	@XmlElement(name = "bond")
	protected List<Bond> bonds;

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer value) {
		this.count = value;
	}

	public List<Institution> getInstitutions() {
		if (institutions == null) {
			institutions = new ArrayList<Institution>();
		}
		return institutions;
	}

	public List<Share> getShares() {
		if (shares == null) {
			shares = new ArrayList<Share>();
		}
		return shares;
	}

	public List<Fund> getFunds() {
		if (funds == null) {
			funds = new ArrayList<Fund>();
		}
		return funds;
	}

	public List<Derivative> getDerivatives() {
		if (derivatives == null) {
			derivatives = new ArrayList<Derivative>();
		}
		return derivatives;
	}

	public List<Bond> getBonds() {
		if (bonds == null) {
			bonds = new ArrayList<Bond>();
		}
		return bonds;
	}
}
