/*
 * Models one security as a map of named attributes plus typed fields for category, security type,
 * payment details, notes and institution. A few attribute names are answered by computed values
 * instead of stored ones, and the is-methods read numeric flags from the map. formatName builds a
 * one-line comma-separated label whose layout depends on the category: it first sums the lengths
 * each part would take with its separators, then, if the sum exceeds MAX_LINE_LENGTH, shortens the
 * institution identifier and sometimes one further part before joining, dropping any null part
 * together with its separator.
 */
package com.calbetra.securities;

import com.calbetra.util.TextUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SecurityDescription implements Instrument
{
	public SecurityDescription() {
	}

	@Override
	public void		setAttribute	(String attr, Object value) {
		attributes.put(attr, value);
	}
	@Override
	public Object	getAttribute	(String attr) {
		// YEAR_END_PRICE_UNIT, INTEREST and INTEREST_RATE are computed on each call, so values
		// stored under those names through setAttribute are not returned directly; the stored
		// INTEREST_RATE comes back only when the interest type is not VAR.
		if ("YEAR_END_PRICE_UNIT".equals(attr))
			return getQuotationUnit();
		else if ("INTEREST".equals(attr))
			return getInterestValue(true);
		else if ("INTEREST_RATE".equals(attr))
			return getInterestValue(false);
		else 
			return attributes.get(attr);
	}
	private Map<String,Object> attributes = new HashMap<String,Object>();

	@Override
	public boolean isPriceOnly() {
		return false;
	}
	
	@Override
	public List<PaymentEntry>	getDetails	() {
		// Null stays null; otherwise callers get a read-only view over the list passed to
		// setDetails, while getNotes hands out the notes list itself.
		return details == null ? null : Collections.unmodifiableList(details);
	}		
	public void setDetails(List<PaymentEntry> details) {
		this.details = details;
	}
	private List<PaymentEntry> details;

	@Override
	public List<LegendEntry>	getNotes	() {
		return notes;
	}
	public void setNotes(List<LegendEntry> notes) {
		this.notes = notes;
	}
	private List<LegendEntry> notes;
	
	@Override
    public String   formatNotes 		(Locale locale) {
        if (notes == null) return null;
        else return joinNotes(notes, locale);	
    }
	/**
	 * Each note whose format gives non-null is appended after a newline, then trim drops the
	 * leading newline; e.g. notes formatting to "A" and "B" give "A\nB", and an empty list gives
	 * an empty string.
	 */
	protected String joinNotes(List<LegendEntry> notes, Locale locale) {
        StringBuffer buf = new StringBuffer();
        for (LegendEntry note : notes) {
            String t = note.format(locale);
            if (t != null) {
                buf.append("\n");
                buf.append(t);
            }
        }
        return buf.toString().trim();
	}
	public Object 	getQuotationUnit() {
		// Piece-quoted securities report the unit CHF; every other quotation type, including a
		// missing one, reports a percentage.
		if ("PIECE".equals(getAttribute("QUOTATION_TYPE"))) {
			return "CHF"; 
		}
		else {
			return "%";
		}
	}
	public Object 	getInterestValue(boolean withVar) {
		// Reads the raw map rather than getAttribute, since getAttribute routes INTEREST_RATE back
		// here and would recurse without end. For VAR interest, withVar chooses between the marker
		// "var" and null.
		if ("VAR".equals(attributes.get("INTEREST_TYPE"))) {
			return withVar ? "var" : null;
		}
		else {
			return attributes.get("INTEREST_RATE");
		}
	}
	
	@Override
	public boolean isProvisional() {
		return "PROVISIONAL".equals(getAttribute("VALIDITY"));
	}
	
	@Override
	public boolean isUndefined() {
		// The flag counts as set only for a Number whose intValue is 1; a stored non-Number value
		// throws ClassCastException.
		Number undefined = (Number)getAttribute("UNDEFINED");
		return undefined != null && undefined.intValue() == 1;
	}		
	
	@Override
	public boolean isIup() {
		Number iup = (Number)getAttribute("IUP");
		return iup != null && iup.intValue() == 1;
	}
	
	@Override
	public boolean isBondFloorPricing() {
		Number bondFloorPricing = (Number)getAttribute("BOND_FLOOR_PRICING");
		return bondFloorPricing != null && bondFloorPricing.intValue() == 1;
	}
	
	
	private static final int MAX_LINE_LENGTH = 70;
	/**
	 * Lower bound used only by computeTruncation when it shortens the identifier.
	 */
	private static final int MIN_TRUNCATE_LENGTH  = 20;
	
	
    @Override
	public String formatName(Locale locale, String typeName) {
    	// A null typeName is replaced by the full localized type name; a category other than
    	// share, fund, bond or devt gives null.
    	if (typeName == null) typeName = getTypeName(locale, false);
    	if (isShare()) {
    		return formatShare(locale, typeName);
        } 
    	else if (isFund()) {
    		return formatFund(locale, typeName);
    	} 
        else if (isBond()) {
        	return formatBond(locale, typeName);
        }
        else if (isDevt()) {
        	return formatDevt(locale, typeName);
        }
        else
        	return null;
    }
    
    private String formatShare(Locale locale, String typeName) {
    	// Layout is identifier, "city country", type name; only the identifier is shortened, by
    	// the whole excess, e.g. a 40-character identifier with a total of 85 keeps 25 characters,
    	// and a result of 0 drops it.
    	int insLen = lengthWithSeparator(getText("INSTITUTION_IDENTIFIER"), false);
		int total = insLen;
		total += joinedLength(getText("CITY"), getText("COUNTRY"), total > 0);
		total += lengthWithSeparator(typeName, total > 0);
		
		int excess = total - MAX_LINE_LENGTH;
		if (excess > 0) {
			insLen = Math.max(0, insLen - excess);
		}
	
		return joinComma(
				joinComma(
						getTruncated("INSTITUTION_IDENTIFIER", insLen), 
						joinSpace(getText("CITY"), getText("COUNTRY"))), 
				typeName);
	}
    
    private String formatFund(Locale locale, String typeName) {
    	int insLen = lengthWithSeparator(getText("INSTITUTION_IDENTIFIER"), false);
		int total = insLen;
		total += lengthWithSeparator(getText("COUNTRY"), total > 0);
		total += lengthWithSeparator(getText("INSTRUMENT_IDENTIFIER_APPENDIX"), total > 0);
		// The institution appendix is the second part that may be shortened, so its length,
		// separator included, is kept apart from the running total.
		int insAppLen = lengthWithSeparator(getText("INSTITUTION_IDENTIFIER_APPENDIX"), total > 0);
		total += insAppLen;
		total += lengthWithSeparator(typeName, total > 0);
		
		int excess = total - MAX_LINE_LENGTH;

		if (excess > 0) {
			int[] t = computeTruncation(excess, insLen, insAppLen);
			insLen = t[0];
			insAppLen = t[1];
		}
		
		return joinComma(
				joinComma(
						joinComma(
								getTruncated("INSTITUTION_IDENTIFIER", insLen), 
								getText("COUNTRY")),
						getTruncatedText("INSTITUTION_IDENTIFIER_APPENDIX", insAppLen, true)),
				typeName);
    }
    
    private String formatBond(Locale locale, String typeName) {
    	int insLen = joinedLength(getInterestText(), getText("INSTITUTION_IDENTIFIER"), false);
		int total = insLen;
		total += joinedLength(getText("CITY"), getText("COUNTRY"), total > 0);
		total += lengthWithSeparator(getIupText(), total > 0);
		total += lengthWithSeparator(typeName, total > 0);
		total += joinedLength(getYear((Date)getAttribute("ISSUE_DATE")), formatDate((Date)getAttribute("REDEMPTION_DATE")), total > 0);
		
		// The interest text and identifier were measured together only to seed the running total;
		// insLen is remeasured for the identifier alone so the excess is taken solely from the
		// identifier.
		insLen = lengthWithSeparator(getText("INSTITUTION_IDENTIFIER"), false);
		int excess = total - MAX_LINE_LENGTH;
		if (excess > 0) {
			insLen = Math.max(0, insLen - excess);
		}
	
		return 
		joinComma(
				joinComma(
						joinComma(
								joinComma(
										joinComma(
												getInterestText(), 
												getTruncated("INSTITUTION_IDENTIFIER", insLen)), 
										joinSpace(getText("CITY"), getText("COUNTRY"))), 
								getIupText()), 
						typeName),
				joinDash(getYear((Date)getAttribute("ISSUE_DATE")), formatDate((Date)getAttribute("REDEMPTION_DATE"))));
    }
    
    private String formatDevt(Locale locale, String typeName) {
    	int insLen = joinedLength(getInterestText(), getText("INSTITUTION_IDENTIFIER"), false);
		int total = insLen;
		total += lengthWithSeparator(getText("COUNTRY"), total > 0);
		// The instrument identifier takes the appendix's role here: it is the second part
		// computeTruncation may shorten.
		int instrLen = lengthWithSeparator(getText("INSTRUMENT_IDENTIFIER"), total > 0);
		total += instrLen;
		total += lengthWithSeparator(getIupText(), total > 0);
		total += lengthWithSeparator(typeName, total > 0);
		total += joinedLength(getYear((Date)getAttribute("ISSUE_DATE")), formatDate((Date)getAttribute("REDEMPTION_DATE")), total > 0);
		
		insLen = lengthWithSeparator(getText("INSTITUTION_IDENTIFIER"), false);
		int excess = total - MAX_LINE_LENGTH;
		if (excess > 0) {
			int[] t = computeTruncation(excess, insLen, instrLen);
			insLen = t[0];
			instrLen = t[1];
		}
	
		return joinComma(
				joinComma(
						joinComma(
								joinComma(
										joinComma(
												joinComma(
														getInterestText(), 
														getTruncated("INSTITUTION_IDENTIFIER", insLen)), 
												getText("COUNTRY")),
										getTruncatedText("INSTRUMENT_IDENTIFIER", instrLen, true)),
								getIupText()),
						typeName),
				joinDash(getYear((Date)getAttribute("ISSUE_DATE")), formatDate((Date)getAttribute("REDEMPTION_DATE"))));
    }
    
	// Splits the excess length between the identifier (kept at a minimum length) and its appendix.
	private int[] computeTruncation(int excess, int insLen, int insApLen) {
		// When half the excess covers the appendix, the appendix is dropped and the rest comes
		// from the identifier; e.g. excess 30 with lengths 50 and 10 gives 30 and 0. Otherwise the
		// identifier gives up half, floored at MIN_TRUNCATE_LENGTH, and the appendix the
		// remainder: excess 10 gives 45 and 5.
		if (excess/2 >= insApLen) {
			excess -= insApLen;
			insApLen = 0;
			insLen = Math.max(MIN_TRUNCATE_LENGTH, insLen-excess);
		}
		else {
			int oldInsLen = insLen;
			insLen = Math.max(MIN_TRUNCATE_LENGTH, insLen-excess/2);
			// Whatever the identifier could not give because of its floor is taken from the
			// appendix; e.g. identifier 25, appendix 30, excess 20 gives 20 and 15.
			insApLen = Math.max(0, insApLen-(excess-(oldInsLen-insLen)));
		}
		return new int[] { insLen, insApLen };
	}

	private String getText(String key) {
		Object t = getAttribute(key);
		if (t != null)
			return t.toString();
		else
			return null;
	}
	private String getTruncated(String key, int len) {
		return getTruncatedText(key, len, false);
	}
	/**
	 * A length of 0 or less yields null, which the join helpers drop. Cutting happens before
	 * unescaping, so len counts stored characters.
	 */
	private String getTruncatedText(String key, int len, boolean unesc) {
		if (len > 0) {
			String t = getText(key);
			if (t != null) {
				if (t.length() > len)
					t = t.substring(0, len);
				if (unesc) 
					t = TextUtils.unescapeLike(t);
				return t;
			}
		}
		return null;
	}
	/**
	 * Adds 2 for a ", " separator when a part precedes; a null part costs nothing, e.g. "CH" gives
	 * 2, or 4 after another part.
	 */
	private int lengthWithSeparator(String s, boolean preceding) {
		if (s != null) 
			return s.length() + (preceding ? 2 : 0);
		else
			return 0;
	}
	/**
	 * Example: "Zug" and "CH" give 3 + 4 = 7, or 9 with a preceding part; two nulls give 0.
	 */
	private int joinedLength(String s1, String s2, boolean preceding) {
		int total = lengthWithSeparator(s1, false);
		total += lengthWithSeparator(s2, total > 0);
		return total > 0 && preceding ? total + 2 : total;
	}
    /**
     * A null side yields the other side unchanged, so missing parts leave no stray separators; two
     * nulls give null.
     */
    private String joinComma(String s1, String s2) {
    	if (s1 == null) return s2;
    	if (s2 == null) return s1;
    	return s1 + ", " + s2;
    }
    private String joinSpace(String s1, String s2) {
    	if (s1 == null) return s2;
    	if (s2 == null) return s1;
    	return s1 + " " + s2;
    }
    private String joinDash(String s1, String s2) {
    	if (s1 == null) return s2;
    	if (s2 == null) return s1;
    	return s1 + "-" + s2;
    }
	
    
    @Override
	public String getDisplayTitle(Locale locale) {
		String text = null;
		
		// Shares and bonds show identifier and localized type name, funds the identifier and both
		// appendixes, devt the identifier and instrument identifier; other categories show the
		// identifier alone.
		if (isShare() || isBond()) {
			text = TextUtils.join(
					", ", 
					new Object[] {
							getText("INSTITUTION_IDENTIFIER"), 
							getType() == null ? null : SecuritiesEntryText.lookupOrKey(getType().toString(), locale)});
		}
		else if (isFund()) {
			text = TextUtils.join(
					", ", 
					new Object[] {
							getText("INSTITUTION_IDENTIFIER"), 
							getText("INSTITUTION_IDENTIFIER_APPENDIX"),
							getText("INSTRUMENT_IDENTIFIER_APPENDIX")});
		}
		else if (isDevt()) {
			text = TextUtils.join(
					", ", 
					new Object[] {
							getText("INSTITUTION_IDENTIFIER"), 
							getText("INSTRUMENT_IDENTIFIER")});
		}
		else {
			text = getText("INSTITUTION_IDENTIFIER");
		}
		return text;
	}

	/**
	 * With short_ the ".short" text is tried first and lookupOrKey is the fallback; a null type
	 * gives null.
	 */
	private String getTypeName(Locale locale, boolean short_) {
    	String typeName = null;
        SecurityType type = getType();
        if (type != null) {
        	if (short_)
        		typeName = SecuritiesEntryText.lookup(type.toString() + ".short", locale);
        	if (typeName == null)
        		typeName = SecuritiesEntryText.lookupOrKey(type.toString(), locale);
        }
        return typeName;
    }
    private String getQuotationName(Locale locale) {
    	String cat = null;
    	Category category = getCategory();
    	if (category != null)
    		cat = SecuritiesEntryText.lookupOrKey(category.toString(), locale);
    	return cat;
    }
    private String getInterestText() {
        if ("VAR".equals(getAttribute("INTEREST_TYPE")))
    		return "VAR"; 
   		else {
        	String s = getText("INTEREST_RATE");
            return s != null ? s + "%" : null; 
        }
    }
    private String getIupText() {
    	Number iup = (Number)getAttribute("IUP");
        return iup != null && iup.intValue() == 1 ? "(IUP)" : null;
    }
    private String getYear(Date date) {
        if (date != null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            return String.valueOf(cal.get(Calendar.YEAR));
        }
        else return null;
    }
    private String formatDate(Date date) {
        if (date != null) {
            // Dates are always formatted in German medium style, whatever locale formatName was
            // given.
            DateFormat fmt = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
            return fmt.format(date);
        }
        else return null;
    }

	//==================================================================================================
	
	@Override
	public SecurityType getType() {
		return type;
	}
	public void setType(SecurityType type) {
		this.type = type;
	}
	private SecurityType type;

	@Override
	public Category getCategory() { 
		return category; 
	}
	public void setCategory(Category category) { 
		this.category = category; 
	}
	private Category category;

	@Override
	public boolean isBond() { 
		return getCategory() == Category.BOND; 
	}
	@Override
	public boolean isDevt() {
		return getCategory() == Category.DEVT; 
	}

	@Override
	public boolean isFund() { 
		return getCategory() == Category.FUND; 
	}
	@Override
	public boolean isShare() {
		return getCategory() == Category.SHARE;
	}


    @Override
    public boolean isPieceQuotation() {
    	return "PIECE".equals(getAttribute("QUOTATION_TYPE"));
    }

    public Map<String,Object> getAttributes() {
    	// Returns a copy of the stored map, so changes to it don't reach this object; it holds
    	// stored values only, not the computed ones getAttribute returns.
    	return new HashMap<String,Object>(attributes);
    }
	@Override
	public InstitutionInfo getInstitution() {
		return institution;
	}
	public void setInstitution(InstitutionInfo institution) {
		this.institution = institution;
	}
	private InstitutionInfo institution;
}
