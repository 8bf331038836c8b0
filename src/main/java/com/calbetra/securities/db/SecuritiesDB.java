/*
 * Reads one year's securities reference data from a SQL database over JDBC: year-end and middle
 * exchange rates, country and currency codes, instruments with their institutions, payments and
 * legends. Most public getters open a connection from the base class, pass it to a matching query
 * method that takes the connection as an argument, and close it in a finally block. The query
 * methods leave the connection to their caller and close only their own statements. The year given
 * to the constructor picks both the database path and the year argument of every SecuritiesQueries
 * call. SQL errors are logged and become empty lists, empty maps or null rather than exceptions,
 * and the two rate maps are loaded once and then kept by the instance.
 */
package com.calbetra.securities.db;

import com.calbetra.util.CollectionUtils;
import com.calbetra.db.DatabaseBase;
import com.calbetra.debug.Debug;
import com.calbetra.securities.config.ConfigProvider;
import com.calbetra.securities.rates.ExchangeRateDate;
import com.calbetra.securities.rates.ExchangeRateEntry;
import com.calbetra.securities.rates.ExchangeRateRequest;
import com.calbetra.securities.rates.ExchangeRateTable;
import com.calbetra.securities.rates.ExchangeRateValue;
import com.calbetra.securities.CalcResult;
import com.calbetra.securities.DBException;
import com.calbetra.securities.DatedLegendEntry;
import com.calbetra.securities.InstitutionInfo;
import com.calbetra.securities.InstitutionRecord;
import com.calbetra.securities.Instrument;
import com.calbetra.securities.LegendEntry;
import com.calbetra.securities.PaymentEntry;
import com.calbetra.securities.SearchResult;
import com.calbetra.securities.BasicSearchResult;
import com.calbetra.securities.SecurityDescription;
import com.calbetra.securities.SecurityDetails;
import com.calbetra.securities.SecuritySearch;
import com.calbetra.securities.ISecuritiesDB;
import com.calbetra.securities.names.NameTriple;
import com.calbetra.securities.onlinedb.ICTaxConnectionException;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The logic of the securities DB. 
 */
public class SecuritiesDB extends DatabaseBase implements ISecuritiesDB {

    /**
     * Fallback row cap used when the config key has no value; it limits instrument searches and
     * legend queries through getMaxRows.
     */
    private static final int MAX_ROWS_DEFAULT = 100;

    /**
     * Looked up through ConfigProvider for this instance's year on every getMaxRows call rather
     * than being cached in a field here.
     */
    private static final String MAX_ROWS_KEY = "securities.institutions.search.max.rows.offline";

    /**
     * Stored as the DENOMINATION attribute whenever that column is SQL NULL, so every rate built
     * in this class carries a denomination.
     */
    private static final Long DEFAULT_DENOMINATION = new Long(1);
    
    /**
     * The %1$s refers to the first format argument, which the constructor fills with the year as a
     * string, so the path is "/securities" followed directly by the year's digits with no
     * separator.
     */
    private static final String SECURITIES_PATH_FORMAT = "/securities" + "%1$s";

    /**
     * Name handed to DatabaseBase together with the year-specific path.
     */
    private static final String SECURITIES_NAME = "securities";
    
    /**
     * Set once in the constructor; it selects the database path and the config, and it is passed
     * to every SecuritiesQueries builder, so one instance only ever reads one year.
     */
    private int year;

    /**
     * Per-instance caches keyed by currency code; they stay null until the first call to the
     * matching getter.
     */
    private Map<String, ExchangeRateValue> yearEndRates, middleRates;
    
    /**
     * Starts true and is only read and written through isEnabled and setEnabled in this class.
     */
    private boolean enabled = true;

    public SecuritiesDB(int year) {
        super(String.format(SECURITIES_PATH_FORMAT, String.valueOf(year)), SECURITIES_NAME);
        this.year = year;
    }

    /**
     * The callers here all take intValue of the result. A configured -1 comes back as
     * Integer.MAX_VALUE because of readIntConfig.
     */
    protected BigInteger getMaxRows() {
        return BigInteger.valueOf(readIntConfig(MAX_ROWS_KEY, MAX_ROWS_DEFAULT));
    }
    
    /**
     * Any negative setting means no practical cap: a value of 250 stays 250, 0 stays 0, and -1
     * becomes Integer.MAX_VALUE.
     */
    private int readIntConfig(String key, int defaultValue) {
        int value = ConfigProvider.forYear(year).getInt(key, defaultValue);
        return value < 0 ? Integer.MAX_VALUE : value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Builds the year-end rate map in the order the query returns rows; the map is returned even
     * when nothing could be read.
     */
    private Map<String, ExchangeRateValue> loadYearEndRates() {
        final Map<String, ExchangeRateValue> yearEndRates = new LinkedHashMap<>();
        Statement statement = null;
        Connection connection = null;
        try {
            // When the base class yields no connection the query is skipped and the empty map is
            // returned.
            connection = getConnection();
            ResultSet dbRates;
            if (connection != null) {
                statement = connection.createStatement();
                // A plain Statement is enough because the query takes no bound parameters; the
                // year is written into the SQL text by SecuritiesQueries.
                dbRates = statement.executeQuery(SecuritiesQueries.currencyNotesYearEndQuery(year));
                while (dbRates.next()) {
                    // Rows are keyed by CURRENCY, so a second row for the same currency replaces
                    // the earlier value while the LinkedHashMap keeps the key at its first
                    // position.
                    String currency = dbRates.getString("CURRENCY");
                    ExchangeRateValue yearEndRate = new ExchangeRateEntry();
                    // YEAR is taken from the row here, whereas loadMiddleRates writes the
                    // instance's year instead.
                    yearEndRate.setAttribute("YEAR", dbRates.getInt("YEAR"));
                    yearEndRate.setAttribute("CURRENCY", currency);
                    // getInt returns 0 for SQL NULL, so getObject is checked first to tell a
                    // missing denomination from a real one.
                    if (dbRates.getObject("DENOMINATION") != null)
                        yearEndRate.setAttribute("DENOMINATION", dbRates.getInt("DENOMINATION"));
                    else
                        yearEndRate.setAttribute("DENOMINATION", DEFAULT_DENOMINATION);
                    // getDouble returns 0.0 when VALUE is SQL NULL, so a missing rate is stored as
                    // zero.
                    yearEndRate.setAttribute("VALUE", dbRates.getDouble("VALUE"));
                    yearEndRates.put(currency, yearEndRate);
                }
            }
        }
        catch (SQLException se) {
            // Rows read before the exception stay in the map that is returned, so a failure can
            // yield a partial result rather than an empty one.
            getLogger().error("Error executing query {}", SecuritiesQueries.currencyNotesYearEndQuery(year), se);
        }
        finally {
            // The statement is closed before the connection; in JDBC closing a Statement also
            // closes its open ResultSet.
            close(statement);
            close(connection);
        }
        return yearEndRates;
    }

    /**
     * Same flow as loadYearEndRates, but with the price query, a different currency column and the
     * instance's year.
     */
    private Map<String, ExchangeRateValue> loadMiddleRates() {
        final Map<String, ExchangeRateValue> middleRates = new LinkedHashMap<>();
        Statement statement = null;
        Connection connection = null;
        try {
            connection = getConnection();
            ResultSet dbRates;
            if (connection != null) {
                statement = connection.createStatement();
                dbRates = statement.executeQuery(SecuritiesQueries.currencyNotesWithPriceQuery(year));
                while (dbRates.next()) {
                    // The key comes from CURRENCY_SHORTCUT but is stored under the CURRENCY
                    // attribute, so entries from both rate maps expose the same attribute name.
                    String currency = dbRates.getString("CURRENCY_SHORTCUT");
                    ExchangeRateValue middleRate = new ExchangeRateEntry();
                    middleRate.setAttribute("YEAR", year);
                    middleRate.setAttribute("CURRENCY", currency);
                    if (dbRates.getObject("DENOMINATION") != null)
                        middleRate.setAttribute("DENOMINATION", dbRates.getInt("DENOMINATION"));
                    else
                        middleRate.setAttribute("DENOMINATION", DEFAULT_DENOMINATION);
                    // The rate value comes from YEAR_MIDDLE_PRICE; a SQL NULL there becomes 0.0.
                    middleRate.setAttribute("VALUE", dbRates.getDouble("YEAR_MIDDLE_PRICE"));
                    middleRates.put(currency, middleRate);
                }

            }
        }
        catch (SQLException se) {
            getLogger().error("Error executing query {}", SecuritiesQueries.currencyNotesWithPriceQuery(year), se);
        }
        finally {
            close(statement);
            close(connection);
        }
        return middleRates;
    }

    /**
     * Only a null field triggers a load, and the loader never returns null, so an empty map
     * produced by a missing connection or a SQL error is cached too and is not reloaded for the
     * life of this instance.
     */
    public Map<String, ExchangeRateValue> getYearEndRates() {
        if (yearEndRates == null)
            synchronized (this) {
                yearEndRates = loadYearEndRates();
            }
        return yearEndRates;
    }

    /**
     * Same lazy load as getYearEndRates, backed by loadMiddleRates.
     */
    public Map<String, ExchangeRateValue> getMiddleRates() {
        if (middleRates == null)
            synchronized (this) {
                middleRates = loadMiddleRates();
            }
        return middleRates;
    }

    /**
     * The caller owns the connection and must close it; with a null connection no query runs and
     * an empty list is returned. Codes appear in the order of the query's rows.
     */
    public List<String> getCountryCodes(Connection connection) {
        List<String> codes = new ArrayList<>();
        Statement statement = null;
        if (connection != null) {
            try {
                statement = connection.createStatement();
                ResultSet countries = statement.executeQuery(SecuritiesQueries.distinctCountryIsosQuery(year));
                while (countries.next()) {
                    codes.add(countries.getString("COUNTRY_ISO_SHORTCUT"));
                }
            }
            catch (SQLException se) {
                getLogger().error("Error executing query {}", SecuritiesQueries.distinctCountryIsosQuery(year), se);
            }
            finally {
                close(statement);
            }
        }
        return codes;
    }

    /**
     * Opens its own connection for a single getCountryCodes call and releases it in finally even
     * when the call throws.
     */
    public List<String> getCountryCodes() {
        Connection connection = null;
        try {
            connection = getConnection();
            return getCountryCodes(connection);
        }
        finally {
            close(connection);
        }
    }

    /**
     * Maps each currency shortcut to its COUNTRY column; if a shortcut appears twice, the later
     * row wins, and the HashMap keeps no order.
     */
    public Map<String, String> queryCurrencyCountries(Connection connection) {
        Map<String, String> currToCountry = new HashMap<>();
        Statement statement = null;
        if (connection != null) { 
            try {
                statement = connection.createStatement();
                ResultSet currencyCountries = statement.executeQuery(SecuritiesQueries
                        .currencyShortcutsAndCountriesQuery(year));
                while (currencyCountries.next()) {
                    currToCountry.put(currencyCountries.getString("CURRENCY_SHORTCUT"), currencyCountries.getString("COUNTRY"));
                }
            }
            catch (SQLException se) {
                getLogger().error("Error executing query {}", SecuritiesQueries.currencyShortcutsAndCountriesQuery(year),
                        se);
            }
            finally {
                close(statement);
            }
        }
        return currToCountry;
    }

    /**
     * Connection-managing wrapper around queryCurrencyCountries.
     */
    public Map<String, String> getCurrencyCountries() {
        Connection connection = null;
        try {
            connection = getConnection();
            return queryCurrencyCountries(connection);
        }
        finally {
            close(connection);
        }
    }

    /**
     * The language code is bound to the query's only placeholder; triples keep the query's row
     * order, with shortcut, ISO code and country taken from one row each.
     */
    public List<NameTriple> queryCurrencyIsos(Connection connection, String lang) {
        List<NameTriple> currIsos = new ArrayList<>();
        if (connection != null) {
            PreparedStatement statement = null;
            try {
                statement = connection.prepareStatement(SecuritiesQueries.currencyIsoJoinNoteQuery(year));
                statement.setString(1, lang);
                ResultSet dbCurIsos = statement.executeQuery();
                while (dbCurIsos.next()) {
                    String shortCut = dbCurIsos.getString("CURRENCY_ISO_SHORTCUT");
                    String iso = dbCurIsos.getString("CURRENCY_ISO");
                    String country = dbCurIsos.getString("COUNTRY");
                    currIsos.add(new NameTriple(shortCut, iso, country));
                }
            }
            catch (SQLException se) {
                getLogger().error("Error executing query {}", SecuritiesQueries.currencyIsoJoinNoteQuery(year), se);
            }
            finally {
                close(statement);
            }
        }
        return currIsos;
    }

    /**
     * Opens and closes a connection around queryCurrencyIsos.
     */
    public List<NameTriple> getCurrencyIsos(String lang) {
        Connection connection = null;
        try {
            connection = getConnection();
            return queryCurrencyIsos(connection, lang);
        }
        finally {
            close(connection);
        }
    }

    /**
     * Maps COUNTRY_ISO_SHORTCUT to COUNTRY_ISO for the given language; duplicate shortcuts keep
     * the last row's value.
     */
    public Map<String, String> queryCountryIsos(Connection connection, String lang) {
        Map<String, String> countryIsos = new HashMap<>();
        if (connection != null) {
            PreparedStatement statement = null;
            try {
                statement = connection.prepareStatement(SecuritiesQueries.countryIsosByLanguageQuery(year));
                statement.setString(1, lang);
                ResultSet dbCountryIsos = statement.executeQuery();
                while (dbCountryIsos.next()) {
                    countryIsos.put(dbCountryIsos.getString("COUNTRY_ISO_SHORTCUT"), dbCountryIsos.getString("COUNTRY_ISO"));
                }
            }
            catch (SQLException se) {
                getLogger()
                        .error("Error executing query {}", SecuritiesQueries.countryIsosByLanguageQuery(year), se);
            }
            finally {
                close(statement);
            }
        }
        return countryIsos;
    }

    /**
     * Opens and closes a connection around queryCountryIsos.
     */
    public Map<String, String> getCountryIsos(String lang) {
        Connection connection = null;
        try {
            connection = getConnection();
            return queryCountryIsos(connection, lang);
        }
        finally {
            close(connection);
        }
    }

    /**
     * Passing null metadata makes hasColumn return false, with a warning, for each optional date
     * column, so INDEFAULT_DATE, LIQUIDATION_DATE and INACTIVE_DATE are never set by this
     * overload.
     */
    protected SecurityDescription buildInstrument(Connection connection, ResultSet dbInstr, Instrument.Category instrumentType)
            throws SQLException {
        return buildInstrumentWithMetaData(connection, dbInstr, null, instrumentType);
    }
    
    /**
     * Copies one result row into a SecurityDescription, reading category-specific columns only
     * where they apply, and then attaches the instrument's institution with a second query on the
     * same connection.
     */
    protected SecurityDescription buildInstrumentWithMetaData(Connection connection, ResultSet dbInstr, ResultSetMetaData metaData,
            Instrument.Category instrumentType) throws SQLException {
        SecurityDescription instr = new SecurityDescription();
        instr.setCategory(instrumentType);
        // The type is set from the INSTRUMENT_TYPE code before the isBond and isDevt checks below
        // are made.
        instr.setType(Instrument.SecurityType.fromCode(dbInstr.getString("INSTRUMENT_TYPE")));
        if (Debug.isEnabled()) {
            // The debug line reads IUP only for bond and devt rows and prints "n/a" for the
            // others.
            getLogger().info(
                    "Offline search: \n\tValor-Nr: {}\n\tIUP: {}\n\tBond floor pricing: {}",
                    dbInstr.getString("VALORNUMBER"),
                    (instr.isBond() || instr.isDevt()) ? dbInstr.getInt("IUP") : "n/a", dbInstr.getInt("BOND_FLOOR_PRICING"));
        }
        instr.setAttribute("VALORNUMBER", dbInstr.getString("VALORNUMBER"));
        instr.setAttribute("ISIN", dbInstr.getString("ISIN"));
        instr.setAttribute("INSTRUMENT_IDENTIFIER", dbInstr.getString("INSTRUMENT_IDENTIFIER"));
        instr.setAttribute("INSTRUMENT_IDENTIFIER_APPENDIX", dbInstr.getString("INSTRUMENT_IDENTIFIER_APPENDIX"));
        // These date columns exist only in some queries, so the metadata is checked first; reading
        // a missing column by name would throw a SQLException and abort the whole row.
        if (hasColumn(metaData, "INDEFAULT_DATE")) {
            instr.setAttribute("INDEFAULT_DATE", dbInstr.getDate("INDEFAULT_DATE"));
        }
        if (hasColumn(metaData, "LIQUIDATION_DATE")) {
            instr.setAttribute("LIQUIDATION_DATE", dbInstr.getDate("LIQUIDATION_DATE"));
        }
        if (hasColumn(metaData, "INACTIVE_DATE")) {
            instr.setAttribute("INACTIVE_DATE", dbInstr.getDate("INACTIVE_DATE"));
        }
        instr.setAttribute("INSTITUTION_IDENTIFIER", dbInstr.getString("INSTITUTION_IDENTIFIER"));
        instr.setAttribute("INSTITUTION_IDENTIFIER_APPENDIX",
                dbInstr.getString("INSTITUTION_IDENTIFIER_APPENDIX"));
        instr.setAttribute("INSTITUTION_ID", dbInstr.getString("INSTITUTION_ID"));
        instr.setAttribute("CURRENCY", dbInstr.getString("CURRENCY"));
        instr.setAttribute("COUNTRY", dbInstr.getString("COUNTRY"));
        // GRATIS is read only for funds and shares; other categories never get this attribute.
        if (Instrument.Category.FUND.equals(instrumentType) || Instrument.Category.SHARE.equals(instrumentType)) {
            instr.setAttribute("GRATIS", dbInstr.getInt("GRATIS"));
        }
        instr.setAttribute("QUOTATION_TYPE", dbInstr.getString("QUOTATION_TYPE"));
        instr.setAttribute("YEAR_END_PRICE", dbInstr.getString("YEAR_END_PRICE"));
        instr.setAttribute("VALIDITY", dbInstr.getString("VALIDITY"));
        instr.setAttribute("UNDEFINED", dbInstr.getInt("UNDEFINED"));
        // NOMINAL_AMOUNT is set only when the column is non-null, so an absent amount stays
        // distinguishable from 0.0.
        if (dbInstr.getObject("NOMINAL_AMOUNT") != null) {
            instr.setAttribute("NOMINAL_AMOUNT", dbInstr.getDouble("NOMINAL_AMOUNT"));
        }
        if (instr.isBond() || instr.isDevt()) {
            instr.setAttribute("ISSUE_DATE", dbInstr.getDate("ISSUE_DATE"));
            instr.setAttribute("ISSUE_PRICE", dbInstr.getDouble("ISSUE_PRICE"));
            instr.setAttribute("REDEMPTION_DATE", dbInstr.getDate("REDEMPTION_DATE"));
            // Read with getObject so a SQL NULL redemption price stays null instead of turning
            // into 0.0.
            instr.setAttribute("REDEMPTION_PRICE", dbInstr.getObject("REDEMPTION_PRICE"));
            if (dbInstr.getObject("INTEREST_RATE") != null) {
                instr.setAttribute("INTEREST_RATE", dbInstr.getDouble("INTEREST_RATE"));
            }
            instr.setAttribute("INTEREST_TYPE", dbInstr.getString("INTEREST_TYPE"));
            instr.setAttribute("IUP", dbInstr.getInt("IUP"));
        }
        // Read for every category; getInt turns a SQL NULL into 0.
        instr.setAttribute("BOND_FLOOR_PRICING", dbInstr.getInt("BOND_FLOOR_PRICING"));
        // Runs a separate institution query for each row built; when no institution row is found,
        // neither the institution nor CITY is set.
        InstitutionInfo inst = queryInstitution(connection, dbInstr.getString("INSTITUTION_ID"));
        if (inst != null) {
            instr.setInstitution(inst);
            instr.setAttribute("CITY", inst.getAttribute("CITY"));
        }
        return instr;
    }

    /**
     * Returns false with a warning when the metadata or the name is null, and false after logging
     * when reading the metadata fails. The match is an exact, case-sensitive equals against
     * getColumnName.
     */
    private boolean hasColumn(ResultSetMetaData metaData, String columnName) {
        if (metaData == null || columnName == null) {
            getLogger().warn("QEURY METADATA NULL. Cant decide if the column {} exist.", columnName);
            return false; 
        }
        int columns;
        try {
            columns = metaData.getColumnCount();
            // JDBC column indexes start at 1, so the loop runs from 1 up to the column count
            // inclusive.
            for (int i = 1; i <= columns; i++) {
                if (columnName.equals(metaData.getColumnName(i)))
                    return true;
            }
        }
        catch (SQLException se) {
            getLogger().error("Can't locate column {}", columnName, se);
        }
        return false;
    }

    /**
     * Dispatches on the search mode; a null or unrecognized mode is logged and yields an empty
     * list rather than an exception.
     */
    protected List<Instrument> searchByType(SecuritySearch.SearchMode searchMode, Connection connection, SecuritySearch filter, Instrument.Category instrType, int maxRows) {
        if (searchMode == null) {
            getLogger().error("filter {} has no search type. Aborting search", filter);
            return new ArrayList<>();
        }
        switch (searchMode) {
            case BY_VALOR:
                return searchByValor(connection, filter, instrType, maxRows);
            case BY_ISIN:
                return searchByIsin(connection, filter, instrType, maxRows);
            case BY_NAME:
                return searchByName(connection, filter, instrType, maxRows);
            default:
                getLogger().error("filter has unrecognized search type {}. Aborting search", searchMode);
                return new ArrayList<>();
        }
    }

    /**
     * Resolves the category's table, builds the valor-number query from the filter's types and
     * enabled flag, and binds the search key as the only parameter.
     */
    protected List<Instrument> searchByValor(Connection connection, SecuritySearch filter, Instrument.Category instrType, int maxRows) {
        String table = getInstrumentTable(instrType);
        String sql = SecuritiesQueries.valorNumberSearchQuery(year, table, filter.getTypes(), instrType, filter.isEnabled());
        return queryInstruments(connection, table, sql, filter.getSearchKey(), instrType, maxRows);
    }

    /**
     * Same as searchByValor, but with the ISIN query.
     */
    protected List<Instrument> searchByIsin(Connection connection, SecuritySearch filter, Instrument.Category instrType, int maxRows) {
        String table = getInstrumentTable(instrType);
        String sql = SecuritiesQueries.isinSearchQuery(year, table, filter.getTypes(), instrType, filter.isEnabled());
        return queryInstruments(connection, table, sql, filter.getSearchKey(), instrType, maxRows);
    }

    /**
     * The connection must be non-null; searchInstruments checks it before any search. The metadata
     * is fetched once and reused for every row, so the optional date columns are detected once per
     * query.
     */
    private List<Instrument> queryInstruments(Connection connection, String table, String sql, String searchKey, Instrument.Category instrType, int maxRows) {
        PreparedStatement statement = null;
        List<Instrument> instruments = new ArrayList<>();
        try {
            statement = connection.prepareStatement(sql);
            int cindx = 1;
            statement.setString(cindx++, searchKey);
            // Caps the rows the driver returns to the remaining budget passed in by
            // searchInstruments.
            statement.setMaxRows(maxRows);
            ResultSet dbInstruments = statement.executeQuery();
            ResultSetMetaData metaData = dbInstruments.getMetaData();
            while (dbInstruments.next()) {
                instruments.add(buildInstrumentWithMetaData(connection, dbInstruments, metaData, instrType));
            }
        }
        catch (SQLException se) {
            getLogger().error("Error executing query {}", sql, se);
        }
        finally {
            close(statement);
        }
        return instruments;
    }

    /**
     * Builds the name query from the whole filter, then binds parameters in the same order the
     * query builder is expected to lay out its placeholders.
     */
    protected List<Instrument> searchByName(Connection connection, SecuritySearch filter, Instrument.Category instrType, int maxRows) {
        String table = getInstrumentTable(instrType);
        String sql = SecuritiesQueries.institutionSearchQuery(year, table, filter, instrType, filter.isEnabled());
        PreparedStatement statement = null;
        List<Instrument> instruments = new ArrayList<>();
        try {
            statement = connection.prepareStatement(sql);
            // The key is uppercased before binding; a null search key throws here and the
            // exception is not caught by the SQLException handler.
            String key = filter.getSearchKey().toUpperCase();
            int cindx = 1;
            statement.setString(cindx++, key);
            // Each optional parameter takes the next index only when it is present. For a bond
            // search with a currency and a minimum price only, the key goes to 1, the currency to
            // 2 and the minimum price to 3.
            if (filter.getCurrency() != null) {
                statement.setString(cindx++, filter.getCurrency());
            }
            // The price bounds apply only to bond and devt searches; for shares and funds they are
            // never bound, even when set on the filter.
            if (instrType == Instrument.Category.BOND || instrType == Instrument.Category.DEVT) {
                if (filter.getMinPrice() != null) {
                    statement.setDouble(cindx++, filter.getMinPrice().doubleValue());
                }
                if (filter.getMaxPrice() != null) {
                    statement.setInt(cindx++, filter.getMaxPrice().intValue());
                }
                if (filter.getPrice() != null) {
                    statement.setInt(cindx++, filter.getPrice().intValue());
                }
            }
            statement.setMaxRows(maxRows);
            ResultSet dbInstruments = statement.executeQuery();
            ResultSetMetaData metaData = dbInstruments.getMetaData();
            while (dbInstruments.next()) {
                instruments.add(buildInstrumentWithMetaData(connection, dbInstruments, metaData, instrType));
            }
        }
        catch (SQLException se) {
            getLogger().error("Error executing query {}", sql, se);
        }
        finally {
            close(statement);
        }
        return instruments;
    }

    /**
     * Searches each selected category in turn and shares a single row budget across them; a null
     * connection gives an empty result.
     */
    public SearchResult searchInstruments(Connection connection, SecuritySearch filter) {
        List<Instrument> instruments = new ArrayList<>();
        if (connection != null) {
            SecuritySearch.SearchMode searchMode = filter.getMode();
            int maxRows = getMaxRows().intValue();
            List<Instrument.SecurityType> types = filter.getTypes();
            Set<Instrument.Category> instrTypes = new LinkedHashSet<>();
            // The LinkedHashSet drops duplicate categories and keeps the first-seen order: types
            // mapping to BOND, SHARE and BOND again search BOND and then SHARE.
            if (!CollectionUtils.isEmpty(types)) {
                for (Instrument.SecurityType type : types) {
                    instrTypes.add(type.getCategory());
                }
            }
            else {
                // Without explicit types, four filter flags choose the categories, always added in
                // the fixed order SHARE, FUND, DEVT, BOND.
                if (filter.isOnlyActive()) {
                    instrTypes.add(Instrument.Category.SHARE);
                }
                if (filter.isWithDetails()) {
                    instrTypes.add(Instrument.Category.FUND);
                }
                if (filter.isCallable()) {
                    instrTypes.add(Instrument.Category.DEVT);
                }
                if (filter.isListed()) {
                    instrTypes.add(Instrument.Category.BOND);
                }
            }
            for (Instrument.Category instrType : instrTypes) {
                instruments.addAll(searchByType(searchMode, connection, filter, instrType, maxRows));
                // The budget left is the cap minus everything found so far: with a cap of 100 and
                // 60 shares found, the next category may return at most 40, and reaching 100 stops
                // the loop.
                maxRows = getMaxRows().intValue() - instruments.size();
                if (maxRows <= 0)
                    break;
            }
        }
        // The last flag is true when the number found equals the cap, as with exactly 100 of 100,
        // which signals that more matches may exist.
        return new BasicSearchResult(instruments, -1, getMaxRows().intValue(), instruments.size() == getMaxRows().intValue());
    }

    /**
     * Maps the four instrument categories to their table names; a null category returns null
     * without logging.
     */
    protected String getInstrumentTable(Instrument.Category instrumentType) {
        if (instrumentType != null) {
            switch (instrumentType) {
                case SHARE:
                    return "SECURITIES.SHARE";
                case BOND:
                    return "SECURITIES.BOND";
                case FUND:
                    return "SECURITIES.FUND";
                case DEVT:
                    return "SECURITIES.DEVT";
                // CURRNOTE falls through to COINBULL, so both log that they are not instrument
                // categories and return null.
                case CURRNOTE:
                case COINBULL:
                    getLogger().error("{}.{} is not an instrument typ", Instrument.Category.class.getName(),
                            instrumentType.name());
                    break;
                default:
                    getLogger().error("unrecognized {}: {}", Instrument.Category.class.getName(), instrumentType);
            }
        }
        return null;
    }

    @Override
    public SearchResult searchByCriteria(SecuritySearch filter) {
        Connection connection = null;
        try {
            connection = getConnection();
            return searchInstruments(connection, filter);
        }
        finally {
            close(connection);
        }
    }

    /**
     * Nullable numeric columns are set only when present, so a missing value can be told apart
     * from 0. Unlike queryLegends, this query has no row cap.
     */
    public List<PaymentEntry> queryPayments(Connection connection, String valor) {
        String sql = SecuritiesQueries.paymentByValorQuery(year);
        PreparedStatement statement = null;
        List<PaymentEntry> payments = new ArrayList<>();
        try {
            // No null check is made on the connection; lookupInstrument calls this only after an
            // instrument was found, which already required a non-null connection.
            statement = connection.prepareStatement(sql);
            int cindx = 1;
            statement.setString(cindx++, valor);
            ResultSet dbPayments = statement.executeQuery();
            while (dbPayments.next()) {
                SecurityDetails det = new SecurityDetails();
                if (dbPayments.getObject("VARIANT") != null) {
                    det.setAttribute("VARIANT", dbPayments.getInt("VARIANT"));
                }
                // Columns read with getInt or getDouble without a getObject check store 0 when the
                // value is SQL NULL.
                det.setAttribute("PAYMENT_ID", dbPayments.getInt("PAYMENT_ID"));
                det.setAttribute("PAYMENT_DATE", dbPayments.getDate("PAYMENT_DATE"));
                det.setAttribute("CURRENCY", dbPayments.getString("CURRENCY"));
                if (dbPayments.getObject("VALUE_CURRENCY") != null) {
                    det.setAttribute("VALUE_CURRENCY", dbPayments.getDouble("VALUE_CURRENCY"));
                }
                if (dbPayments.getObject("VALUE_CHF") != null) {
                    det.setAttribute("VALUE_CHF", dbPayments.getDouble("VALUE_CHF"));
                }
                det.setAttribute("WITH_HOLDING_TAX", dbPayments.getInt("WITH_HOLDING_TAX"));
                det.setAttribute("UNDEFINED", dbPayments.getInt("UNDEFINED"));
                det.setAttribute("SIGN", dbPayments.getString("SIGN"));
                det.setAttribute("PAYMENT_TYPE", dbPayments.getInt("PAYMENT_TYPE"));
                det.setAttribute("VALORNUMBER", dbPayments.getString("VALORNUMBER"));
                det.setAttribute("EX_DATE", dbPayments.getDate("EX_DATE"));
                det.setAttribute("COUPON", dbPayments.getString("COUPON"));
                det.setAttribute("GRATIS", dbPayments.getInt("GRATIS"));
                det.setAttribute("CAPITAL_GAIN", dbPayments.getInt("CAPITAL_GAIN"));
                if (dbPayments.getObject("PORTEFEUILLE") != null) {
                    det.setAttribute("PORTEFEUILLE", dbPayments.getInt("PORTEFEUILLE"));
                }
                payments.add(det);
            }
        }
        catch (SQLException se) {
            getLogger().error("Error executing query {}", sql, se);
        }
        finally {
            close(statement);
        }
        return payments;
    }

    /**
     * Unlike queryPayments, the number of legend rows is limited by getMaxRows.
     */
    public List<LegendEntry> queryLegends(Connection connection, String valor) {
        String sql = SecuritiesQueries.legendByValorQuery(year);
        PreparedStatement statement = null;
        List<LegendEntry> legends = new ArrayList<>();
        try {
            statement = connection.prepareStatement(sql);
            int cindx = 1;
            statement.setString(cindx++, valor);
            statement.setMaxRows(getMaxRows().intValue());
            ResultSet dbLegends = statement.executeQuery();
            while (dbLegends.next()) {
                DatedLegendEntry legend = new DatedLegendEntry();
                legend.setAttribute("EFFECTIVE_DATE", dbLegends.getDate("EFFECTIVE_DATE"));
                legend.setAttribute("EFFECTIVE_DATE_TO", dbLegends.getDate("EFFECTIVE_DATE_TO"));
                legend.setAttribute("TEXT", dbLegends.getString("TEXT"));
                if (dbLegends.getObject("PAYMENT_ID") != null) {
                    // PAYMENT_ID is set only when present and is stored as a Double here.
                    legend.setAttribute("PAYMENT_ID", dbLegends.getDouble("PAYMENT_ID"));
                }
                legends.add(legend);
            }
        }
        catch (SQLException se) {
            getLogger().error("Error executing query {}", sql, se);
        }
        finally {
            close(statement);
        }
        return legends;
    }

    @Override
    public List<LegendEntry> getLegends(String valor) {
        Connection connection = null;
        try {
            connection = getConnection();
            return queryLegends(connection, valor);
        }
        finally {
            close(connection);
        }
    }

    /**
     * Uses only the first matching row; returns null when there is no row or the query fails.
     */
    protected SecurityDescription queryInstrument(Connection connection, String table, String valorNumber,
            Instrument.Category instrumentType) {
        String sql = SecuritiesQueries.valorNumberQuery(year, table);
        PreparedStatement statement = null;
        SecurityDescription instr = null;
        try {
            statement = connection.prepareStatement(sql);
            int cindx = 1;
            statement.setString(cindx++, valorNumber);
            ResultSet dbInstr = statement.executeQuery();
            ResultSetMetaData metaData = dbInstr.getMetaData();
            if (dbInstr.next()) {
                instr = buildInstrumentWithMetaData(connection, dbInstr, metaData, instrumentType);
            }
        }
        catch (SQLException se) {
            getLogger().error("Error in instrument query {}", sql, se);
        }
        finally {
            close(statement);
        }
        return instr;
    }

    /**
     * Returns the first institution row for the id, or null when none matches or the query fails.
     */
    private InstitutionRecord queryInstitution(Connection connection, String id) {
        String sql = SecuritiesQueries.institutionByIdQuery(year);
        PreparedStatement statement = null;
        InstitutionRecord inst = null;
        try {
            statement = connection.prepareStatement(sql);
            int cindx = 1;
            statement.setString(cindx++, id);
            ResultSet dbInst = statement.executeQuery();
            if (dbInst.next()) {
                inst = new InstitutionRecord();
                inst.setAttribute("INSTITUTION_ID", dbInst.getString("INSTITUTION_ID"));
                inst.setAttribute("INSTITUTION_IDENTIFIER", dbInst.getString("INSTITUTION_IDENTIFIER"));
                inst.setAttribute("INSTITUTION_IDENTIFIER_APPENDIX", dbInst.getString("INSTITUTION_IDENTIFIER_APPENDIX"));
                inst.setAttribute("CITY", dbInst.getString("CITY"));
                inst.setAttribute("COUNTRY", dbInst.getString("COUNTRY"));
            }
        }
        catch (SQLException se) {
            getLogger().error("Error instrument query {}", sql, se);
        }
        finally {
            close(statement);
        }
        return inst;
    }

    /**
     * Result keys are the caller's original strings, not the normalized numbers, so "00123" stays
     * the key even though the lookup ran with "123". Null input returns null rather than an empty
     * map.
     */
    protected Map<String, Instrument> lookupInstruments(Connection connection, Set<String> valorNumbers) {
        Map<String, Instrument> securities = null;
        if (valorNumbers != null && connection != null) {
            // Hashtable rejects null values, which is why only found instruments are put.
            securities = new Hashtable<>();
            for (String valor : valorNumbers) {
                try {
                    Instrument instr = lookupInstrument(connection, valor);
                    if (instr != null) {
                        securities.put(valor, instr);
                    }
                }
                catch (Exception ee) {
                    getLogger().error("Error in instrument lookup for {}", valor, ee);
                }
            }
         } else {
            getLogger().error("Invalid call - getInstrument  with {}", String.valueOf(valorNumbers));
        }
        return securities;
    }

    public Instrument lookupInstrument(Connection connection, String valorNumber) {
        SecurityDescription instr = null;
        try {
            // Normalizes the number by parsing it as a Long, so "000123" becomes "123"; a null or
            // non-numeric value is logged and null is returned.
            valorNumber = String.valueOf(new Long(valorNumber));
        }
        catch (Exception ee) {
            getLogger().error("Error getInstrument for {}", valorNumber, ee);
            return null;
        }
        
        if (connection != null) {
            // Tables are tried in the fixed order SHARE, BOND, FUND, DEVT, and the first one that
            // returns a row wins.
            instr = queryInstrument(connection, "SECURITIES.SHARE", valorNumber, Instrument.Category.SHARE);
            if (instr == null) {
                instr = queryInstrument(connection, "SECURITIES.BOND", valorNumber, Instrument.Category.BOND);
            }
            if (instr == null) {
                instr = queryInstrument(connection, "SECURITIES.FUND", valorNumber, Instrument.Category.FUND);
            }
            if (instr == null) {
                instr = queryInstrument(connection, "SECURITIES.DEVT", valorNumber, Instrument.Category.DEVT);
            }
        }
        if (instr != null) {
            // Payments are attached using the normalized number, after the category lookup.
            instr.setDetails(queryPayments(connection, valorNumber));
        }
        return instr;
    }

    @Override
    public Instrument getSecurity(String key) {
        Connection connection = null;
        try {
            connection = getConnection();
            return lookupInstrument(connection, key);
        }
        finally {
            close(connection);
        }
    }

    @Override
    public Map<String, Instrument> getSecurities(Set<String> valorNumbers) throws DBException, ICTaxConnectionException {
        Connection connection = null;
        try {
            connection = getConnection();
            return lookupInstruments(connection, valorNumbers);
        }
        finally {
            close(connection);
        }
    }

    @Override
    public ExchangeRateValue getFundInfo(String currency) throws DBException, ICTaxConnectionException {
        return getYearEndRates().get(currency);
    }

    @Override
    public ExchangeRateValue getSecurityInfo(String currency) throws DBException,
            ICTaxConnectionException {
        return getMiddleRates().get(currency);
    }

    public List<ExchangeRateValue> queryRates(Connection connection, String currency, int maxRounds, Collection<ExchangeRateDate> dates) {
        PreparedStatement statement = null;
        List<ExchangeRateValue> rates = new ArrayList<>();
        // Only the list is copied, so the caller's collection keeps its size, but advance below is
        // called on the caller's own ExchangeRateDate objects.
        List<ExchangeRateDate> remainedDates = new ArrayList<>(dates);
        // Each round queries all dates still unresolved in one statement. In the first round with
        // 3 dates, if 2 get a rate, the second round binds only the 1 that is left. When
        // maxRounds is zero or less, or dates is empty, no query runs and the list is empty.
        for (int round = 0; round < maxRounds && remainedDates.size() > 0; round++) {
            String sql = null;
            try {
                // The query is built for the current number of dates, giving one currency
                // placeholder plus one per unresolved date.
                sql = SecuritiesQueries.exchangeRatesByCurrencyAndDatesQuery(year, remainedDates.size());
                statement = connection.prepareStatement(sql);
                int cindx = 1;
                statement.setString(cindx++, currency);
                for (ExchangeRateDate date : remainedDates) {
                    statement.setDate(cindx++, date.getDate());
                }
                ResultSet dbRates = statement.executeQuery();
                while (dbRates.next()) {
                    ExchangeRateEntry rate = new ExchangeRateEntry();
                    java.sql.Date dbdate = dbRates.getDate("DATE");
                    rate.setAttribute("DATE", dbdate);
                    rate.setAttribute("CURRENCY", dbRates.getString("CURRENCY"));
                    if (dbRates.getObject("DENOMINATION") != null)
                        rate.setAttribute("DENOMINATION", dbRates.getInt("DENOMINATION"));
                    else
                        rate.setAttribute("DENOMINATION", DEFAULT_DENOMINATION);
                    double value = dbRates.getDouble("VALUE");
                    rate.setAttribute("VALUE", value);
                    // A NaN value does not resolve its date, but the row is still added to the
                    // result.
                    if (!Double.isNaN(value)) {
                        for (ListIterator<ExchangeRateDate> it = remainedDates.listIterator(); it.hasNext();) {
                            ExchangeRateDate date = it.next();
                            // The match uses equals on the dates, so every list entry with that
                            // date is removed.
                            if (date.getDate().equals(dbdate))
                                it.remove();
                        }
                    }
                    rates.add(rate);
                }
                // Stops after the last allowed round or once all dates are resolved, so dates are
                // never advanced without a following query.
                if (round + 1 == maxRounds || remainedDates.size() == 0) {
                    break;
                }
                // Unresolved dates are advanced before the next round queries them again.
                for (ExchangeRateDate date : remainedDates) {
                    date.advance();
                }
            }
            catch (SQLException se) {
                // After a SQLException the dates are not advanced, so the next round, if any,
                // queries the same dates again.
                getLogger().error("Error in instrument query {}", sql, se);
            }
            finally {
                close(statement);
            }
        }
        return rates;
    }

    /**
     * Looks up a single date and uses only the first row; returns null when there is no row or the
     * query fails.
     */
    public ExchangeRateValue queryRate(Connection connection, String currency, java.util.Date date) {
        String sql = SecuritiesQueries.exchangeRatesByCurrencyAndDatesQuery(year, 1);
        PreparedStatement statement = null;
        ExchangeRateEntry rate = null;
        try {
            statement = connection.prepareStatement(sql);
            int cindx = 1;
            statement.setString(cindx++, currency);
            // Converted through the epoch milliseconds because JDBC binds a java.sql.Date.
            statement.setDate(cindx++, new java.sql.Date(date.getTime()));
            ResultSet dbRates = statement.executeQuery();
            if (dbRates.next()) {
                rate = new ExchangeRateEntry();
                java.sql.Date dbdate = dbRates.getDate("DATE");
                rate.setAttribute("DATE", dbdate);
                rate.setAttribute("CURRENCY", dbRates.getString("CURRENCY"));
                if (dbRates.getObject("DENOMINATION") != null)
                    rate.setAttribute("DENOMINATION", dbRates.getInt("DENOMINATION"));
                else
                    rate.setAttribute("DENOMINATION", DEFAULT_DENOMINATION);
                rate.setAttribute("VALUE", dbRates.getDouble("VALUE"));
            }
        }
        catch (SQLException se) {
            getLogger().error("Error in instrument query {}", sql, se);
        }
        finally {
            close(statement);
        }
        return rate;
    }

    /**
     * Returns null when no connection is available, not an empty table.
     */
    public ExchangeRateTable queryExchangeRates(ExchangeRateRequest request, int maxRounds) {
        Connection connection = null;
        ExchangeRateTable table = null;
        try {
            connection = getConnection();
            if (connection != null) {
                table = new ExchangeRateTable();
                try {
                    // Fund info takes precedence when both are requested; an exception here is
                    // logged and the dated rates are still queried.
                    if (request.isFundRequested()) {
                        table.setFundInfo(getFundInfo(request.getKey()));
                    }
                    else if (request.isSecurityRequested()) {
                        table.setSecurityInfo(getSecurityInfo(request.getKey()));
                    }
                }
                catch (Exception e) {
                    getLogger().error("Error in queryExchangeRates",e);
                }
                // With null dates the table holds only whatever fund or security info was set.
                Set<ExchangeRateDate> dates = request.getDates();
                if (dates != null) {
                    List<ExchangeRateValue> rates = queryRates(connection, request.getKey(), maxRounds, dates);
                    for (ExchangeRateValue rate : rates) {
                        // Each rate is added under its own currency value.
                        table.put(rate.getCurrency(), rate);
                    }
                }
            }
        }
        finally {
            close(connection);
        }
        return table;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public int getCount() {
        return year;
    }

    @Override
    public ExchangeRateValue getQuote(String currency, java.util.Date date, int validDaysBefore) {
        Connection connection = null;
        try {
            connection = getConnection();
            return queryRate(connection, currency, date);
        }
        finally {
            close(connection);
        }
    }

    @Override
    public CalcResult lookupByFields(Object valorNumber, Object currency, boolean unitsAsPieces, Object quantity,
            Object acquisitionDate, Object purchaseRate, Object dispositionDate, Object dispositionRate, Locale locale)
            throws DBException, ICTaxConnectionException {
        return null;
    }

}
