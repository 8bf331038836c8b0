// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum InterestType
{
	@XmlEnumValue("FIX") FIX("FIX"),
	@XmlEnumValue("VAR") VARIABLE("VAR"),
	@XmlEnumValue("ZERO") ZERO("ZERO");

	private final String value;

	private InterestType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	/** Throws IllegalArgumentException for an unknown value, as generated enums do. */
	public static InterestType fromValue(String value) {
		for (InterestType c : values()) {
			if (c.value.equals(value))
				return c;
		}
		throw new IllegalArgumentException(value);
	}
}
