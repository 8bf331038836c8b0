// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum CantonBFS
{
	@XmlEnumValue("AG") AG("AG"),
	@XmlEnumValue("AI") AI("AI"),
	@XmlEnumValue("AR") AR("AR"),
	@XmlEnumValue("BE") BE("BE"),
	@XmlEnumValue("BL") BL("BL"),
	@XmlEnumValue("BS") BS("BS"),
	@XmlEnumValue("FR") FR("FR"),
	@XmlEnumValue("GE") GE("GE"),
	@XmlEnumValue("GL") GL("GL"),
	@XmlEnumValue("GR") GR("GR"),
	@XmlEnumValue("JU") JU("JU"),
	@XmlEnumValue("LU") LU("LU"),
	@XmlEnumValue("NE") NE("NE"),
	@XmlEnumValue("NW") NW("NW"),
	@XmlEnumValue("OW") OW("OW"),
	@XmlEnumValue("SG") SG("SG"),
	@XmlEnumValue("SH") SH("SH"),
	@XmlEnumValue("SO") SO("SO"),
	@XmlEnumValue("SZ") SZ("SZ"),
	@XmlEnumValue("TG") TG("TG"),
	@XmlEnumValue("TI") TI("TI"),
	@XmlEnumValue("UR") UR("UR"),
	@XmlEnumValue("VD") VD("VD"),
	@XmlEnumValue("VS") VS("VS"),
	@XmlEnumValue("ZG") ZG("ZG"),
	@XmlEnumValue("ZH") ZH("ZH");

	private final String value;

	private CantonBFS(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	/** Throws IllegalArgumentException for an unknown value, as generated enums do. */
	public static CantonBFS fromValue(String value) {
		for (CantonBFS c : values()) {
			if (c.value.equals(value))
				return c;
		}
		throw new IllegalArgumentException(value);
	}
}
