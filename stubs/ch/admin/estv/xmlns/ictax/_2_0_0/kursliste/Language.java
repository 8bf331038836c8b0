// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum Language
{
	@XmlEnumValue("de") DE("de"),
	@XmlEnumValue("fr") FR("fr"),
	@XmlEnumValue("it") IT("it"),
	@XmlEnumValue("en") EN("en");

	private final String value;

	private Language(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	/** Throws IllegalArgumentException for an unknown value, as generated enums do. */
	public static Language fromValue(String value) {
		for (Language c : values()) {
			if (c.value.equals(value))
				return c;
		}
		throw new IllegalArgumentException(value);
	}
}
