/*
 * Runs SecuritiesOnlineEWS, built for the year 2024, against the EwsStandIn server, which starts
 * once for the whole class. Before each test a delegate is registered that hands the client a port
 * built from the server's WSDL, a fixed user and the current password. The failure test can
 * therefore change the password or remove the delegate. The tests cover searching by name, valor
 * and ISIN, single and paged loads, rate lookups and bond floor calculation, with expected values
 * taken from the server's data. The helpers turn instruments into valor lists, build calendars
 * from one-based months and compare BigDecimals by value.
 */
package com.calbetra.securities.onlinedb;

import static org.junit.jupiter.api.Assertions.*;

import ch.admin.estv.xmlns.ews._2_0_0.ews_service.Ews;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.EwsStandIn;

import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.securities.CalcResult;
import com.calbetra.securities.DBException;
import com.calbetra.securities.InstitutionInfo;
import com.calbetra.securities.Instrument;
import com.calbetra.securities.SearchResult;
import com.calbetra.securities.SecuritySearch;
import com.calbetra.securities.SecuritySearch.SearchMode;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The online client against the stand-in EWS server (data: stubs/.../ews_service/ews-standin.xml).
 */
class SecuritiesOnlineEWSTest
{
	/**
	 * Static so that the BeforeAll and AfterAll methods can start and stop it.
	 */
	private static EwsStandIn standIn;
	/**
	 * Static because the static delegate reads it on every call; it is reset before each test
	 * because the failure test changes it.
	 */
	private static String password;
	/**
	 * Each test gets a new client, and every delegate call receives its year.
	 */
	private final SecuritiesOnlineEWS ews = new SecuritiesOnlineEWS(2024);

	/** A new port on each call, as the client adds its handlers to the port. */
	private static final ICTaxDelegate DELEGATE = new ICTaxDelegate() {
		@Override
		public Ews getService(int year) throws ICTaxConnectionException {
			Ews port;
			try {
				port = Service.create(new URL(standIn.getAddress() + "?wsdl"), EwsStandIn.SERVICE).getPort(EwsStandIn.PORT, Ews.class);
			} catch (MalformedURLException e) {
				throw new ICTaxConnectionException(e);
			}
			((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, standIn.getAddress());
			return port;
		}
		@Override
		public String getUser(int year) {
			return "ews-user";
		}
		@Override
		public String getPassword(int year) {
			return password;
		}
		@Override
		public boolean isOnlineSearchAllowed(int year) {
			return true;
		}
	};

	@BeforeAll
	static void start() throws Exception {
		standIn = EwsStandIn.start(0);
	}

	@BeforeEach
	void register() {
		password = "ews-secret";
		// Registered again before every test because the failure test unregisters it.
		DelegateLocator.registerTaxDelegate(DELEGATE);
	}

	@AfterAll
	static void stop() {
		// The delegate is removed before the server stops, so no later test class sees it.
		DelegateLocator.registerTaxDelegate(null);
		standIn.stop();
	}

	@Test
	void searchesByInstitutionNameOverSelectedCategoriesWithLimit() throws Exception {
		SecuritySearch search = new SecuritySearch();
		search.setMode(SearchMode.BY_NAME);
		search.setNamePattern("NORDBANK");
		search.setListed(true);
		// bonds only: the Nordbank derivative 100006 and the other institutions' bond 100003 stay out
		SearchResult result = ews.searchByCriteria(search);
		assertEquals(List.of("100004", "100005"), valors(result.getResults()));
		assertEquals(2, result.getMatchCount());
		// The result limit is 100. The next search matches 130, returns the first 100 and marks
		// the result discarded.
		assertEquals(100, result.getResultsLimit());
		assertFalse(result.isDiscarded());
		// Results are also grouped by institution, whose attributes come from the server data.
		InstitutionInfo nordbank = result.getInstitutions().get(0);
		assertEquals("London", nordbank.getAttribute("CITY"));
		assertEquals(2, result.getSecuritiesOf(nordbank).size());

		search.setNamePattern("serienwerke");
		search.setListed(false);
		search.setOnlyActive(true);
		result = ews.searchByCriteria(search);
		assertEquals(130, result.getMatchCount());
		assertEquals(100, result.getResults().size());
		assertTrue(result.isDiscarded());
	}

	@Test
	void searchesByValorAndIsin() throws Exception {
		SecuritySearch search = new SecuritySearch();
		search.setOnlyActive(true);
		search.setWithDetails(true);
		search.setCallable(true);
		search.setListed(true);
		search.setMode(SearchMode.BY_VALOR);
		// In BY_VALOR mode the valor number is passed through the ISIN field.
		search.setIsin("100001");
		List<Instrument> shares = ews.searchByCriteria(search).getResults();
		assertEquals(List.of("100001"), valors(shares));
		assertEquals("Winterthur", shares.get(0).getAttribute("CITY"));

		search.setMode(SearchMode.BY_ISIN);
		search.setIsin("CH0001000021");
		assertEquals(List.of("100002"), valors(ews.searchByCriteria(search).getResults()));
	}

	@Test
	void getsSecurityWithPaymentsInstitutionAndLegends() throws Exception {
		Instrument fund = ews.getSecurity("100002");
		assertEquals(Instrument.SecurityType.FUND_DISTRIBUTION, fund.getType());
		assertEquals(2, fund.getDetails().size());
		// The second of the fund's two payments is the capital gain one.
		assertTrue(fund.getDetails().get(1).isCapitalGain());
		assertEquals("Genève", fund.getInstitution().getAttribute("CITY"));

		Instrument bond = ews.getSecurity("100004");
		assertTrue(bond.isBondFloorPricing());
		// compareTo is used so that the scale of the price does not matter.
		assertEquals(0, new BigDecimal("91.70").compareTo((BigDecimal) bond.getAttribute("YEAR_END_PRICE")));
		assertEquals("[Überwiegende Einmalverzinsung, Bewertung nach Bondfloor]", bond.getNotes().get(0).getAttribute("TEXT"));
		assertTrue(ews.getSecurity("100005").formatName(Locale.GERMAN, null).startsWith("VAR, "));
	}

	@Test
	void getsManyValorsInPagesOfFifty() throws Exception {
		Set<String> valors = new LinkedHashSet<String>();
		// This builds 120 consecutive valors.
		for (int valor = 200001; valor <= 200120; valor++) {
			valors.add(String.valueOf(valor));
		}
		int calls = standIn.getSearchCalls();
		Map<String, Instrument> found = ews.getSecurities(valors);
		// Pages of fifty give 50, 50 and 20, so three search calls. They are counted as a
		// difference so that earlier calls don't matter.
		assertEquals(3, standIn.getSearchCalls() - calls);
		assertEquals(valors, found.keySet());
		assertEquals("Serienwerke Titel 120", found.get("200120").getAttribute("INSTRUMENT_IDENTIFIER"));
	}

	@Test
	void readsYearEndAndDatedRatesSteppingBack() throws Exception {
		// Fund info and security info carry different year-end rates for the same currency.
		assertRate("0.9052", ews.getFundInfo("USD").getRate());
		assertRate("0.9067", ews.getSecurityInfo("USD").getRate());
		// no rate on Friday 15 March: the day before's
		assertRate("0.8820", ews.getQuote("USD", day(2024, 3, 15).getTime(), 3).getRate());
		// No rate is found within three days back, so the result is null.
		assertNull(ews.getQuote("USD", day(2024, 3, 13).getTime(), 3));
		assertRate("0.9052", ews.getQuote("USD", day(2024, 12, 31).getTime(), 1).getRate());
	}

	@Test
	void calculatesBondFloorValues() throws Exception {
		// The bond floors are percentages of 10000. On purchase, 88.40 percent gives 8840, times
		// the rate 0.89 gives 7867.60. On disposal, 90.10 percent gives 9010, times 0.91 gives
		// 8199.10. The payment value is the difference, 331.50.
		CalcResult result = ews.lookupByFields("100004", "USD", false, 10000, day(2024, 2, 15), new BigDecimal("0.89"),
				day(2024, 9, 30), new BigDecimal("0.91"), Locale.GERMAN);
		assertTrue(result.isCalculated());
		assertRate("88.40", result.getPurchaseBondFloor());
		assertRate("90.10", result.getDispositionBondFloor());
		assertRate("7867.60", result.getPurchaseValueTotalCHF());
		assertRate("8199.10", result.getDispositionValueTotalCHF());
		assertRate("331.50", result.getPaymentValueTotalCHFWithoutHoldingTax());
		assertEquals(2028, result.getRedemptionDate().get(Calendar.YEAR));
		assertNull(result.getRemark());
	}

	@Test
	void givesRemarkInCallersLanguageWhenNotCalculated() throws Exception {
		// This security has no bond floor, so the result is not calculated and the remark follows
		// Locale.FRENCH.
		CalcResult result = ews.lookupByFields("100005", "EUR", false, 5000, day(2024, 3, 1), BigDecimal.ONE,
				day(2024, 9, 30), BigDecimal.ONE, Locale.FRENCH);
		assertFalse(result.isCalculated());
		assertEquals("Aucun bond floor n'est disponible pour ce titre.", result.getRemark());
	}

	@Test
	void wrongPasswordOrNoDelegateFails() {
		// With a wrong password, getSecurity throws ICTaxConnectionException, while lookupByFields
		// fails with DBException.
		password = "wrong";
		assertThrows(ICTaxConnectionException.class, () -> ews.getSecurity("100001"));
		assertThrows(DBException.class, () -> ews.lookupByFields("100004", "USD", false, 1, null, BigDecimal.ONE, null, BigDecimal.ONE, Locale.GERMAN));

		// Without a delegate the client cannot connect at all.
		DelegateLocator.registerTaxDelegate(null);
		assertThrows(ICTaxConnectionException.class, () -> ews.getSecurity("100001"));
	}

	private static List<String> valors(List<Instrument> instruments) {
		// String.valueOf makes the valors compare as text, whatever type the attribute holds.
		return instruments.stream().map(i -> String.valueOf(i.getAttribute("VALORNUMBER"))).collect(Collectors.toList());
	}

	private static Calendar day(int year, int month, int day) {
		// The month is one-based here, and GregorianCalendar counts months from zero.
		return new GregorianCalendar(year, month - 1, day);
	}

	private static void assertRate(String expected, BigDecimal actual) {
		// Compares by value, so "0.9052" equals 0.90520; the message shows both sides.
		assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
	}
}
