/*
 * Checks how SearchMode.matchAny turns the values of a search form into a SecuritySearch. The form
 * is a FormStub with no answers, so each of its key getters returns its own name less "get", and
 * the constructor creates model nodes under exactly those ids. Tests write values as user updates
 * and then read back the mode, key, pattern and filters that the match filled in.
 */
package com.calbetra.securities;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.data.BasicContext;
import com.calbetra.data.DataModel;
import com.calbetra.model.Model;
import com.calbetra.model.ValueNode;
import com.calbetra.securities.SecuritySearch.SearchMode;
import com.calbetra.securities.model.SecurityFields;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SecuritySearchTest {

	/**
	 * The SecurityFields stub has an empty answer map, so every key getter falls back to its
	 * derived id.
	 */
	private final Model model = new Model(1, null);
	private final DataModel data = new DataModel("search form");
	private final SecurityFields fields = FormStub.of(SecurityFields.class, Map.of());

	SecuritySearchTest() {
		for (String id : List.of("valueKey", "isinKey", "nameKey", "currencyKey", "typeKey", "minPriceKey", "maxPriceKey", "priceKey"))
			new ValueNode(model, id, null);
	}

	private void set(String id, Object value) throws Exception {
		model.updateValue(data, BasicContext.GLOBAL, id, value, null, ValueNode.UpdateSource.USER);
	}

	private SecuritySearch match(boolean withDetails) {
		SecuritySearch search = new SecuritySearch();
		// Each call builds a fresh search, so results from earlier calls never carry over.
		assertTrue(SearchMode.matchAny(search, model, data, BasicContext.GLOBAL, fields, withDetails));
		return search;
	}

	@Test
	void valorWinsOverIsinAndIsinOverName() throws Exception {
		set("valueKey", "123");
		set("isinKey", "CH0038863350");
		set("nameKey", "Nestle");
		assertEquals(SearchMode.BY_VALOR, match(false).getMode());
		assertEquals("123", match(false).getSearchKey());
		set("valueKey", null);
		assertEquals(SearchMode.BY_ISIN, match(false).getMode());
		assertEquals("CH0038863350", match(false).getSearchKey());
		set("isinKey", null);
		// With no valor and no ISIN, the name is used, wrapped in % for a LIKE search.
		assertEquals("%Nestle%", match(false).getSearchKey());
		set("nameKey", null);
		// With all three keys empty, no mode matches and matchAny returns false.
		assertFalse(SearchMode.matchAny(new SecuritySearch(), model, data, BasicContext.GLOBAL, fields, true));
	}

	@Test
	void nameSearchTakesPatternCurrencyTypeAndPricesOnlyWithDetails() throws Exception {
		set("nameKey", "Mey*er");
		set("currencyKey", "EUR");
		set("typeKey", "SHARE.COMMON");
		set("minPriceKey", 2.5);
		set("maxPriceKey", 2020);
		set("priceKey", 2030);
		SecuritySearch plain = match(false);
		assertEquals(SearchMode.BY_NAME, plain.getMode());
		// "Mey*er" becomes "%Mey%": nothing after the first star is kept.
		assertEquals("%Mey%", plain.getNamePattern());
		assertEquals("EUR", plain.getCurrency());
		assertEquals(List.of(Instrument.SecurityType.fromCode("SHARE.COMMON")), plain.getTypes());
		// The price filters are read only when details are requested.
		assertNull(plain.getMinPrice());
		SecuritySearch detailed = match(true);
		assertEquals(2.5, detailed.getMinPrice());
		assertEquals(2020, detailed.getMaxPrice());
		assertEquals(2030, detailed.getPrice());
		set("typeKey", "ALL");
		// The type "ALL" means no type filter, so the list is null.
		assertNull(match(false).getTypes());
	}
}
