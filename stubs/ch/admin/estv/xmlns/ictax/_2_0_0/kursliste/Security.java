// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Common part of the securities of the Kursliste; institution, currency and year-end data are shared by all kinds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({Bond.class, Derivative.class, Fund.class, Share.class})
public abstract class Security
{
	@XmlAttribute
	protected Long valorNumber;
	@XmlAttribute
	protected String isin;
	protected String securityName;
	protected String securityAppendix;
	@XmlAttribute
	protected String validity;
	@XmlAttribute
	protected SecurityGroupESTV securityGroup;
	@XmlAttribute
	protected SecurityTypeESTV securityType;
	@XmlAttribute
	protected boolean deleted;
	@XmlAttribute
	protected boolean iup;
	@XmlAttribute
	protected boolean bfp;
	@XmlAttribute
	protected XMLGregorianCalendar indefaultDate;
	@XmlAttribute
	protected XMLGregorianCalendar liquidationDate;
	@XmlAttribute
	protected XMLGregorianCalendar inactiveDate;
	@XmlAttribute
	protected Long institutionId;
	protected String institutionName;
	protected String institutionAppendix;
	@XmlAttribute
	protected String currency;
	@XmlAttribute
	protected String country;
	@XmlAttribute
	protected BigDecimal nominalValue;
	protected Yearend yearend;
	@XmlElement(name = "legend")
	protected List<Legend> legends;

	public Long getValorNumber() {
		return valorNumber;
	}

	// In this stub, setValorNumber and setSecurityName are the only setters; every other field
	// gets its value only when JAXB unmarshals XML into it through field access. Classes generated
	// by xjc, by contrast, give each non-list property a setter.
	public void setValorNumber(Long value) {
		this.valorNumber = value;
	}

	public String getIsin() {
		return isin;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String value) {
		this.securityName = value;
	}

	public String getSecurityAppendix() {
		return securityAppendix;
	}

	public String getValidity() {
		return validity;
	}

	public SecurityGroupESTV getSecurityGroup() {
		return securityGroup;
	}

	public SecurityTypeESTV getSecurityType() {
		return securityType;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isIup() {
		return iup;
	}

	public boolean isBfp() {
		return bfp;
	}

	public XMLGregorianCalendar getIndefaultDate() {
		return indefaultDate;
	}

	public XMLGregorianCalendar getLiquidationDate() {
		return liquidationDate;
	}

	public XMLGregorianCalendar getInactiveDate() {
		return inactiveDate;
	}

	public Long getInstitutionId() {
		return institutionId;
	}

	public String getInstitutionName() {
		return institutionName;
	}

	public String getInstitutionAppendix() {
		return institutionAppendix;
	}

	public String getCurrency() {
		return currency;
	}

	public String getCountry() {
		return country;
	}

	public BigDecimal getNominalValue() {
		return nominalValue;
	}

	public Yearend getYearend() {
		return yearend;
	}

	public List<Legend> getLegends() {
		if (legends == null) {
			legends = new ArrayList<Legend>();
		}
		return legends;
	}
}
