/*
 * Describes one security as an attribute bag plus typed views: its type and category, institution,
 * payment details and notes, a set of classification flags, and formatting by locale. Types and
 * categories are enums whose codes also serve as text keys, and each SecurityType knows its
 * Category from the prefix of its code.
 */
package com.calbetra.securities;

import java.util.List;
import java.util.Locale;

/**
 * A security (share, bond, fund, derivative ...) with its attributes, payments and notes.
 */
public interface Instrument 
{
	/**
	 * The top level of the instrument codes; the code is the constant name.
	 */
	enum Category 
	{
		BOND, SHARE, FUND, DEVT, CURRNOTE, COINBULL, OTHER;

		/**
		 * The code is always the constant's name, e.g. BOND gives "BOND".
		 */
		public String getCode() {
			return name();
		}
		/**
		 * The code, so texts are looked up by toString().
		 */
		@Override
		public String toString() {
			return getCode();
		}
		/**
		 * Returns null for null or an unknown code.
		 */
		public static Category fromCode(String code) {
			// A linear scan that uses equals on the code, so matching is case-sensitive and
			// "share" gives null.
			for (Category c : values()) {
				if (c.getCode().equals(code))
					return c;
			}
			return null;
		}
	}

	/**
	 * The sub-types of a category; the code is "CATEGORY.SUBTYPE", as in SecuritiesInstrumentsEnum.
	 */
	enum SecurityType 
	{
		BOND_BOND				("BOND.BOND"),
		BOND_OPTION				("BOND.OPTION"),
		BOND_CONVERTIBLE		("BOND.CONVERTIBLE"),
		SHARE_BONUS				("SHARE.BONUS"),
		SHARE_TRANSFERABLE		("SHARE.TRANSFERABLE"),
		SHARE_BEARERCERT		("SHARE.BEARERCERT"),
		SHARE_NOMINAL			("SHARE.NOMINAL"),
		SHARE_PARTCERT			("SHARE.PARTCERT"),
		SHARE_COMMON			("SHARE.COMMON"),
		SHARE_PREFERRED			("SHARE.PREFERRED"),
		FUND_ACCUMULATION		("FUND.ACCUMULATION"),
		FUND_DISTRIBUTION		("FUND.DISTRIBUTION"),
		FUND_REALESTATE			("FUND.REALESTATE"),
		DEVT_INDEXBASKET		("DEVT.INDEXBASKET"),
		DEVT_COMBINEDPRODUCT	("DEVT.COMBINEDPRODUCT"),
		DEVT_FUNDSIMILARASSET	("DEVT.FUNDSIMILARASSET"),
		CURRNOTE_CURRENCY		("CURRNOTE.CURRENCY"),
		CURRNOTE_CURRYEAR		("CURRNOTE.CURRYEAR"),
		COINBULL_COINGOLD		("COINBULL.COINGOLD"),
		COINBULL_GOLD			("COINBULL.GOLD"),
		COINBULL_PALLADIUM		("COINBULL.PALLADIUM"),
		COINBULL_PLATINUM		("COINBULL.PLATINUM"),
		COINBULL_SILVER			("COINBULL.SILVER");

		private final String code;
		private final Category category;

		/**
		 * Derives the category from the prefix before the dot: "SHARE.COMMON" gives "SHARE" and so
		 * Category.SHARE. A prefix that is no Category code leaves category null, and a code
		 * without a dot makes substring throw while the enum initialises.
		 */
		private SecurityType(String code) {
			this.code = code;
			this.category = Category.fromCode(code.substring(0, code.indexOf('.')));
		}

		public String getCode() {
			return code;
		}
		public Category getCategory() {
			return category;
		}
		/**
		 * The code, so texts are looked up by toString().
		 */
		@Override
		public String toString() {
			return getCode();
		}
		/**
		 * Returns null for null or an unknown code.
		 */
		public static SecurityType fromCode(String code) {
			// The same exact, case-sensitive match, on the full code, so "SHARE" alone matches no
			// type.
			for (SecurityType t : values()) {
				if (t.getCode().equals(code))
					return t;
			}
			return null;
		}
	}

	void		setAttribute		(String attr, Object value);
	Object		getAttribute		(String attr);

	SecurityType	getType			();
	Category	getCategory			();
	InstitutionInfo	getInstitution	();
	List<PaymentEntry>	getDetails	();
	List<LegendEntry>	getNotes	();

	boolean		isBond				();
	boolean		isDevt				();
	boolean		isFund				();
	boolean		isShare				();
	boolean		isPriceOnly			();
	boolean		isProvisional		();
	boolean		isUndefined			();
	boolean		isIup				();
	boolean		isBondFloorPricing	();
	boolean		isPieceQuotation	();

	/**
	 * The one-line name of the instrument; typeName null selects the localized type text.
	 */
	String		formatName			(Locale locale, String typeName);
	/**
	 * Takes only a locale; unlike formatName, it has no parameter for the type name.
	 */
	String		getDisplayTitle		(Locale locale);
	/**
	 * The notes joined one per line, or null when there are none.
	 */
	String		formatNotes				(Locale locale);
}
