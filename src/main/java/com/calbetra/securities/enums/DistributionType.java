package com.calbetra.securities.enums;

/**
 * Each constant holds a short code and a description. The code, not the constant name, is the
 * value used for matching, for fromCode and for toString.
 */
public enum DistributionType {

	typeB("(B)", "Bonus"),
	// Anspruch auf die Dividenden haben diejenigen Personen, die am Tage vor der Ex-Notierung Besitzer solcher Aktien waren.
	typeE("(E)", "Anspruch auf die Dividenden haben diejenigen Personen, die am Tage vor der Ex-Notierung Besitzer solcher Aktien waren"),
	// Der steuerbare Ertrag konnte noch nicht ermittelt werden und wird spaeter festgesetzt.
	typeI("(I)", "Der steuerbare Ertrag konnte noch nicht ermittelt werden und wird spaeter festgesetzt"),
	// Rueckzahlung Kapitaleinlagen
	typeKEP("KEP", "Rueckzahlung Kapitaleinlagen"),
	// Die nicht steuerbare KEP-Ausschuettung konnte noch nicht ermittelt werden und wird spaeter festgesetzt.
	typeIK("(IK)", "Die nicht steuerbare KEP-Ausschuettung konnte noch nicht ermittelt werden und wird spaeter festgesetzt"),
	// Kein Abzug von Verrechnungssteuer
	typeL("(L)", "Kein Abzug von Verrechnungssteuer"),
	// Fondsaehnliche Vermoegen (Schweiz)
	typeM("(M)", "Fondsaehnliche Vermoegen (Schweiz)"),
	// Fondsaehnliche Vermoegen (Ausland)
	typeN("(N)", "Fondsaehnliche Vermoegen (Ausland)"),
	// The withholding tax under lying foreign income (Art. 9)
	typeC("(P)", "The withholding tax under lying foreign income (Art. 9)"),
	// With foreign withholding tax
	typeQ("(Q)", "With foreign withholding tax"),
	// Wahldividende. Die Ausschuettung in Form von Aktien unterliegt nicht der Quellensteuer; es besteht kein Anspruch auf die pauschale Steueranrechnung. Wird die Ausschuettung hingegen bar bezogen, kann grundsaetzlich die pauschale Steueranrechnung geltend gemacht werden.
	typeV("(V)", "Wahldividende. Die Ausschuettung in Form von Aktien unterliegt nicht der Quellensteuer; es besteht kein Anspruch auf "
			+ "die pauschale Steueranrechnung. Wird die Ausschuettung hingegen bar bezogen, kann grundsaetzlich die pauschale Steueranrechnung geltend gemacht werden"),
	// Rueckkauf eigener Aktien: die Differenz zwischen Rueckkaufspreis der Aktien und deren Nominalwert unterliegt der Verrechnungssteuer; diese Differenz stellt ein steuerbares Einkommen dar.
	typeY("(Y)", "Rueckkauf eigener Aktien: die Differenz zwischen Rueckkaufspreis der Aktien und deren Nominalwert unterliegt der Verrechnungssteuer; diese Differenz stellt ein steuerbares Einkommen dar"),
	// Withholding tax free
	typeZ("(Z)", "Withholding tax free");

	private String code;
	private String description;
	DistributionType(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() { return code; }
	/**
	 * Returning the code here lets matchesObject and fromCode accept either a DistributionType or
	 * its code string.
	 */
	public String toString() { return getCode(); }

	public boolean matchesType(DistributionType type) {
		if(type == null) {
			return false;
		}
		return matchesCode(type.getCode());
	}
	public boolean matchesCode(String code) {
		if(code == null) {
			return false;
		}
		// Exact, case-sensitive comparison, so "(b)" or "B" does not match typeB.
		return this.getCode().equals(code);
	}
	public boolean matchesObject(Object value) {
		if(value == null) {
			return false;
		}
		// Any object is compared through its toString().
		return matchesCode(value.toString());
	}

	public String getDescription() { return description; }

	/**
	 * Scans constants in declaration order and returns the first whose code equals
	 * value.toString(). Returns null for null or an unknown code; never throws.
	 */
	public static DistributionType fromCode(Object value) {
		if(value == null) {
			return null;
		}
		DistributionType[] types = values();
		for(int i = 0; i < types.length; i++) {
			DistributionType type  = types[i];
			if(type.matchesObject(value)) {
				return type;
			}
		}
		return null;
	}

}
