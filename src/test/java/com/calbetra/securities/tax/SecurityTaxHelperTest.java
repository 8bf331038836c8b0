/*
 * Tests SecurityTaxHelper's static functions against a SecurityTable faked by FormStub, whose
 * answers are fixed by the map below: domestic country CH, service key "svc", a pasta type chosen
 * by the first argument, and a flag derived from a number. The tax type cases build
 * SecurityDescription objects with payment rows and check how category, country, DTA list,
 * signatures and withholding values decide the result. The pasta and row-deletion cases build
 * small TableNode trees on the shared Model and DataModel, register a PastaService under "svc"
 * where needed, and count the writes collected in the shared Updates.
 */
package com.calbetra.securities.tax;

import static com.calbetra.securities.tax.SecurityTaxHelper.*;
import static com.calbetra.securities.tax.TaxType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.service.ServiceRegistry;
import com.calbetra.data.BasicContext;
import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.data.EntryId;
import com.calbetra.model.Model;
import com.calbetra.model.TableNode;
import com.calbetra.model.ValueNode;
import com.calbetra.securities.FormStub;
import com.calbetra.securities.Instrument.Category;
import com.calbetra.securities.PaymentEntry;
import com.calbetra.securities.SecurityDescription;
import com.calbetra.securities.SecurityDetails;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.securities.model.SecurityTable.PastaType;
import com.calbetra.securities.pasta.PastaService;
import com.calbetra.updates.Updates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SecurityTaxHelperTest {

	private final Model model = new Model(1, null);
	private final DataModel data = new DataModel("securities");
	private final Updates updates = new Updates();
	/**
	 * getPastaType maps "int", "bonus" and "div" to the three PastaType constants and anything
	 * else to null, which the "other" case relies on; toFlag turns null into null, zero into false
	 * and any other number into true.
	 */
	private final SecurityTable table = FormStub.of(SecurityTable.class, Map.of(
			"getDomesticCountry", "CH", "getServiceKey", "svc",
			"getPastaType", (Function<Object[], Object>) a -> "int".equals(a[0]) ? PastaType.INTEREST
					: "bonus".equals(a[0]) ? PastaType.BONUS_SHARE : "div".equals(a[0]) ? PastaType.DIVIDEND : null,
			"toFlag", (Function<Object[], Object>) a -> a[0] == null ? null : ((Number) a[0]).intValue() != 0));

	/**
	 * ServiceRegistry is static and outlives the test instance, so the provider from registerPasta
	 * is replaced by null under "svc" after every test; otherwise the test expecting no provider
	 * would depend on test order.
	 */
	@AfterEach
	void unregister() {
		ServiceRegistry.register("svc", null);
	}

	/** Each entry: SIGN, VARIANT, UNDEFINED, value (a value sets WITH_HOLDING_TAX). */
	private static SecurityDescription security(Category category, String country, Object[]... entries) {
		SecurityDescription s = new SecurityDescription();
		s.setCategory(category);
		s.setAttribute("COUNTRY", country);
		List<PaymentEntry> details = new ArrayList<>();
		for (Object[] e : entries) {
			SecurityDetails d = new SecurityDetails();
			d.setAttribute("SIGN", e[0]);
			d.setAttribute("VARIANT", e[1]);
			d.setAttribute("UNDEFINED", e[2]);
			// A null value sets the flag to 0, not null, so every payment row carries the flag as
			// either 0 or 1.
			d.setAttribute("WITH_HOLDING_TAX", e[3] == null ? 0 : 1);
			d.setAttribute("VALUE_CHF", e[3]);
			details.add(d);
		}
		s.setDetails(details);
		return s;
	}

	/**
	 * The argument order matches the indices that security() reads: 0 SIGN, 1 VARIANT, 2
	 * UNDEFINED, 3 value.
	 */
	private static Object[] e(Object sign, Object variant, Object undefined, Object value) {
		return new Object[] { sign, variant, undefined, value };
	}

	@Test
	void taxTypeOfDomesticDtaAndForeignSecurities() {
		List<String> dta = List.of("DE");
		Object[] unsigned = e(null, null, null, null);
		// A domestic bond with no withholding value is WITHOUT_WITHHOLDING_TAX, and one added row
		// with a value turns it into WITHHOLDING_TAX.
		assertEquals(WITHOUT_WITHHOLDING_TAX, determineTaxType(security(Category.BOND, "CH", unsigned), "CH", dta));
		assertEquals(WITHHOLDING_TAX, determineTaxType(security(Category.BOND, "CH", unsigned, e(null, null, null, 5.0)), "CH", dta));
		// DE is in the DTA list, so a DE share without withholding values is
		// WITHOUT_WITHHOLDING_TAX.
		assertEquals(WITHOUT_WITHHOLDING_TAX, determineTaxType(security(Category.SHARE, "DE", unsigned), "CH", dta));
		SecurityDescription found = new SecurityDescription(); // as a search gives it: no payment list
		found.setCategory(Category.SHARE);
		found.setAttribute("COUNTRY", "US");
		// A description with no payment list at all must still be classified instead of failing.
		assertEquals(WITHOUT_WITHHOLDING_TAX, determineTaxType(found, "CH", dta));
		// excluded entries never count, optional ones only when signatures are checked
		assertEquals(WITHHOLDING_TAX, determineTaxType(security(Category.SHARE, "CH", e(null, null, 1, null)), "CH", null));
		// The same security is checked with and without the trailing flag, so only that flag moves
		// the result from WITHHOLDING_TAX to WITHOUT_WITHHOLDING_TAX.
		SecurityDescription optional = security(Category.SHARE, "CH", e(null, "A", null, null));
		assertEquals(WITHHOLDING_TAX, determineTaxType(optional, "CH", dta));
		assertEquals(WITHOUT_WITHHOLDING_TAX, determineTaxType(optional, "CH", dta, true));

		// US is not in the DTA list. A "(Z)" row with a value gives WITHHOLDING_TAX and without
		// one WITHOUT_WITHHOLDING_TAX, while "(B)" gives DA_1_RU_1 even with no value. An extra
		// unsigned row also turns the "(Z)" case into DA_1_RU_1.
		assertEquals(WITHHOLDING_TAX, determineTaxType(security(Category.SHARE, "US", e("(Z)", null, null, 3.0)), "CH", dta));
		assertEquals(WITHOUT_WITHHOLDING_TAX, determineTaxType(security(Category.SHARE, "US", e("(Z)", null, null, null)), "CH", dta));
		assertEquals(DA_1_RU_1, determineTaxType(security(Category.SHARE, "US", e("(B)", null, null, null)), "CH", dta));
		assertEquals(DA_1_RU_1, determineTaxType(security(Category.SHARE, "US", unsigned, e("(Z)", null, null, 3.0)), "CH", dta));
		// For foreign funds, bonds and DEVT a withholding value does not lead to WITHHOLDING_TAX.
		for (Category c : List.of(Category.FUND, Category.BOND, Category.DEVT))
			assertEquals(WITHOUT_WITHHOLDING_TAX, determineTaxType(security(c, "US", e(null, null, null, 3.0)), "CH", dta));
		// CURRNOTE yields no tax type at all, null, rather than an exception.
		assertNull(determineTaxType(security(Category.CURRNOTE, "US"), "CH", dta));
		// A null domestic country is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> determineTaxType(security(Category.SHARE, "CH"), null, dta));
	}

	private void registerPasta() {
		// The provider gives fixed rates (dividend 15, interest 10, bonus share 35) whatever the
		// country, under the same key that table.getServiceKey returns.
		ServiceRegistry.register("svc", () -> new PastaService() {
			public Number getDividend(Object country) { return 15; }
			public Number getInterest(Object country) { return 10; }
			public Number getBonusShare(Object country) { return 35; }
		});
	}

	@Test
	void pastaValueByTypeThroughRegisteredProvider() {
		// Without a registered provider there is no value, even for a foreign country and a known
		// type.
		assertNull(calculatePastaValue(table, "US", "div"));
		registerPasta();
		assertEquals(15, calculatePastaValue(table, "US", "div"));
		assertEquals(10, calculatePastaValue(table, "US", "int"));
		assertEquals(35, calculatePastaValue(table, "US", "bonus"));
		// "other" maps to a null PastaType, so there is no value although a provider exists.
		assertNull(calculatePastaValue(table, "US", "other"));
		// CH equals the domestic country, so it gets no value even for a dividend.
		assertNull(calculatePastaValue(table, "CH", "div"));
	}

	@Test
	void defaultPastaPercentageOnlyWhenNoneIsSetAndZeroWhenTaxFree() throws Exception {
		registerPasta();
		TableNode securities = new TableNode(model, "securities", null);
		new ValueNode(model, "countryNodeId", securities);
		new ValueNode(model, "pastaTypeNodeId", securities);
		TableNode payments = new TableNode(model, "payments", securities);
		new ValueNode(model, "percentageNodeId", payments);
		new ValueNode(model, "taxFreePercentageNodeId", payments);
		// One US dividend security with three payment rows: row 0 empty, row 1 with its own
		// percentage 7, row 2 with a tax-free percentage of 0.
		Context security = securities.appendRow(data, BasicContext.GLOBAL, null);
		model.updateValue(data, security, "countryNodeId", "US", null, ValueNode.UpdateSource.USER);
		model.updateValue(data, security, "pastaTypeNodeId", "div", null, ValueNode.UpdateSource.USER);
		Context[] rows = new Context[3];
		for (int i = 0; i < 3; i++)
			rows[i] = payments.appendRow(data, security, null);
		model.updateValue(data, rows[1], "percentageNodeId", 7, null, ValueNode.UpdateSource.USER);
		model.updateValue(data, rows[2], "taxFreePercentageNodeId", 0, null, ValueNode.UpdateSource.USER);
		for (Context row : rows)
			applyDefaultPastaPercentage(table, payments, new EntryId(data, row), updates);
		// The empty row gets the provider's dividend rate 15; the row with 7 keeps it.
		assertEquals(15, model.getValue(data, rows[0], "percentageNodeId"));
		assertEquals(7, model.getValue(data, rows[1], "percentageNodeId"));
		// The tax-free row gets a zero written as a Double. assertEquals(Object, Object) would
		// fail on an Integer 0.
		assertEquals(0d, model.getValue(data, rows[2], "percentageNodeId"));
		// Only rows 0 and 2 were written; the row that already had a percentage produced no
		// update.
		assertEquals(2, updates.getUpdates().size());
	}

	@Test
	void deleteRowInContextDeletesItsNestedRows() throws Exception {
		TableNode securities = new TableNode(model, "tableNodeId", null);
		TableNode lots = new TableNode(model, "lots", securities);
		// The global value "rowContextNodeId" holds the path of the current row; it has no parent
		// table.
		new ValueNode(model, "rowContextNodeId", null);
		Context first = securities.appendRow(data, BasicContext.GLOBAL, null);
		Context second = securities.appendRow(data, BasicContext.GLOBAL, null);
		lots.appendRow(data, first, null);
		lots.appendRow(data, first, null);
		lots.appendRow(data, second, null);
		// Until that value is set there is no current row, and the delete is refused with false.
		assertNull(getCurrentRowContext(table, model, data, BasicContext.GLOBAL));
		assertFalse(deleteTableRowInContext(table, model, data, BasicContext.GLOBAL, updates));

		model.updateValue(data, BasicContext.GLOBAL, "rowContextNodeId", first.getPath(), null, ValueNode.UpdateSource.USER);
		assertEquals(first, getCurrentRowContext(table, model, data, BasicContext.GLOBAL));
		// Deleting the first security also removes its two lots, while the second security and its
		// lot remain. Three updates are recorded, as many as the rows removed.
		assertTrue(deleteTableRowInContext(table, model, data, BasicContext.GLOBAL, updates));
		assertEquals(List.of(second), securities.getEntryContexts(data, BasicContext.GLOBAL));
		assertEquals(0, lots.size(data, first));
		assertEquals(1, lots.size(data, second));
		assertEquals(3, updates.getUpdates().size());
		// the row is gone now
		assertFalse(deleteTableRowInContext(table, model, data, BasicContext.GLOBAL, updates));
		// The context value still holds the removed path, so the repeated delete finds nothing and
		// leaves the remaining row in place.
		assertEquals(1, securities.size(data, BasicContext.GLOBAL));
	}
}
