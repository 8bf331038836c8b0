// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum SecurityTypeESTV
{
	@XmlEnumValue("BOND.BOND") BOND_BOND("BOND.BOND"),
	@XmlEnumValue("BOND.OPTION") BOND_OPTION("BOND.OPTION"),
	@XmlEnumValue("BOND.CONVERTIBLE") BOND_CONVERTIBLE("BOND.CONVERTIBLE"),
	@XmlEnumValue("SHARE.BONUS") SHARE_BONUS("SHARE.BONUS"),
	@XmlEnumValue("SHARE.TRANSFERABLE") SHARE_TRANSFERABLE("SHARE.TRANSFERABLE"),
	@XmlEnumValue("SHARE.BEARERCERT") SHARE_BEARERCERT("SHARE.BEARERCERT"),
	@XmlEnumValue("SHARE.NOMINAL") SHARE_NOMINAL("SHARE.NOMINAL"),
	@XmlEnumValue("SHARE.PARTCERT") SHARE_PARTCERT("SHARE.PARTCERT"),
	@XmlEnumValue("SHARE.COMMON") SHARE_COMMON("SHARE.COMMON"),
	@XmlEnumValue("SHARE.PREFERRED") SHARE_PREFERRED("SHARE.PREFERRED"),
	@XmlEnumValue("FUND.ACCUMULATION") FUND_ACCUMULATION("FUND.ACCUMULATION"),
	@XmlEnumValue("FUND.DISTRIBUTION") FUND_DISTRIBUTION("FUND.DISTRIBUTION"),
	@XmlEnumValue("FUND.REALESTATE") FUND_REALESTATE("FUND.REALESTATE"),
	@XmlEnumValue("DEVT.INDEXBASKET") DEVT_INDEXBASKET("DEVT.INDEXBASKET"),
	@XmlEnumValue("DEVT.COMBINEDPRODUCT") DEVT_COMBINEDPRODUCT("DEVT.COMBINEDPRODUCT"),
	@XmlEnumValue("DEVT.FUNDSIMILARASSET") DEVT_FUNDSIMILARASSET("DEVT.FUNDSIMILARASSET"),
	@XmlEnumValue("CURRNOTE.CURRENCY") CURRNOTE_CURRENCY("CURRNOTE.CURRENCY"),
	@XmlEnumValue("CURRNOTE.CURRYEAR") CURRNOTE_CURRYEAR("CURRNOTE.CURRYEAR"),
	@XmlEnumValue("COINBULL.COINGOLD") COINBULL_COINGOLD("COINBULL.COINGOLD"),
	@XmlEnumValue("COINBULL.GOLD") COINBULL_GOLD("COINBULL.GOLD"),
	@XmlEnumValue("COINBULL.PALLADIUM") COINBULL_PALLADIUM("COINBULL.PALLADIUM"),
	@XmlEnumValue("COINBULL.PLATINUM") COINBULL_PLATINUM("COINBULL.PLATINUM"),
	@XmlEnumValue("COINBULL.SILVER") COINBULL_SILVER("COINBULL.SILVER");

	private final String value;

	private SecurityTypeESTV(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	/** Throws IllegalArgumentException for an unknown value, as generated enums do. */
	public static SecurityTypeESTV fromValue(String value) {
		for (SecurityTypeESTV c : values()) {
			if (c.value.equals(value))
				return c;
		}
		throw new IllegalArgumentException(value);
	}
}
