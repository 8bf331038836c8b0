// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum QuotationType
{
	@XmlEnumValue("PIECE") PIECE("PIECE"),
	@XmlEnumValue("PERCENT") PERCENT("PERCENT");

	private final String value;

	private QuotationType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	/** Throws IllegalArgumentException for an unknown value, as generated enums do. */
	public static QuotationType fromValue(String value) {
		for (QuotationType c : values()) {
			if (c.value.equals(value))
				return c;
		}
		throw new IllegalArgumentException(value);
	}
}
