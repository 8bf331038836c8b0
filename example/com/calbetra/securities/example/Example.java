package com.calbetra.securities.example;

import ch.admin.estv.xmlns.ews._2_0_0.ews_service.Ews;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.EwsStandIn;

import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.db.DatabaseBase;
import com.calbetra.securities.ISecuritiesDB;
import com.calbetra.securities.Instrument;
import com.calbetra.securities.SecuritySearch;
import com.calbetra.securities.db.SecuritiesDB;
import com.calbetra.securities.onlinedb.ICTaxDelegate;
import com.calbetra.securities.onlinedb.SecuritiesOnlineEWS;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Locale;

import javax.xml.ws.Service;

/**
 * Plays the program's part: creates the offline database of 2024 from the shipped schema and a
 * small data file, starts the EWS stand-in, registers the tax delegate, then searches offline by
 * name and online by valor and prints one year-end rate from each side.
 */
public class Example {

	private static final int YEAR = 2024;
	private static final Locale LOCALE = new Locale("de", "CH");

	public static void main(String[] args) throws Exception {
		Path dataDir = Files.createTempDirectory("securities-example");
		// Stores the temp directory under DATA_DIR_KEY, the key DatabaseBase looks up for its data
		// dir.
		System.setProperty(DatabaseBase.DATA_DIR_KEY, dataDir.toString());
		// Without IFEXISTS, H2 creates the database here, whereas DatabaseBase only opens
		// databases that already exist.
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dataDir + "/securities" + YEAR + "/securities;NON_KEYWORDS=VALUE,YEAR");
				Statement s = c.createStatement()) {
			// The schema runs first because the data script fills its tables.
			s.execute("RUNSCRIPT FROM 'classpath:/securities-schema.sql'");
			s.execute("RUNSCRIPT FROM 'classpath:/example-data.sql'");
		}

		EwsStandIn standIn = EwsStandIn.start(0);
		// From here on DelegateLocator.locate() returns this delegate.
		DelegateLocator.registerTaxDelegate(new ICTaxDelegate() {
			public Ews getService(int year) {
				try {
					// A new port is built on each call, and any failure is wrapped because this
					// method declares no checked exception.
					return Service.create(new URL(standIn.getAddress() + "?wsdl"), EwsStandIn.SERVICE).getPort(EwsStandIn.PORT, Ews.class);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			public String getUser(int year) { return "ews-user"; }
			public String getPassword(int year) { return "ews-secret"; }
			public boolean isOnlineSearchAllowed(int year) { return true; }
		});
		try {
			ISecuritiesDB offline = new SecuritiesDB(YEAR);
			SecuritySearch search = new SecuritySearch();
			search.setMode(SecuritySearch.SearchMode.BY_NAME);
			search.setNamePattern("Nest*");
			search.setOnlyActive(true);
			for (Instrument found : offline.searchByCriteria(search).getResults())
				System.out.println("offline: " + found.formatName(LOCALE, null));

			ISecuritiesDB online = new SecuritiesOnlineEWS(YEAR);
			System.out.println("online:  " + online.getSecurity("100001").formatName(LOCALE, null));

			System.out.println("EUR year-end rate offline: " + offline.getFundInfo("EUR").getRate());
			System.out.println("EUR year-end rate online:  " + online.getFundInfo("EUR").getRate());
		} finally {
			standIn.stop();
		}
	}
}
