// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum SecurityGroupESTV
{
	@XmlEnumValue("BOND") BOND("BOND"),
	@XmlEnumValue("SHARE") SHARE("SHARE"),
	@XmlEnumValue("FUND") FUND("FUND"),
	@XmlEnumValue("DEVT") DEVT("DEVT"),
	@XmlEnumValue("CURRNOTE") CURRNOTE("CURRNOTE"),
	@XmlEnumValue("COINBULL") COINBULL("COINBULL"),
	@XmlEnumValue("OTHER") OTHER("OTHER");

	private final String value;

	private SecurityGroupESTV(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	/** Throws IllegalArgumentException for an unknown value, as generated enums do. */
	public static SecurityGroupESTV fromValue(String value) {
		for (SecurityGroupESTV c : values()) {
			if (c.value.equals(value))
				return c;
		}
		throw new IllegalArgumentException(value);
	}
}
