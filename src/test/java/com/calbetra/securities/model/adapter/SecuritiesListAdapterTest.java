/*
 * Tests AbstractSecuritiesListAdapter through an anonymous subclass built over FormStub doubles.
 * Each test covers one job: the HTML summary, change-key handling, message codes, action creation
 * or loading the securities. The version descriptor stub makes text lookups visible in the output.
 * getText wraps a key as T(key), formatText appends the argument array to the key, and message
 * codes read kind:key, so each expected string shows which keys and arguments were used. The
 * constructor registers the value nodes before calling init. The AfterEach method removes the
 * DelegateLocator entries that the tests add.
 */
package com.calbetra.securities.model.adapter;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.core.delegate.VersionDescriptor;
import com.calbetra.data.BasicContext;
import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.model.Model;
import com.calbetra.model.TableNode;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.Action;
import com.calbetra.securities.FormStub;
import com.calbetra.securities.model.SecurityFields;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.securities.model.SecurityWorkingArea;
import com.calbetra.securities.pasta.MessageCodes;
import com.calbetra.securities.pasta.MessageCodes.MessageCodeKind;
import com.calbetra.updates.Updates;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SecuritiesListAdapterTest {

	private static final Context G = BasicContext.GLOBAL;
	/**
	 * As an example, the footer key with the argument array [F] formats as the key followed by
	 * "[F]".
	 */
	private final VersionDescriptor vd = FormStub.of(VersionDescriptor.class, Map.of(
			"getText", (Function<Object[], Object>) a -> "T(" + a[0] + ")",
			"formatText", (Function<Object[], Object>) a -> a[1] + Arrays.toString((Object[]) a[2]),
			"getMessageCodes", (MessageCodes) (key, kind) -> kind + ":" + key));
	private final Model m = new Model(1, vd);
	private final DataModel d = new DataModel("list");
	/**
	 * Both the table and the fields report "list version", the key that tests register a
	 * descriptor under. The message code kind is always WARNING.
	 */
	private final AbstractSecuritiesListAdapter adapter = new AbstractSecuritiesListAdapter(
			FormStub.of(SecurityTable.class, Map.of("getVersionKey", "list version",
					"getMessageCodeKind", (Function<Object[], Object>) a -> MessageCodeKind.WARNING)),
			FormStub.of(SecurityFields.class, Map.of("getVersionNumber", "list version")), FormStub.of(SecurityWorkingArea.class, Map.of())) {
		// The subclass adds no revenue details and titles the list "list".
		protected boolean appendRevenueDetails(StringBuffer buffer, Context context) { return false; }
		protected String getListTitle() { return "list"; }
	};

	SecuritiesListAdapterTest() {
		for (String id : List.of("commentField", "additionDivestitureFlagField", "additionDivestitureDateField",
				"additionDivestitureFaceValueField", "additionDivestitureReasonField", "additionDivestitureQuantityField",
				"additionalDetailsField", "bfpFlagField", "bfpFormatField", "bfpQuantityField", "bfpAdditionCountField",
				"bfpDivestitureCountField", "bfpFooterField", "observationsField", "handleKey", "positionKey", "quantityKey",
				"changeKey", "handleField", "positionField", "quantityField", "changeField", "messageKey", "actionKey",
				"onlineFlagField"))
			new ValueNode(m, id, null);
		// init runs only after every node it may look up exists.
		adapter.init(m, d, G);
	}

	@AfterEach
	void unregister() {
		// Registering null under both keys drops what the message-code and loading tests put
		// there.
		DelegateLocator.register("list version", null);
		DelegateLocator.register(1, null);
	}

	private void set(Context c, String id, Object v) throws Exception {
		m.updateValue(d, c, id, v, null, ValueNode.UpdateSource.USER);
	}

	@Test
	void summaryListsCommentChangesDetailsWithBfpAndObservations() throws Exception {
		Context row = new BasicContext("list:1");
		// The row has no values yet, so there is no summary.
		assertNull(adapter.getSecuritySummary(row, null));
		set(row, "commentField", "Note");
		set(row, "additionDivestitureFlagField", true);
		// The change entry sits in its own table, appended under row, so it is a child of the
		// summarised row.
		Context change = new TableNode(m, "additionDivestitureNodeField", null).appendRow(d, row, null);
		set(change, "additionDivestitureDateField", new GregorianCalendar(2020, 2, 5));
		set(change, "additionDivestitureFaceValueField", 12.6);
		set(change, "additionDivestitureReasonField", "BUY");
		set(row, "additionalDetailsField", "a\nb");
		set(row, "bfpFlagField", true);
		set(row, "bfpFormatField", "faceValue");
		set(row, "bfpQuantityField", 7);
		set(row, "bfpAdditionCountField", 1);
		set(row, "bfpDivestitureCountField", 2);
		set(row, "bfpFooterField", "F");
		set(row, "observationsField", "Obs");
		// These shared prefixes keep the expected HTML readable. Calendar month index 2 is printed
		// as month 03, and the face value 12.6 appears rounded to 13. The text "a\nb" becomes
		// "a<br>b". Each BFP line gets the translated format name, quantity 7 and the addition or
		// divestiture count, with four nulls after them.
		String p = "<p marginwidth=\"3pt\">", da = "T(tooltip.securitiesDA1.", bfp = "tooltip.securities.BFP.";
		assertEquals("<html><body marginheight=\"10pt\" marginwidth=\"10pt\" >" + p + "Note</p><br>"
				+ p + "<b>" + da + "additionDivestitureTitle)</b><table><tr><td valign=top><i>" + da
				+ "additionDivestitureDate)</i></td><td align=right valign=top><i>T(additionDivestitureQuantityField)"
				+ "</i></td><td valign=top><i>" + da + "additionDivestitureReason)</i></td></tr>"
				+ "<tr><td>05.03.2020</td><td align=right>13</td><td>T(printing.securitiesChangeReason.BUY)</tr></table></p><br>"
				+ p + "<b>" + da + "additionalDetailsTitle)</b><br>a<br>b</p><br>"
				+ "T(" + bfp + "header)</b><br>"
				+ bfp + "addition.faceValue[T(" + bfp + "faceValue), 7, 1, null, null, null, null]</b><br>"
				+ bfp + "divestiture.faceValue[T(" + bfp + "faceValue), 7, 2, null, null, null, null]</b><br>"
				+ bfp + "footer[F]</b><br>"
				+ p + "<b>" + da + "observationsTitle)</b><br>Obs</p><br></body></html>",
				adapter.getSecuritySummary(row, null));
	}

	@Test
	void changeValuesApplyTheFirstKeyGivenAndClearTheChangeKey() throws Exception {
		set(G, "handleKey", 42);
		set(G, "positionKey", "P");
		set(G, "changeKey", "C");
		// handleKey is the first key given, so only the handle is applied, as the text "42", and
		// positionKey is ignored. The change value is applied as well, and changeKey is cleared.
		adapter.applyChangeValues(d);
		assertEquals("42", m.getValue(d, G, "handleField"));
		assertNull(m.getValue(d, G, "positionField"));
		assertEquals("C", m.getValue(d, G, "changeField"));
		assertNull(m.getValue(d, G, "changeKey"));
		set(G, "handleKey", null);
		// With handleKey gone, positionKey is the first key given.
		adapter.applyChangeValues(d);
		assertEquals("P", m.getValue(d, G, "positionField"));
		set(G, "positionKey", null);
		set(G, "quantityKey", 5);
		// The quantity keeps its Integer value 5. changeKey stayed null after the first call, so
		// changeField ends null.
		adapter.applyChangeValues(d);
		assertEquals(5, m.getValue(d, G, "quantityField"));
		assertNull(m.getValue(d, G, "changeField"));
	}

	@Test
	void messageCodeNeedsKeyAndDescriptorAndActionCopiesOnlineFlag() throws Exception {
		set(G, "messageKey", "M1");
		// A message key alone gives no code while no descriptor is registered under the table's
		// version key.
		assertNull(adapter.getMessageCode());
		DelegateLocator.register("list version", vd);
		// The code combines the stub's WARNING kind with the key.
		assertEquals("WARNING:M1", adapter.getMessageCode());
		set(G, "messageKey", null);
		assertNull(adapter.getMessageCode());

		set(G, "onlineFlagField", true);
		Updates updates = new Updates();
		// createAction returns Action.none(), but it still copies onlineFlagField into actionKey
		// and records exactly that update.
		assertSame(Action.none(), adapter.createAction(d, updates, null));
		assertEquals(true, m.getValue(d, G, "actionKey"));
		assertEquals("actionKey", updates.getUpdates().get(0).getId());
	}

	@Test
	void loadingTheSecuritiesTakesTheOfflineDBOfTheDocumentsVersion() {
		// asked records the order in which the descriptor is queried.
		List<Object> asked = new java.util.ArrayList<>();
		// Key 1 is the number the Model was built with; its descriptor supplies d as the data key.
		DelegateLocator.register(1, FormStub.of(VersionDescriptor.class, Map.of("getDataKey", d)));
		DelegateLocator.register("list version", FormStub.of(VersionDescriptor.class, Map.of(
				"hasOfflineDB", (Function<Object[], Object>) a -> asked.add("has"),
				"getOfflineDB", (Function<Object[], Object>) a -> asked.add("offline") ? null : null)));
		adapter.loadSecurities();
		// hasOfflineDB answers true, because List.add returns true, and getOfflineDB is asked
		// after it.
		assertEquals(List.of("has", "offline"), asked);
	}
}
