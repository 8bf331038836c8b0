/*
 * Checks that the securities code tables and their texts come from the bundled resources when no
 * securities DB service is registered, and from that service's database when one is. Each DB test
 * writes a small H2 database under a temporary data directory and registers a service for the
 * SERVICE id. The unregister step after each test removes that service and the data directory
 * setting, so no later test sees them. The last test checks how a security's name, title and notes
 * are formatted from its attributes.
 */
package com.calbetra.securities;

import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.core.delegate.ICSecuritiesDB;
import com.calbetra.db.DatabaseBase;
import com.calbetra.model.enumeration.EnumerationEntry;
import com.calbetra.securities.Instrument.Category;
import com.calbetra.securities.Instrument.SecurityType;
import com.calbetra.securities.db.SecuritiesDB;
import com.calbetra.securities.enums.SecuritiesDBCountries;
import com.calbetra.securities.enums.SecuritiesDBCurrencies;
import com.calbetra.securities.enums.SecuritiesInstrumentsEnum;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SecuritiesTextsTest {

	/**
	 * The texts checked here are the German ones for Switzerland.
	 */
	private static final Locale DE = new Locale("de", "CH");
	/**
	 * An arbitrary service id; it only has to match between registration and the enums built in
	 * the tests.
	 */
	private static final int SERVICE = 4711;

	@TempDir
	Path dir;

	/**
	 * Runs after every test, so the registration and the data directory from the DB test never
	 * leak into the resource-only tests.
	 */
	@AfterEach
	void unregister() {
		DelegateLocator.registerSecuritiesDB(SERVICE, null);
		System.clearProperty(DatabaseBase.DATA_DIR_KEY);
	}

	@Test
	void instrumentsEnumListsItsThirtyCodesWithGermanTextsAndTypes() {
		SecuritiesInstrumentsEnum instruments = new SecuritiesInstrumentsEnum();
		List<EnumerationEntry> entries = instruments.getEnumerations();
		// Thirty codes in all: plain category codes, plus "CATEGORY.SUBTYPE" codes for each
		// security type.
		assertEquals(30, entries.size());
		int subTypes = 0;
		for (EnumerationEntry e : entries) {
			String code = e.getKey();
			assertFalse(instruments.getEntryText(DE, e.getTextKey()).isBlank(), code);
			// A code without a dot must round-trip through Category; a dotted one must round-trip
			// through SecurityType and name its own category before the dot, e.g. "SHARE.NOMINAL"
			// belongs to "SHARE".
			int dot = code.indexOf('.');
			if (dot < 0) {
				assertEquals(code, Category.fromCode(code).toString());
			} else {
				subTypes++;
				SecurityType type = SecurityType.fromCode(code);
				assertEquals(code, type.toString());
				assertEquals(code.substring(0, dot), type.getCategory().getCode());
			}
		}
		// Every SecurityType appears exactly once among the dotted codes.
		assertEquals(SecurityType.values().length, subTypes);
		assertEquals("Namenaktie", instruments.getEntryText(DE, "SHARE.NOMINAL"));
		assertEquals("Anlagefonds", instruments.getEntryText(DE, "FUND"));
		assertNull(SecurityType.fromCode("SHARE.UNKNOWN"));
		// An unknown code has no type and no text, and the text lookup throws rather than
		// returning null.
		assertThrows(MissingResourceException.class, () -> instruments.getEntryText(DE, "SHARE.UNKNOWN"));
	}

	@Test
	void countriesAndCurrenciesComeFromTheBundledResourcesWithoutDbService() {
		SecuritiesDBCountries countries = new SecuritiesDBCountries(SERVICE) {};
		// A code passed as excluded still appears, moved to the front and flagged, and only once.
		List<EnumerationEntry> entries = countries.getEnumerations(List.of("CH"));
		assertEquals("CH", entries.get(0).getKey());
		assertTrue(entries.get(0).isExcluded());
		assertEquals(1, keys(entries).stream().filter("CH"::equals).count());
		assertTrue(keys(entries).containsAll(List.of("DE", "US")));
		// A text is the code followed by the name in the requested language.
		assertEquals("CH Schweiz", countries.getEntryText(DE, "CH"));
		assertEquals("CH Suisse", countries.getEntryText(Locale.FRENCH, "CH"));

		SecuritiesDBCurrencies currencies = new SecuritiesDBCurrencies(SERVICE) {};
		assertTrue(keys(currencies.getEnumerations(null)).containsAll(List.of("CHF", "EUR", "USD")));
		assertEquals("USD US-Dollar", currencies.getEntryText(DE, "USD"));
		assertThrows(MissingResourceException.class, () -> currencies.getEntryText(DE, "QQQ"));
	}

	@Test
	void countriesAndCurrenciesComeFromTheRegisteredDbService() throws Exception {
		System.setProperty(DatabaseBase.DATA_DIR_KEY, dir.toString());
		// The path segment "securities2023" matches the year given to SecuritiesDB below;
		// NON_KEYWORDS lets H2 accept the column names VALUE and YEAR.
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir + "/securities2023/securities;NON_KEYWORDS=VALUE,YEAR")) {
			c.createStatement().execute("RUNSCRIPT FROM 'classpath:/securities-schema.sql'");
			c.createStatement().execute("INSERT INTO SECURITIES.COUNTRY_ISO VALUES ('CH', 'de', 'Schweiz (DB)'), ('XK', 'de', 'Kosovo')");
			c.createStatement().execute("INSERT INTO SECURITIES.EXCHANGE_RATE_YEAR_END VALUES (2023, 'USD', 1, 0.84), (2023, 'XAU', 1, 1750.0)");
			c.createStatement().execute("INSERT INTO SECURITIES.CURRENCY_ISO VALUES ('USD', 'de', 'Dollar (DB)'), ('XAU', 'de', 'Gold')");
		}
		SecuritiesDB db = new SecuritiesDB(2023);
		// Once this service is registered as available, the enums below read from the DB instead
		// of the bundled resources.
		DelegateLocator.registerSecuritiesDB(SERVICE, new ICSecuritiesDB() {
			public boolean isAvailable() { return true; }
			public SecuritiesDB getSecuritiesDB() { return db; }
		});

		SecuritiesDBCountries countries = new SecuritiesDBCountries(SERVICE) {};
		// Only the DB's rows are listed, none of the bundled ones: "XK" appears and "DE" does not.
		assertEquals(List.of("CH", "XK"), keys(countries.getEnumerations(null)));
		assertEquals("XK Kosovo", countries.getEntryText(DE, "XK"));
		// There is no fallback to the bundled texts: a code missing from the DB throws even though
		// the resources know it.
		assertThrows(MissingResourceException.class, () -> countries.getEntryText(DE, "DE"));

		SecuritiesDBCurrencies currencies = new SecuritiesDBCurrencies(SERVICE) {};
		assertEquals(List.of("USD", "XAU"), keys(currencies.getEnumerations(null)));
		assertEquals("USD Dollar (DB)", currencies.getEntryText(DE, "USD"));
	}

	@Test
	void formatsNamesTitlesAndNotes() {
		SecurityDescription share = security(Category.SHARE, SecurityType.SHARE_NOMINAL, "Nestlé SA");
		share.setAttribute("CITY", "Vevey");
		// The name is institution, then city and country, then the German type text; a non-null
		// second argument replaces that type text.
		assertEquals("Nestlé SA, Vevey CH, Namenaktie", share.formatName(DE, null));
		assertEquals("Nestlé SA, Vevey CH, N", share.formatName(DE, "N"));
		// The display title leaves out the city and the country.
		assertEquals("Nestlé SA, Namenaktie", share.getDisplayTitle(DE));

		SecurityDescription fund = security(Category.FUND, SecurityType.FUND_DISTRIBUTION, "UBS ETF");
		fund.setAttribute("INSTITUTION_IDENTIFIER_APPENDIX", "MSCI World");
		// With no city, the country stands alone; the identifier appendix comes before the type.
		assertEquals("UBS ETF, CH, MSCI World, Ausschüttender Fonds", fund.formatName(DE, null));
		assertEquals("UBS ETF, MSCI World", fund.getDisplayTitle(DE));

		String longName = "Schweizerische Rückversicherungs- und Beteiligungsgesellschaft AG Holding";
		SecurityDescription bond = security(Category.BOND, SecurityType.BOND_BOND, longName);
		bond.setAttribute("CITY", "Zürich");
		bond.setAttribute("INTEREST_RATE", 2.5);
		bond.setAttribute("ISSUE_DATE", Date.valueOf("2020-05-01"));
		bond.setAttribute("REDEMPTION_DATE", Date.valueOf("2030-05-01"));
		// A bond starts with its rate, cuts the institution to 22 characters ("Schweizerische
		// Rückver") and ends with the issue year, a dash and the full redemption date.
		assertEquals("2.5%, Schweizerische Rückver, Zürich CH, Obligation, 2020-01.05.2030", bond.formatName(DE, null));
		SecurityDescription longShare = security(Category.SHARE, SecurityType.SHARE_NOMINAL, longName);
		longShare.setAttribute("CITY", "Zürich");
		// A share cuts the same name to 46 characters, so the limit depends on the kind of
		// security.
		assertEquals("Schweizerische Rückversicherungs- und Beteilig, Zürich CH, Namenaktie", longShare.formatName(DE, null));
		// The display title never cuts the name.
		assertEquals(longName + ", Obligation", bond.getDisplayTitle(DE));

		SecurityDescription devt = security(Category.DEVT, SecurityType.DEVT_INDEXBASKET, "Leonteq");
		devt.setAttribute("INSTRUMENT_IDENTIFIER", "Tracker SMI");
		devt.setAttribute("INTEREST_TYPE", "VAR");
		devt.setAttribute("IUP", 1);
		// A derivative starts with its interest type, and a set IUP attribute adds "(IUP)" before
		// the type text.
		assertEquals("VAR, Leonteq, CH, Tracker SMI, (IUP), Index- oder Basketzertifikat", devt.formatName(DE, null));
		assertEquals("Leonteq, Tracker SMI", devt.getDisplayTitle(DE));

		// Without notes the result is null, not an empty string.
		assertNull(share.formatNotes(DE));
		share.setNotes(List.of(note(Date.valueOf("2023-07-01"), "Split 1:10"), note(null, "Fusion")));
		// Dated notes start with the date in dd.MM.yyyy form, undated ones are the bare text, and
		// notes are joined by newlines in list order.
		assertEquals("01.07.2023 Split 1:10\nFusion", share.formatNotes(DE));
	}

	/**
	 * Every security built here has country CH, which is why "CH" shows up in each expected name.
	 */
	private static SecurityDescription security(Category category, SecurityType type, String institution) {
		SecurityDescription s = new SecurityDescription();
		s.setCategory(category);
		s.setType(type);
		s.setAttribute("INSTITUTION_IDENTIFIER", institution);
		s.setAttribute("COUNTRY", "CH");
		return s;
	}

	private static LegendEntry note(Date date, String text) {
		LegendEntry note = new DatedLegendEntry();
		note.setAttribute(LegendEntry.KEY_EFFECTIVE_DATE, date);
		note.setAttribute(LegendEntry.KEY_TEXT, text);
		return note;
	}

	private static List<String> keys(List<EnumerationEntry> entries) {
		return entries.stream().map(EnumerationEntry::getKey).collect(Collectors.toList());
	}
}
