// Stand-in for the generated EWS type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.CantonBFS;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.SecurityGroupESTV;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.SecurityTypeESTV;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "searchSecurityRequest")
public class SearchSecurityRequest
{
	protected XMLGregorianCalendar year;
	protected String domain;
	protected BigInteger maxCount;
	protected BigInteger maxResults;
	protected BigInteger startWith;
	@XmlElement(name = "canton")
	protected List<CantonBFS> cantons;
	@XmlElement(name = "valorNumber")
	protected List<Long> valorNumbers;
	@XmlElement(name = "isin")
	protected List<String> isins;
	protected String institutionName;
	@XmlElement(name = "currency")
	protected List<String> currencies;
	@XmlElement(name = "securityGroup")
	protected List<SecurityGroupESTV> securityGroups;
	@XmlElement(name = "securityType")
	protected List<SecurityTypeESTV> securityTypes;
	protected Boolean national;
	@XmlElement(name = "issueYear")
	protected List<XMLGregorianCalendar> issueYears;
	protected BigDecimal interestRate;
	@XmlElement(name = "redemptionDate")
	protected List<XMLGregorianCalendar> redemptionDates;

	public XMLGregorianCalendar getYear() {
		return year;
	}

	public void setYear(XMLGregorianCalendar value) {
		this.year = value;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String value) {
		this.domain = value;
	}

	public BigInteger getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(BigInteger value) {
		this.maxCount = value;
	}

	public BigInteger getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(BigInteger value) {
		this.maxResults = value;
	}

	public BigInteger getStartWith() {
		return startWith;
	}

	public void setStartWith(BigInteger value) {
		this.startWith = value;
	}

	public List<CantonBFS> getCantons() {
		if (cantons == null) {
			cantons = new ArrayList<CantonBFS>();
		}
		return cantons;
	}

	public List<Long> getValorNumbers() {
		if (valorNumbers == null) {
			valorNumbers = new ArrayList<Long>();
		}
		return valorNumbers;
	}

	public List<String> getIsins() {
		if (isins == null) {
			isins = new ArrayList<String>();
		}
		return isins;
	}

	public String getInstitutionName() {
		return institutionName;
	}

	public void setInstitutionName(String value) {
		this.institutionName = value;
	}

	public List<String> getCurrencies() {
		if (currencies == null) {
			currencies = new ArrayList<String>();
		}
		return currencies;
	}

	public List<SecurityGroupESTV> getSecurityGroups() {
		if (securityGroups == null) {
			securityGroups = new ArrayList<SecurityGroupESTV>();
		}
		return securityGroups;
	}

	public List<SecurityTypeESTV> getSecurityTypes() {
		if (securityTypes == null) {
			securityTypes = new ArrayList<SecurityTypeESTV>();
		}
		return securityTypes;
	}

	public Boolean getNational() {
		return national;
	}

	public void setNational(Boolean value) {
		this.national = value;
	}

	public List<XMLGregorianCalendar> getIssueYears() {
		if (issueYears == null) {
			issueYears = new ArrayList<XMLGregorianCalendar>();
		}
		return issueYears;
	}

	public BigDecimal getInterestRate() {
		return interestRate;
	}

	public void setInterestRate(BigDecimal value) {
		this.interestRate = value;
	}

	public List<XMLGregorianCalendar> getRedemptionDates() {
		if (redemptionDates == null) {
			redemptionDates = new ArrayList<XMLGregorianCalendar>();
		}
		return redemptionDates;
	}
}
