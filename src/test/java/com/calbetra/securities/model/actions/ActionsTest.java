/*
 * Tests the securities model actions against a small in-memory Model. Each test writes values into
 * a DataModel through set, runs an action with the shared Updates and the German locale, and reads
 * the results back through get. The field initialisers build the shared pieces: a Model whose
 * version descriptor formats messages, FormStub doubles for the table and the working area, two
 * table nodes, and anonymous subclasses of the copy actions whose hooks do nothing. The
 * constructor registers the plain value nodes by id before any test runs. JUnit builds a fresh
 * instance for each test, so no state carries from one test to the next.
 */
package com.calbetra.securities.model.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.delegate.VersionDescriptor;
import com.calbetra.data.BasicContext;
import com.calbetra.data.Context;
import com.calbetra.data.DataModel;
import com.calbetra.message.alerts.AlertType;
import com.calbetra.model.Model;
import com.calbetra.model.RecalculableNode;
import com.calbetra.model.TableNode;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.ActionResult;
import com.calbetra.model.action.CloseAction.CloseMode;
import com.calbetra.model.adapter.response.RunWizardAction;
import com.calbetra.model.adapter.response.ShowAlert;
import com.calbetra.model.constraints.TextConstraints;
import com.calbetra.securities.FormStub;
import com.calbetra.securities.model.DescriptionGenerator;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.securities.model.SecurityWorkingArea;
import com.calbetra.updates.Updates;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class ActionsTest {

	/**
	 * Working-area values live in the global context, while table values live in row contexts
	 * appended under it.
	 */
	private static final Context G = BasicContext.GLOBAL;
	private static final Locale L = Locale.GERMAN;
	/**
	 * getMessage answers "msg:" plus its second argument, so the success key "ok" later reads
	 * "msg:ok".
	 */
	private final Model m = new Model(1, FormStub.of(VersionDescriptor.class,
			Map.of("getMessage", (Function<Object[], Object>) a -> "msg:" + a[1])));
	private final DataModel d = new DataModel("securities");
	private final Updates u = new Updates();
	/**
	 * The node id "nodeId" ties this stub to the rows table below. Only the refs "A" and "D" count
	 * as addition and divestiture sources, which the date test relies on. The "PUT" kind and
	 * default level 3 drive CopyKindChoiceAction.
	 */
	private final SecurityTable t = FormStub.of(SecurityTable.class, Map.of("getTableNodeId", "nodeId",
			"isSubscriptionType", true, "getPutableKind", "PUT", "getDefaultPutableLevel", 3,
			"isAdditionSource", (Function<Object[], Object>) a -> "A".equals(a[0]),
			"isDivestitureSource", (Function<Object[], Object>) a -> "D".equals(a[0])));
	private final SecurityWorkingArea wa = FormStub.of(SecurityWorkingArea.class, Map.of());
	/**
	 * rows carries the id the table stub reports; entries is a separate table that the date test
	 * fills with transactions.
	 */
	private final TableNode rows = new TableNode(m, "nodeId", null), entries = new TableNode(m, "entries", null);
	/**
	 * The empty hook keeps the test on the base copy into the working area.
	 */
	private final TableToWorkingAreaAction toWa = new TableToWorkingAreaAction(wa, t) {
		protected void copyExtras(Model c, DataModel x, Context y, Updates e, Locale l) {}
	};
	/**
	 * The generator always yields "Desc", which the first test expects in the stored row; the
	 * empty hooks keep the test on the base copy back.
	 */
	private final WorkingAreaToTableAction fromWa = new WorkingAreaToTableAction(t, wa) {
		protected DescriptionGenerator getDescriptionGenerator() { return (c, x, y, e, l, f) -> "Desc"; }
		protected void copyExtras(Model c, DataModel x, Context y, Updates e, Locale l) {}
		protected void copyRemainder(Model c, DataModel x, Context y, Updates e, Locale l) {}
	};

	/**
	 * Registers a value node for every id the actions read or write; set and get address them only
	 * by these ids.
	 */
	ActionsTest() {
		for (String id : List.of("cusip", "reoffer", "realize", "signature", "commissionCode", "selectedRow", "description",
				"transactionType", "allocationRatio", "exchangeRatio", "transactionRef", "transactionDate", "additionDate",
				"divestitureDate", "valueId", "keyId", "gateId", "rowContextNodeId", "defaultId", "cancelId", "kindChoice",
				"kind", "putableLevel", "memoEntry"))
			new ValueNode(m, id, null);
	}

	/**
	 * Writes with source USER, as an edit from the form would.
	 */
	private void set(Context c, String id, Object v) throws Exception {
		m.updateValue(d, c, id, v, null, ValueNode.UpdateSource.USER);
	}

	private Object get(Context c, String id) throws Exception {
		return m.getValue(d, c, id);
	}

	@Test
	void copiesTableToWorkingAreaAndBackToTheStoredRow() throws Exception {
		// The values are stored on row, while the copy back later runs with other as its context,
		// to show that the data lands on the row it was copied from.
		Context row = rows.appendRow(d, G, null), other = rows.appendRow(d, G, null);
		set(row, "cusip", "C1");
		set(row, "memoEntry", true);
		set(row, "reoffer", "ABCDEFG");
		((ValueNode) m.getNode("reoffer")).setConstraints(new TextConstraints(5));
		set(row, "realize", "R");
		set(G, "realize", "old");
		((ValueNode) m.getNode("realize")).setVisible(false);
		set(row, "signature", "S");
		// Being calculated, signature keeps its calculated global value "calc" instead of taking
		// the row's "S".
		ValueNode signature = (ValueNode) m.getNode("signature");
		signature.setCalculated(true);
		signature.setCalculatedValue(d, G, "calc", null, ValueNode.UpdateSource.NONE);
		assertTrue(toWa.execute(m, d, row, u, L).isSuccess());
		assertEquals("C1", get(G, "cusip"));
		assertEquals("ABCDE", get(G, "reoffer"));
		assertNull(get(G, "realize"));
		assertEquals("calc", get(G, "signature"));

		set(G, "commissionCode", "CC");
		// Although other is the context passed in, commissionCode and the generated description go
		// to row, memoEntry stays true, and other receives nothing.
		assertTrue(fromWa.execute(m, d, other, u, L).isSuccess());
		assertEquals("CC", get(row, "commissionCode"));
		assertEquals("Desc", get(row, "description"));
		assertEquals(true, get(row, "memoEntry"));
		assertNull(get(other, "commissionCode"));
	}

	@Test
	void additionAndDivestitureDatesComeFromTheSingleQualifyingEntry() throws Exception {
		Context row = rows.appendRow(d, G, null);
		set(G, "allocationRatio", 0.5);
		set(G, "exchangeRatio", 0.0);
		// "A" qualifies as the addition source, "D" as the divestiture source, and "X" as neither;
		// each date carries its ref so the source is visible.
		for (String ref : List.of("A", "D", "X")) {
			Context e = entries.appendRow(d, G, null);
			set(e, "transactionRef", ref);
			set(e, "transactionDate", "date " + ref);
		}
		fromWa.execute(m, d, row, u, L);
		assertEquals("date A", get(row, "additionDate"));
		assertEquals("date D", get(row, "divestitureDate"));
		set(entries.appendRow(d, G, null), "transactionRef", "A");
		fromWa.execute(m, d, row, u, L);
		assertNull(get(row, "additionDate"));
	}

	@Test
	void newRowAndNextRowRunTheCopyOnTheirRow() throws Exception {
		set(G, "valueId", "V");
		// The action appends the first row through toWa; selectedRow then holds that row's JSON
		// and valueId is still "V".
		assertTrue(new AbstractCreateNewRowAction(toWa).execute(m, d, G, u, L).isSuccess());
		// r2 is appended so that r1 has a following row to move to.
		Context r1 = rows.getEntryContext(d, G, 0), r2 = rows.appendRow(d, G, null);
		assertEquals(r1.toJson(), get(G, "selectedRow"));
		assertEquals("V", get(G, "valueId"));

		AbstractMoveToNextRowAction next = new AbstractMoveToNextRowAction(toWa);
		set(G, "keyId", r1.getPath());
		// With a null context, the current row is found through the path in keyId, and the action
		// selects r2.
		assertTrue(next.execute(m, d, null, u, L).isSuccess());
		assertEquals(r2.toJson(), get(G, "selectedRow"));
		set(G, "keyId", null);
		// With keyId cleared and r2 the last row, moving on appends a third row and selects it.
		assertTrue(next.execute(m, d, r2, u, L).isSuccess());
		assertEquals(3, rows.size(d, G));
		assertEquals(rows.getEntryContext(d, G, 2).toJson(), get(G, "selectedRow"));
	}

	@Test
	void moveToOtherFormMovesTheRowOnlyWhenGated() throws Exception {
		// The id "other" matches the node id of the target working-area stub passed to the move
		// action.
		TableNode target = new TableNode(m, "other", null);
		AbstractMoveToOtherFormAction move = new AbstractMoveToOtherFormAction(t, wa,
				FormStub.of(SecurityWorkingArea.class, Map.of("getNodeId", "other")), toWa, fromWa) {
			protected DescriptionGenerator getDescriptionGenerator() { return null; }
			protected void copyExtras(Model c, DataModel x, Context y, Updates e, Locale l) {}
			protected void copyRemainder(Model c, DataModel x, Context y, Updates e, Locale l) {}
			protected String getFormWizardName() { return "form"; }
			protected String getAlternateWizardName() { return "alternate"; }
			protected String getProceedWizardName() { return "proceed"; }
			protected String getSuccessMessageKey() { return "ok"; }
		};
		Context r1 = rows.appendRow(d, G, null), r2 = rows.appendRow(d, G, null);
		set(G, "rowContextNodeId", r1.getPath());
		set(G, "cusip", "C1");
		set(G, "valueId", "V");
		move.setParameters(Map.of("command", "PROCEED"));
		// gateId is not set yet, so the action succeeds without moving anything: rows keeps r1 and
		// r2, and target stays empty.
		assertTrue(move.execute(m, d, G, u, L).isSuccess());
		assertEquals(List.of(r1, r2), rows.getEntryContexts(d, G));
		assertEquals(0, target.size(d, G));

		set(G, "gateId", true);
		// With gateId true, the row's cusip is copied into target. r1 is replaced at index 0 by a
		// fresh row that gets valueId "V", and r2 keeps index 1.
		ActionResult result = move.execute(m, d, G, u, L);
		assertTrue(result.isSuccess());
		assertEquals("C1", get(target.getEntryContext(d, G, 0), "cusip"));
		Context fresh = rows.getEntryContext(d, G, 0);
		assertNotEquals(r1, fresh);
		assertEquals(r2, rows.getEntryContext(d, G, 1));
		assertEquals("V", get(fresh, "valueId"));
		// The result is not a close, yet it carries a FORCE_CLOSE action plus two view actions: an
		// INFO alert built from the key "ok" and the proceed wizard on the fresh row.
		assertFalse(result.isClose());
		assertEquals(CloseMode.FORCE_CLOSE, result.getCloseAction().getMode());
		ShowAlert alert = (ShowAlert) result.getViewActions().get(0);
		assertEquals("msg:ok", alert.getMessage());
		assertEquals(AlertType.INFO, alert.getType());
		RunWizardAction wizard = (RunWizardAction) result.getViewActions().get(1);
		assertEquals("proceed", wizard.getWizardName());
		assertEquals(fresh, wizard.getContext());
	}

	@Test
	void deleteClosesOnlyWhenTheRowWasDeletedAndCancelClearsTheFlag() throws Exception {
		Context r1 = rows.appendRow(d, G, null), r2 = rows.appendRow(d, G, null);
		AbstractDeleteSecurityAction delete = new AbstractDeleteSecurityAction(t) {};
		// With no rowContextNodeId set there is no row to delete, so the action fails.
		assertFalse(delete.execute(m, d, G, u, L).isSuccess());
		set(G, "rowContextNodeId", r1.getPath());
		ActionResult result = delete.execute(m, d, G, u, L);
		// Deleting r1 yields a force close and leaves r2 alone in the table.
		assertTrue(result.isClose());
		assertEquals(CloseMode.FORCE_CLOSE, result.getCloseAction().getMode());
		assertEquals(List.of(r2), rows.getEntryContexts(d, G));

		set(G, "cancelId", true);
		// Cancelling resets the cancelId flag to false.
		assertTrue(new AbstractCancelAction(t) {}.execute(m, d, r2, u, L).isSuccess());
		assertEquals(false, get(G, "cancelId"));
	}

	@Test
	void checkOnlineSearchRecalculatesItsNodeAndKindsAreCopied() throws Exception {
		Context row = rows.appendRow(d, G, null);
		// The node computes "at " plus the context path, so its value shows which context was
		// recalculated.
		new RecalculableNode(m, "onlineSearchNode", null, (x, c) -> "at " + c.getPath());
		assertTrue(new CheckOnlineSearchAction(t).execute(m, d, row, u, L).isSuccess());
		assertEquals("at " + row.getPath(), get(row, "onlineSearchNode"));
		// This table names "none" as its search node, and no node has that id, so the action
		// fails.
		SecurityTable noNode = FormStub.of(SecurityTable.class, Map.of("getOnlineSearchNode", "none"));
		assertFalse(new CheckOnlineSearchAction(noNode).execute(m, d, row, u, L).isSuccess());

		CopyKindChoiceAction choice = new CopyKindChoiceAction(t) {};
		set(G, "kindChoice", "PUT");
		choice.execute(m, d, row, u, L);
		assertEquals("PUT", get(G, "kind"));
		assertEquals(3, get(G, "putableLevel"));
		set(G, "kindChoice", "CALL");
		choice.execute(m, d, row, u, L);
		assertEquals("CALL", get(G, "kind"));
		assertNull(get(G, "putableLevel"));

		set(G, "kind", "K");
		// This action copies the other way, from kind back into kindChoice.
		new CopySearchKindAction(t) {}.execute(m, d, row, u, L);
		assertEquals("K", get(G, "kindChoice"));
	}
}
