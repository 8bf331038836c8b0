/*
 * Runs the securities change handlers against a small model with one table, whose node ids equal
 * the names that the SecurityTable stub derives from its getters. Each test writes values as user
 * updates, then calls a handler as if the node had just changed, and reads back the nodes that the
 * handler wrote. The RevenueExchangeRateCalculator here only records the contexts it is called
 * with, so tests can count recalculations. The wizard context provider test reads a stored context
 * id from the same model.
 */
package com.calbetra.securities.model;

import static com.calbetra.data.BasicContext.GLOBAL;
import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.core.delegate.VersionDescriptor;
import com.calbetra.data.BasicContext;
import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.DataUpdate;
import com.calbetra.db.DatabaseBase;
import com.calbetra.model.Model;
import com.calbetra.model.RecalculableNode;
import com.calbetra.model.TableNode;
import com.calbetra.model.ValueNode;
import com.calbetra.securities.FormStub;
import com.calbetra.securities.ISecuritiesDB;
import com.calbetra.securities.db.SecuritiesDB;
import com.calbetra.securities.rates.ExchangeRateEntry;
import com.calbetra.securities.wizard.AbstractWizardContextProvider;
import com.calbetra.updates.Updates;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Change handlers and the wizard context provider on a small model whose node ids are the stub's. */
class ChangeHandlersTest {

	@TempDir
	Path dir;

	private final Model model = new Model(1, null);
	private final DataModel data = new DataModel("return");
	/**
	 * All the value nodes below belong to this table, so each appended row gets its own set of
	 * them.
	 */
	private final TableNode table = new TableNode(model, "nodeKey", null);
	/**
	 * The answers: version "v2024", which must match the registration key below, home currency
	 * CHF, and default rate 35; PCT and CLEAR are the only percent and clear types, and every
	 * other getter returns its derived node id.
	 */
	private final SecurityTable tab = FormStub.of(SecurityTable.class, new HashMap<>(Map.of(
			"getVersionKey", "v2024", "getHomeCurrency", "CHF", "getDefaultRateValue", 35,
			"isPercentType", (Function<Object[], Object>) a -> "PCT".equals(a[0]),
			"isClearType", (Function<Object[], Object>) a -> "CLEAR".equals(a[0]))));
	private final List<Context> recalculated = new ArrayList<>();
	/**
	 * Returns null and records the context, so a test can check which rows were recalculated and
	 * how often.
	 */
	private final RevenueExchangeRateCalculator calc = (m, d, c, u) -> {
		recalculated.add(c);
		return null;
	};

	ChangeHandlersTest() {
		for (String id : ("dueDateKey rateNodeKey currencyNodeKey dueDateFlagKey homeRateFlagKey perUnitNodeKey revenuePerUnitKey"
				+ " perUnitSourceKey switchKey primaryFlagKey secondaryFlagKey defaultValue actionKey taxRateKey securityTypeKey"
				+ " taxValuePerUnitKey unitsKey taxPercentKey taxValueKey typeDetailKey valueTypeKey abSwitchKey homeCountry"
				+ " fullPrecisionKey totalKey detailKey quantityKey kind id").split(" "))
			new ValueNode(model, id, table);
		((ValueNode) model.getNode("taxValueKey")).setCalculated(true);
	}

	@AfterEach
	void unregister() {
		// Removes the version registration and the data directory, so the offline DB of one test
		// never reaches another.
		DelegateLocator.register("v2024", null);
		System.clearProperty(DatabaseBase.DATA_DIR_KEY);
	}

	private Context row() throws Exception {
		return table.appendRow(data, GLOBAL, null);
	}

	private void set(Context c, String id, Object value) throws Exception {
		model.updateValue(data, c, id, value, null, ValueNode.UpdateSource.USER);
	}

	private Object get(Context c, String id) throws Exception {
		return model.getValue(data, c, id);
	}

	/**
	 * The value is stored before the handler runs, because the handlers read the changed node's
	 * current value.
	 */
	private void invoke(AbstractChangeHandler handler, String id, Context c, Object value) throws Exception {
		set(c, id, value);
		handler.invoke((ValueNode) model.getNode(id), new DataUpdate(data, c), new Updates());
	}

	@Test
	void dueDateTakesRateFromOfflineOrOnlineDbOneForHomeCurrencyAndClearsWithoutDate() throws Exception {
		System.setProperty(DatabaseBase.DATA_DIR_KEY, dir.toString());
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir + "/securities2024/securities;NON_KEYWORDS=VALUE,YEAR")) {
			c.createStatement().execute("RUNSCRIPT FROM 'classpath:/securities-schema.sql'");
			c.createStatement().execute("INSERT INTO SECURITIES.EXCHANGE_RATE VALUES ('JPY', DATE '2024-03-05', 100, 0.5781)");
		}
		ExchangeRateEntry online = new ExchangeRateEntry();
		online.setAttribute("VALUE", 0.6);
		online.setAttribute("DENOMINATION", 100);
		DelegateLocator.register("v2024", FormStub.of(VersionDescriptor.class, Map.of("hasOfflineDB", true,
				"getOfflineDB", new SecuritiesDB(2024), "getOnlineDB", FormStub.of(ISecuritiesDB.class, Map.of("getQuote", online)))));
		RevenueDueDateChanged handler = new RevenueDueDateChanged(tab, calc) {};
		// The revenue row is nested in the security row, so the currency written on the security
		// applies to it.
		Context security = row(), r = new TableNode(model, "revenues", table).appendRow(data, security, null);
		set(security, "currencyNodeKey", "JPY");
		invoke(handler, "dueDateKey", r, new GregorianCalendar(2024, Calendar.MARCH, 5));
		// The offline DB stores JPY per 100, so the rate is 0.5781 / 100.
		assertEquals(0, new BigDecimal("0.005781").compareTo((BigDecimal) get(r, "rateNodeKey")));
		set(GLOBAL, "actionKey", true);
		invoke(handler, "dueDateKey", r, new GregorianCalendar(2024, Calendar.MARCH, 5));
		// With actionKey set, the online quote is used instead: 0.6 / 100 = 0.006.
		assertEquals(0, new BigDecimal("0.006").compareTo((BigDecimal) get(r, "rateNodeKey")));
		invoke(handler, "dueDateKey", r, null);
		// Clearing the due date clears the rate.
		assertNull(get(r, "rateNodeKey"));

		set(security, "currencyNodeKey", "CHF");
		set(GLOBAL, "perUnitSourceKey", 2.5);
		set(r, "dueDateFlagKey", true);
		invoke(handler, "dueDateKey", r, new GregorianCalendar(2024, Calendar.MARCH, 5));
		// For the home currency CHF, the rate is always 1.0 and no DB is asked.
		assertEquals(1.0, get(r, "rateNodeKey"));
		assertNull(get(r, "revenuePerUnitKey"), "a forced row keeps its revenue per unit");
		set(r, "dueDateFlagKey", null);
		invoke(handler, "dueDateKey", r, new GregorianCalendar(2024, Calendar.MARCH, 5));
		// Without the flag, the revenue per unit is copied from perUnitSourceKey.
		assertEquals(2.5, get(r, "revenuePerUnitKey"));
		// Each of the five handler calls recalculates the revenue row once.
		assertEquals(List.of(r, r, r, r, r), recalculated);
	}

	@Test
	void taxValueHandlersComputePerUnitAndTotalValues() throws Exception {
		Context r = row();
		set(r, "taxRateKey", 15);
		set(r, "unitsKey", 10);
		set(r, "taxPercentKey", 50);
		set(r, "securityTypeKey", "BOND");
		AbstractChangeHandler perUnit = new TaxValuePerUnitChanged(tab, calc) {};
		invoke(perUnit, "kind", r, 2);
		// The expectations fit tax rate × value / 100 per unit, 15 × 2 / 100 = 0.3, and a total of
		// 0.3 × 10 units × 50 / 100 = 1.5.
		assertEquals(0.3, (Double) get(r, "taxValuePerUnitKey"), 1e-9);
		assertEquals(1.5, (Double) get(r, "taxValueKey"), 1e-9);
		set(r, "securityTypeKey", "PCT");
		invoke(perUnit, "kind", r, 2);
		// For a percent type the division is skipped: 15 × 2 = 30 per unit and 30 × 10 × 50 / 100
		// = 150 in total.
		assertEquals(30.0, (Double) get(r, "taxValuePerUnitKey"), 1e-9);
		assertEquals(150.0, (Double) get(r, "taxValueKey"), 1e-9);
		invoke(new TaxValueRateChanged(tab, calc) {}, "taxPercentKey", r, 20);
		// A new percentage recomputes only the total: 30 × 10 × 20 / 100 = 60.
		assertEquals(60.0, (Double) get(r, "taxValueKey"), 1e-9);
	}

	@Test
	void securityTypeSetsTypeAndDefaultDetailAndClearTypeEmptiesTable() throws Exception {
		TableNode clear = new TableNode(model, "clearNodeKey", null);
		clear.appendRow(data, GLOBAL, null);
		clear.appendRow(data, GLOBAL, null);
		ValueNode type = (ValueNode) model.getNode("securityTypeKey");
		// A dependent node shows whether the type change triggers the recalculation of nodes that
		// depend on it.
		new RecalculableNode(model, "dependent", null, (d, c) -> type.getValue(new DataUpdate(d, c)) + "!");
		AbstractChangeHandler handler = new SecurityTypeChanged(tab, calc) {
			@Override
			protected Object resolveTypeValue(Object taxType, boolean hasStar) {
				return taxType + (hasStar ? "*" : "");
			}
		};
		Context r = row();
		invoke(handler, "kind", r, "SHARE");
		assertEquals("SHARE*", get(r, "securityTypeKey"));
		// A normal type gets the stub's default detail 35 and leaves the clear table alone.
		assertEquals(35, get(r, "typeDetailKey"));
		assertEquals("SHARE*!", get(r, "dependent"));
		assertEquals(2, clear.size(data, GLOBAL));
		set(r, "typeDetailKey", 20);
		invoke(handler, "kind", r, "CLEAR");
		assertEquals("CLEAR", get(r, "securityTypeKey"));
		// A clear type is stored without a star, keeps the detail set by the user and empties the
		// clear table.
		assertEquals(20, get(r, "typeDetailKey"));
		assertEquals(0, clear.size(data, GLOBAL));
		assertEquals(List.of(r, r), recalculated);
	}

	@Test
	void valueTypeDeletesAllRows() throws Exception {
		row();
		row();
		row();
		set(GLOBAL, "valueTypeKey", "MARKET");
		invoke(new ValueTypeChanged(tab, calc) {}, "kind", GLOBAL, "TAX");
		assertEquals(0, table.size(data, GLOBAL));
		// Changing the value type deletes every row and resets the stored value type to null.
		assertNull(get(GLOBAL, "valueTypeKey"));
	}

	@Test
	void revenueDetailDomesticAndBaseOriginalCurrencyHandlersWriteTheirKeys() throws Exception {
		Context r = row();
		RevenueDetailChanged detail = new RevenueDetailChanged(tab, calc);
		set(GLOBAL, "switchKey", true);
		invoke(detail, "detailKey", r, 1);
		// With switchKey set, the handler does not write defaultValue.
		assertNull(get(GLOBAL, "defaultValue"));
		set(GLOBAL, "switchKey", null);
		set(GLOBAL, "primaryFlagKey", true);
		set(GLOBAL, "secondaryFlagKey", true);
		invoke(detail, "detailKey", r, 1);
		// When both flags are true, defaultValue stays null.
		assertNull(get(GLOBAL, "defaultValue"), "reviewed");
		set(GLOBAL, "secondaryFlagKey", false);
		invoke(detail, "detailKey", r, 1);
		// Only primary true with secondary false writes true.
		assertEquals(true, get(GLOBAL, "defaultValue"));

		AbstractChangeHandler domestic = new RevenueDomesticChanged(tab, calc) {};
		invoke(domestic, "homeCountry", r, 5.0);
		// The handler writes "with" when the home country node has a value and "without" when the
		// detail node changes.
		assertEquals("with", get(r, "abSwitchKey"));
		invoke(domestic, "detailKey", r, 5.0);
		assertEquals("without", get(r, "abSwitchKey"));
		invoke(domestic, "homeCountry", r, null);
		// Clearing the home country leaves the earlier "without" in place.
		assertEquals("without", get(r, "abSwitchKey"));

		invoke(new RevenueBaseOriginalCurrencyChanged(tab, calc) {}, "kind", r, 1.25);
		assertEquals(1.25, get(r, "revenuePerUnitKey"));
		invoke(new RevenueBaseOriginalCurrencyFullPrecisionChanged(tab, calc) {}, "kind", r, 1.2345);
		assertEquals(1.2345, get(r, "fullPrecisionKey"));
		invoke(new RevenueBaseOriginalCurrencyFullPrecisionUserChanged(tab, calc) {}, "kind", r, 1.5);
		assertEquals(1.5, get(r, "fullPrecisionKey"));
		// Of all the handler calls in this test, only one recalculates the row.
		assertEquals(List.of(r), recalculated);
	}

	@Test
	void quantityAtDueDateAdjustsSiblingRowsWithTheSameDueDate() throws Exception {
		Context changed = row(), same = row(), other = row(), noTotal = row();
		for (Context c : List.of(changed, same, other, noTotal)) {
			set(c, "dueDateKey", new GregorianCalendar(2024, Calendar.JUNE, 30));
			set(c, "totalKey", 10L);
			set(c, "quantityKey", 10);
		}
		set(other, "dueDateKey", new GregorianCalendar(2024, Calendar.DECEMBER, 31));
		set(noTotal, "totalKey", null);
		AbstractChangeHandler handler = new RevenueDetailQuantityAtDueDateChanged(tab, calc) {
			@Override
			protected String getParentIdKey() {
				return "quantityKey";
			}
		};
		invoke(handler, "unitsKey", changed, 3);
		// A sibling with the same due date and a total gets 10 − 3 = 7.0, while the changed row,
		// the row with another due date and the row without a total stay untouched.
		assertEquals(7.0, get(same, "detailKey"));
		assertNull(get(changed, "detailKey"));
		assertNull(get(other, "detailKey"));
		assertNull(get(noTotal, "detailKey"));
		invoke(handler, "unitsKey", changed, null);
		// Clearing the units clears the sibling's detail again.
		assertNull(get(same, "detailKey"));
		assertEquals(List.of(changed, changed), recalculated);

		AbstractChangeHandler total = new RevenueDetailQuantityAtDueDateTotalChanged(tab, calc);
		invoke(total, "kind", changed, 4);
		// With a total of 10 the detail becomes 0, while a total of 0 passes the value 4 through
		// and null clears it.
		assertEquals(0, get(changed, "detailKey"));
		set(changed, "totalKey", 0L);
		invoke(total, "kind", changed, 4);
		assertEquals(4, get(changed, "detailKey"));
		invoke(total, "kind", changed, null);
		assertNull(get(changed, "detailKey"));
	}

	@Test
	void wizardContextProviderGivesStoredContextElseDefault() throws Exception {
		AbstractWizardContextProvider provider = new AbstractWizardContextProvider(tab);
		Context fallback = new BasicContext("nodeKey:1");
		// Without a stored id, the very fallback instance is returned.
		assertSame(fallback, provider.getContext(model, data, fallback, null));
		set(GLOBAL, "id", "nodeKey:2");
		// A stored id such as "nodeKey:2" is turned into an equal BasicContext.
		assertEquals(new BasicContext("nodeKey:2"), provider.getContext(model, data, fallback, null));
		// Without a model, the fallback is returned.
		assertSame(fallback, provider.getContext(null, data, fallback, null));
	}
}
