/*
 * Checks SecuritiesDB against an H2 database for 2024 that all tests share, with shares, a fund,
 * bonds, a derivative, payments, a legend, exchange rates and ISO texts. The database is created
 * once, before all tests, under a static temporary directory that the data directory property
 * points to. Tests cover searches by name, valor and ISIN with their filters and row limit,
 * lookups of single securities, the different kinds of exchange rate, the country and currency
 * lists, and a year whose database does not exist.
 */
package com.calbetra.securities.db;

import com.calbetra.db.DatabaseBase;
import com.calbetra.securities.InstitutionInfo;
import com.calbetra.securities.Instrument;
import com.calbetra.securities.LegendEntry;
import com.calbetra.securities.PaymentEntry;
import com.calbetra.securities.BasicSearchResult;
import com.calbetra.securities.SecuritySearch;
import com.calbetra.securities.rates.ExchangeRateDate;
import com.calbetra.securities.rates.ExchangeRateEntry;
import com.calbetra.securities.rates.ExchangeRateRequest;
import com.calbetra.securities.rates.ExchangeRateTable;
import com.calbetra.securities.rates.ExchangeRateValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SecuritiesDBTest {

	/**
	 * A system property holding the offline row limit for 2024; one test sets it and always clears
	 * it afterwards.
	 */
	private static final String ROWS_2024 = "securities.institutions.search.max.rows.offline.2024";

	@TempDir
	static Path dir;

	/**
	 * The year 2024 leads to the "securities2024" directory created below.
	 */
	private final SecuritiesDB db = new SecuritiesDB(2024);

	@BeforeAll
	static void createDatabase() throws Exception {
		System.setProperty(DatabaseBase.DATA_DIR_KEY, dir.toString());
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir + "/securities2024/securities;NON_KEYWORDS=VALUE,YEAR")) {
			c.createStatement().execute("RUNSCRIPT FROM 'classpath:/securities-schema.sql'");
			insert(c, "INSTITUTION(INSTITUTION_ID, INSTITUTION_IDENTIFIER, CITY, COUNTRY)",
					row(1, "Nestlé SA", "Vevey", "CH"), row(2, "Nestor Group plc", "London", "GB"), row(3, "Acme Corp", "Boston", "US"));
			// Share 123 went inactive on 2024-06-30; the others stay active.
			String shares = "(VALORNUMBER, ISIN, INSTRUMENT_TYPE, INSTITUTION_ID, INSTITUTION_IDENTIFIER, CURRENCY, COUNTRY, INACTIVE_DATE)";
			insert(c, "SHARE" + shares,
					row(123, "CH0038863350", "SHARE.NOMINAL", 1, "Nestlé SA", "CHF", "CH", day("2024-06-30")),
					row(124, "GB0000000124", "SHARE.COMMON", 2, "Nestor Group plc", "GBP", "GB", null),
					row(125, "GB0000000125", "SHARE.PREFERRED", 2, "Nestor Group plc", "GBP", "GB", null),
					row(789, "US0000000789", "SHARE.COMMON", 3, "Acme Corp", "USD", "US", null));
			insert(c, "FUND" + shares, row(555, "LU0000000555", "FUND.DISTRIBUTION", 2, "Nestor Group plc", "EUR", "LU", null));
			// The bonds differ on purpose: 321 is in CHF, while 322 and 323 are in EUR with issue
			// years 2021 and redemption years 2027 and 2031.
			String bonds = "(VALORNUMBER, ISIN, INSTRUMENT_TYPE, INSTITUTION_ID, INSTITUTION_IDENTIFIER, CURRENCY, COUNTRY, ISSUE_DATE, REDEMPTION_DATE, INTEREST_RATE)";
			insert(c, "BOND" + bonds,
					row(321, "CH0000000321", "BOND.BOND", 1, "Nestlé SA", "CHF", "CH", day("2020-05-01"), day("2030-05-01"), 2.5),
					row(322, "XS0000000322", "BOND.BOND", 2, "Nestor Group plc", "EUR", "GB", day("2021-03-01"), day("2027-03-01"), 1.0),
					row(323, "XS0000000323", "BOND.BOND", 2, "Nestor Group plc", "EUR", "GB", day("2021-06-01"), day("2031-06-01"), 1.0));
			insert(c, "DEVT" + bonds, row(900, "CH0000000900", "DEVT.INDEXBASKET", 3, "Acme Corp", "USD", "US", null, null, null));
			insert(c, "PAYMENT(PAYMENT_ID, VALORNUMBER, PAYMENT_DATE, CURRENCY, VALUE_CHF, WITH_HOLDING_TAX)",
					row(1, 123, day("2024-04-20"), "CHF", 3.0, 1), row(2, 123, day("2024-10-20"), "CHF", 0.5, 0));
			insert(c, "LEGEND(VALORNUMBER, EFFECTIVE_DATE, TEXT)", row(123, day("2024-07-01"), "Split 1:10"));
			// JPY is quoted per 100, so its unit rate is 0.5781 / 100 = 0.005781.
			insert(c, "EXCHANGE_RATE_YEAR_END(YEAR, CURRENCY, DENOMINATION, VALUE)", row(2024, "USD", 1, 0.9065), row(2024, "JPY", 100, 0.5781));
			// The null DENOMINATION for USD and the null price for EUR are both tested further
			// down.
			insert(c, "CURRENCY_NOTE(CURRENCY_SHORTCUT, COUNTRY, DENOMINATION, YEAR_MIDDLE_PRICE)",
					row("USD", "US", null, 0.8802), row("JPY", "JP", 100, 0.601), row("EUR", "DE", 1, null));
			// There is no USD row for 2024-03-10, so a date-range lookup has to step back to
			// 2024-03-09.
			insert(c, "EXCHANGE_RATE(CURRENCY, DATE, DENOMINATION, VALUE)",
					row("USD", day("2024-03-04"), 1, 0.881), row("USD", day("2024-03-05"), 1, 0.883), row("USD", day("2024-03-09"), 1, 0.885));
			insert(c, "COUNTRY_ISO(COUNTRY_ISO_SHORTCUT, LANGUAGE, COUNTRY_ISO)",
					row("CH", "de", "Schweiz"), row("CH", "fr", "Suisse"), row("US", "de", "Vereinigte Staaten"));
			insert(c, "CURRENCY_ISO(CURRENCY_ISO_SHORTCUT, LANGUAGE, CURRENCY_ISO)",
					row("USD", "de", "US-Dollar"), row("XAU", "de", "Gold"), row("USD", "fr", "dollar américain"));
		}
	}

	@AfterAll
	static void clearSettings() {
		System.clearProperty(DatabaseBase.DATA_DIR_KEY);
	}

	private static Object[] row(Object... values) {
		return values;
	}

	private static Date day(String iso) {
		return Date.valueOf(iso);
	}

	/**
	 * The column count comes from the first row, so every row must have that many values; e.g.
	 * three columns give "VALUES (?, ?, ?)".
	 */
	private static void insert(Connection c, String tableAndColumns, Object[]... rows) throws Exception {
		int n = rows[0].length;
		String sql = "INSERT INTO SECURITIES." + tableAndColumns + " VALUES (" + "?, ".repeat(n - 1) + "?)";
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (Object[] row : rows) {
				for (int i = 0; i < n; i++) {
					ps.setObject(i + 1, row[i]);
				}
				ps.executeUpdate();
			}
		}
	}

	private static SecuritySearch byName(String pattern) {
		SecuritySearch s = new SecuritySearch();
		s.setMode(SecuritySearch.SearchMode.BY_NAME);
		s.setNamePattern(pattern);
		s.setOnlyActive(true);
		s.setWithDetails(true);
		s.setListed(true);
		return s;
	}

	/**
	 * Both modes store the key through setIsin; the valor search below passes its number this way
	 * too.
	 */
	private static SecuritySearch byKey(SecuritySearch.SearchMode mode, String key, Instrument.SecurityType... types) {
		SecuritySearch s = new SecuritySearch();
		s.setMode(mode);
		s.setIsin(key);
		s.setOnlyActive(true);
		s.setListed(true);
		s.appendTypes(types);
		return s;
	}

	private static List<String> valors(List<Instrument> instruments) {
		// VALORNUMBER comes back as a String even though the rows store integers.
		return instruments.stream().map(i -> (String) i.getAttribute("VALORNUMBER")).collect(Collectors.toList());
	}

	private List<String> search(SecuritySearch s) {
		return valors(db.searchByCriteria(s).getResults());
	}

	@Test
	void searchesByNameValorAndIsinAndGroupsByInstitution() {
		BasicSearchResult all = (BasicSearchResult) db.searchByCriteria(byName("nest*"));
		// "nest*" matches Nestlé and Nestor in any case but not Acme or derivative 900; results
		// come shares first, then the fund, then the bonds.
		assertEquals(List.of("123", "124", "125", "555", "321", "322", "323"), valors(all.getResults()));
		List<InstitutionInfo> institutions = all.getInstitutions();
		assertEquals(List.of("1", "2"), institutions.stream().map(i -> i.getAttribute(InstitutionInfo.KEY_INSTITUTION_ID)).collect(Collectors.toList()));
		// The results grouped under institution 1 are its share and its bond.
		assertEquals(List.of("123", "321"), valors(all.getSecuritiesOf(institutions.get(0))));

		SecuritySearch foreignEuro = byName("NEST*");
		foreignEuro.setEnabled(true);
		foreignEuro.setCurrency("EUR");
		// With setEnabled and EUR, only the EUR securities remain: the fund and both Nestor bonds.
		assertEquals(List.of("555", "322", "323"), search(foreignEuro));
		foreignEuro.addType(Instrument.SecurityType.BOND_BOND);
		foreignEuro.setMinPrice(1.0);
		foreignEuro.setMaxPrice(2021);
		// Restricting to BOND_BOND with these bounds still keeps both EUR bonds.
		assertEquals(List.of("322", "323"), search(foreignEuro));
		foreignEuro.setPrice(2031);
		// Price 2031 keeps only 323, the bond that redeems in 2031.
		assertEquals(List.of("323"), search(foreignEuro));

		// Leading zeros in the valor do not matter: "000321" finds 321.
		assertEquals(List.of("321"), search(byKey(SecuritySearch.SearchMode.BY_VALOR, "000321")));
		// Valor 124 is a common share, so a filter for preferred shares finds nothing.
		assertEquals(List.of(), search(byKey(SecuritySearch.SearchMode.BY_VALOR, "124", Instrument.SecurityType.SHARE_PREFERRED)));
		SecuritySearch hidden = byKey(SecuritySearch.SearchMode.BY_ISIN, "CH0038863350");
		assertEquals(List.of("123"), search(hidden));
		hidden.setEnabled(true);
		// Share 123 is inactive since 2024-06-30, and the search drops it only once setEnabled is
		// true.
		assertEquals(List.of(), search(hidden));
	}

	@Test
	void rowLimitOfTheYearSplitsTheBudgetAcrossKinds() {
		System.setProperty(ROWS_2024, "5");
		try {
			BasicSearchResult result = (BasicSearchResult) db.searchByCriteria(byName("Nest*"));
			// 3 shares, the only fund, then one bond of the remaining budget
			assertEquals(List.of("123", "124", "125", "555", "321"), valors(result.getResults()));
			// The result says that rows were dropped and which limit applied.
			assertTrue(result.isDiscarded());
			assertEquals(5, result.getResultsLimit());
		}
		finally {
			System.clearProperty(ROWS_2024);
		}
	}

	@Test
	void looksUpValorsWithPaymentsInstitutionAndLegends() throws Exception {
		// Leading zeros also work for a single lookup.
		Instrument share = db.getSecurity("000123");
		assertEquals(Instrument.Category.SHARE, share.getCategory());
		assertEquals(Instrument.SecurityType.SHARE_NOMINAL, share.getType());
		assertEquals("Vevey", share.getAttribute("CITY"));
		assertEquals("Nestlé SA", share.getInstitution().getAttribute(InstitutionInfo.KEY_INSTITUTION_IDENTIFIER));
		assertEquals(day("2024-06-30"), share.getAttribute("INACTIVE_DATE"));
		List<PaymentEntry> payments = share.getDetails();
		assertEquals(2, payments.size());
		// Of the two payments, only the one with withholding tax reports 3.0 with tax.
		assertEquals(3.0, payments.stream().filter(PaymentEntry::isWithHoldingTax).findFirst().get().getValueChfWithTax());

		Map<String, Instrument> found = db.getSecurities(Set.of("123", "000321", "999"));
		// The map keys keep the caller's spelling ("000321" stays padded), and the unknown valor
		// 999 is left out.
		assertEquals(Set.of("123", "000321"), found.keySet());
		assertEquals(Instrument.Category.BOND, found.get("000321").getCategory());
		assertEquals(2.5, found.get("000321").getAttribute("INTEREST_RATE"));
		// A valor that is not a number gives null rather than an error.
		assertNull(db.getSecurity("12x"));

		List<LegendEntry> legends = db.getLegends("123");
		assertEquals(1, legends.size());
		assertEquals("Split 1:10", legends.get(0).getAttribute(LegendEntry.KEY_TEXT));
	}

	@Test
	void readsYearEndMiddleAndDatedRatesSteppingBack() throws Exception {
		// Fund info is the year-end rate per unit: 0.5781 / 100.
		assertRate("0.005781", db.getFundInfo("JPY"));
		assertNull(db.getFundInfo("GBP"));
		// Security info is the currency note's middle price; a null denomination counts as 1, and
		// EUR's null price gives null.
		assertRate("0.8802", db.getSecurityInfo("USD"));
		assertNull(db.getSecurityInfo("EUR"));
		assertRate("0.883", db.getQuote("USD", day("2024-03-05"), 0));
		// There is no rate on 2024-03-10, and with 0 as the last argument null is returned.
		assertNull(db.getQuote("USD", day("2024-03-10"), 0));

		ExchangeRateRequest request = new ExchangeRateRequest("USD", true, false, day("2024-03-04"), day("2024-03-10"), day("2024-03-05"));
		// The first flag asks for fund info and the second for security info, so only fund info is
		// filled in.
		ExchangeRateTable table = db.queryExchangeRates(request, 3);
		assertRate("0.9065", table.getFundInfo());
		assertNull(table.getSecurityInfo());
		Set<Object> days = table.getRates("USD").stream().map(r -> r.getAttribute("DATE")).collect(Collectors.toSet());
		assertEquals(Set.of(day("2024-03-04"), day("2024-03-05"), day("2024-03-09")), days);
		List<Date> asked = new ArrayList<>();
		for (ExchangeRateDate d : request.getDates()) {
			asked.add(d.getDate());
		}
		// The request's own dates are rewritten: 2024-03-10 becomes 2024-03-09, the nearest
		// earlier day with a rate.
		assertEquals(List.of(day("2024-03-04"), day("2024-03-09"), day("2024-03-05")), asked);
		// Security info for JPY divides the note price by its denomination 100: 0.601 / 100 =
		// 0.00601.
		assertRate("0.00601", db.queryExchangeRates(new ExchangeRateRequest("JPY", false, true), 3).getSecurityInfo());
	}

	@Test
	void rateDividesAnyNumberTypesAndRefusesNaN() {
		ExchangeRateEntry online = new ExchangeRateEntry();
		online.setAttribute("VALUE", new BigDecimal("61.5"));
		online.setAttribute("DENOMINATION", BigInteger.valueOf(100));
		// A rate is value over denomination for any Number types: 61.5 / 100 = 0.615.
		assertRate("0.615", online);
		online.setAttribute("VALUE", Double.NaN);
		// A NaN value gives no rate at all.
		assertNull(online.getRate());
	}

	@Test
	void listsCountriesAndCurrencies() {
		// Country codes come back distinct and sorted, even though CH has rows in two languages.
		assertEquals(List.of("CH", "US"), db.getCountryCodes());
		assertEquals(Map.of("USD", "US", "JPY", "JP", "EUR", "DE"), db.getCurrencyCountries());
		Set<String> isos = db.getCurrencyIsos("de").stream()
				.map(t -> t.getFirst() + "|" + t.getSecond() + "|" + t.getThird()).collect(Collectors.toSet());
		// Only the "de" rows are listed; XAU has no currency note, so its country is null.
		assertEquals(Set.of("USD|US-Dollar|US", "XAU|Gold|null"), isos);
		assertEquals(Map.of("CH", "Schweiz", "US", "Vereinigte Staaten"), db.getCountryIsos("de"));
	}

	@Test
	void missingYearHasNoConnectionAndIsNotCreated() throws Exception {
		SecuritiesDB missing = new SecuritiesDB(2023);
		// For a year without a database directory, every query returns null or empty.
		assertNull(missing.getConnection());
		assertNull(missing.getSecurity("123"));
		assertTrue(missing.getCountryCodes().isEmpty());
		assertTrue(missing.searchByCriteria(byName("nest*")).getResults().isEmpty());
		assertNull(missing.queryExchangeRates(new ExchangeRateRequest("USD", true, false), 3));
		// Opening the missing year must not create a database as a side effect.
		assertFalse(Files.exists(dir.resolve("securities2023")));
	}

	private static void assertRate(String expected, ExchangeRateValue rate) {
		// compareTo ignores scale, so "0.005781" equals a result computed as 0.0057810.
		assertEquals(0, new BigDecimal(expected).compareTo(rate.getRate()), () -> "rate " + rate.getRate());
	}
}
