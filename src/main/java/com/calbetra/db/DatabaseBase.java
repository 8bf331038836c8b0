/*
 * Opens JDBC connections to an embedded H2 database whose location is built from the data-dir
 * setting, a path and a name. It closes statements and connections without letting SQLException
 * escape. Failures are logged through LoggerProvider instead of thrown, so callers must handle a
 * null connection.
 */
package com.calbetra.db;

import com.calbetra.logging.LoggerProvider;
import com.calbetra.securities.config.ConfigProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An embedded H2 database at "data dir + path + / + name", the data dir being the setting
 * securities.data.dir. The database must exist: it is opened, never created.
 */
public class DatabaseBase implements LoggerProvider
{
	public static final String DATA_DIR_KEY = "securities.data.dir";

	/**
	 * VALUE and YEAR are column names in the SECURITIES schema, so they must not be keywords.
	 */
	private static final String OPTIONS = ";IFEXISTS=TRUE;NON_KEYWORDS=VALUE,YEAR";

	private final String path;
	private final String name;

	public DatabaseBase(String path, String name) {
		this.path = path;
		this.name = name;
	}

	/**
	 * The setting is read on every call. Returns null, after logging, when the database is
	 * missing or cannot be opened.
	 */
	public Connection getConnection() {
		// IFEXISTS=TRUE makes H2 fail instead of creating an empty database, and that failure
		// lands in the catch below. With data dir /tmp/d, path /db1 and name securities, the URL
		// starts jdbc:h2:/tmp/d/db1/securities.
		String url = "jdbc:h2:" + ConfigProvider.global().getString(DATA_DIR_KEY) + path + "/" + name + OPTIONS;
		try {
			return DriverManager.getConnection(url);
		}
		catch (SQLException e) {
			// A year without a database is normal, so the message is enough.
			getLogger().error("Cannot open database {}: {}", url, e.getMessage());
			return null;
		}
	}

	/**
	 * Closing null does nothing; a failure to close is logged.
	 */
	public void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			}
			catch (SQLException e) {
				getLogger().warn("Cannot close statement", e);
			}
		}
	}

	public void close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			}
			catch (SQLException e) {
				getLogger().warn("Cannot close connection", e);
			}
		}
	}
}
