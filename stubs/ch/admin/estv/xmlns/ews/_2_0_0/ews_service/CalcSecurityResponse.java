// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "calcSecurityResponse")
public class CalcSecurityResponse
{
	protected SecurityEntryCalculated securityEntry;
	@XmlElement(name = "remark")
	protected List<Remark> remarks;

	public SecurityEntryCalculated getSecurityEntry() {
		return securityEntry;
	}

	public void setSecurityEntry(SecurityEntryCalculated value) {
		this.securityEntry = value;
	}

	public List<Remark> getRemarks() {
		if (remarks == null) {
			remarks = new ArrayList<Remark>();
		}
		return remarks;
	}
}
