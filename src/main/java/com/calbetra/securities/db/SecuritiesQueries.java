/*
 * Builds SQL query strings for the securities tables and hands them back for the caller to prepare
 * and bind. Each method appends its parts to a StringBuffer and sends every table name through
 * resolveTableName. Most values are left as "?" placeholders, so the caller must bind them in the
 * order they appear. The instrument searches share one shape: a base WHERE condition, an optional
 * exclusion of country 'CH', an optional instrument-type filter made by instrumentTypeFilter, and
 * then ORDER BY INSTITUTION_IDENTIFIER.
 */
package com.calbetra.securities.db;

import com.calbetra.securities.Instrument;
import com.calbetra.securities.SecuritySearch;

import java.util.List;

public class SecuritiesQueries {

  /**
   * Returns tableName exactly as given, and dbType has no effect on the result, so every query in
   * this class uses the literal schema-qualified names.
   */
  public static String resolveTableName(String tableName, int dbType) {
    return tableName;
  }

  /**
   * Takes no parameters and returns every year-end exchange-rate row, sorted by currency.
   */
  public static String currencyNotesYearEndQuery(int dbType) {

    StringBuffer query = new StringBuffer();
    query.append("SELECT ");
    query.append(" * ");
    query.append(" FROM ");
    query.append(resolveTableName("SECURITIES.EXCHANGE_RATE_YEAR_END", dbType));
    query.append(" ORDER BY ");
    query.append("CURRENCY");
    return query.toString();
  }

  /**
   * Returns only currency notes that have a YEAR_MIDDLE_PRICE, so notes without a price never
   * appear in the result.
   */
  public static String currencyNotesWithPriceQuery(int dbType) {

    StringBuffer query = new StringBuffer();
    query.append("SELECT ");
    query.append(" * ");
    query.append(" FROM ");
    query.append(resolveTableName("SECURITIES.CURRENCY_NOTE", dbType));
    query.append(" WHERE ");
    query.append("YEAR_MIDDLE_PRICE");
    query.append(" IS NOT NULL ");
    query.append(" ORDER BY ");
    query.append("CURRENCY_SHORTCUT");
    return query.toString();
  }

  /**
   * DISTINCT gives one row per country shortcut, even where the table holds several rows for it,
   * such as one per language.
   */
  public static String distinctCountryIsosQuery(int dbType) {
    StringBuffer query = new StringBuffer();

    query.append("SELECT DISTINCT ");
    query.append("COUNTRY_ISO_SHORTCUT");
    query.append(" FROM ");
    query.append(resolveTableName("SECURITIES.COUNTRY_ISO", dbType));
    query.append(" ORDER BY ");
    query.append("COUNTRY_ISO_SHORTCUT");
    return query.toString();
  }

  /**
   * Has one placeholder, the currency.
   */
  public static String yearEndExchangeRateByCurrencyQuery(int dbType) {
    StringBuffer query = new StringBuffer();
    query.append("SELECT * FROM ");
    query.append(resolveTableName("SECURITIES.EXCHANGE_RATE_YEAR_END", dbType));
    query.append(" WHERE ");
    query.append("CURRENCY");
    query.append(" = ?");

    return query.toString();
  }

  /**
   * Has one placeholder, the currency shortcut.
   */
  public static String currencyNoteByShortcutQuery(int dbType) {
    StringBuffer query = new StringBuffer();
    query.append("SELECT * FROM ");
    query.append(resolveTableName("SECURITIES.CURRENCY_NOTE", dbType));
    query.append(" WHERE ");
    query.append("CURRENCY_SHORTCUT");
    query.append(" = ?");

    return query.toString();
  }

  /**
   * Binds the currency first and then exactly datesCount dates. For example, datesCount 3 yields
   * "CURRENCY = ? AND DATE IN (?, ?, ?)", which needs four bound values in all.
   */
  public static String exchangeRatesByCurrencyAndDatesQuery(int dbType, int datesCount) {
    StringBuffer query = new StringBuffer();

    query.append("SELECT * FROM ");
    query.append(resolveTableName("SECURITIES.EXCHANGE_RATE", dbType));
    query.append(" WHERE ");
    query.append("CURRENCY");
    query.append(" = ? AND ");
    query.append("DATE");

    // A datesCount of 1, 0 or a negative number all give a single "= ?", so one date must still be
    // bound in each of those cases.
    if (datesCount < 2) {
      query.append(" = ?");
    } else {
      query.append(" IN (?");
      for (int i = 1; i < datesCount; i++) {
        query.append(", ?");
      }
      query.append(")");
    }

    return query.toString();
  }

  /**
   * Has no WHERE clause and no ORDER BY, so it returns every currency note in no guaranteed order.
   */
  public static String currencyShortcutsAndCountriesQuery(int dbType) {
    StringBuffer query = new StringBuffer();

    query.append("SELECT ");
    query.append("CURRENCY_SHORTCUT");
    query.append(", ");
    query.append("COUNTRY");
    query.append(" FROM ");
    query.append(resolveTableName("SECURITIES.CURRENCY_NOTE", dbType));

    return query.toString();
  }

  /**
   * Rows without an ISO shortcut are dropped. The single placeholder is the language, compared
   * against LANGUAGE after the LEFT JOIN.
   */
  public static String currencyIsoJoinNoteQuery(int dbType) {

    StringBuffer query = new StringBuffer();

    query.append("SELECT ");
    query.append("CURRENCY_ISO_SHORTCUT");
    query.append(", ");
    query.append("CURRENCY_ISO");
    query.append(", ");
    query.append("COUNTRY");
    query.append(" FROM ");

    query.append(resolveTableName("SECURITIES.CURRENCY_ISO", dbType));

    query.append(" LEFT JOIN ");
    query.append(resolveTableName("SECURITIES.CURRENCY_NOTE", dbType));
    query.append(" ON ");
    query.append("CURRENCY_ISO_SHORTCUT");
    query.append(" = ");
    query.append("CURRENCY_SHORTCUT");

    query.append(" WHERE NOT(");
    query.append("CURRENCY_ISO_SHORTCUT");
    query.append(" IS NULL) AND ");
    query.append("LANGUAGE");
    query.append(" = ?");
    return query.toString();
  }

  /**
   * Has one placeholder, the language, and rows whose ISO shortcut is null are dropped.
   */
  public static String countryIsosByLanguageQuery(int dbType) {

    StringBuffer query = new StringBuffer();

    query.append("SELECT ");
    query.append("COUNTRY_ISO_SHORTCUT");
    query.append(", ");
    query.append("COUNTRY_ISO");
    query.append(" FROM ");
    query.append(resolveTableName("SECURITIES.COUNTRY_ISO", dbType));
    query.append(" WHERE NOT(");

    query.append("COUNTRY_ISO_SHORTCUT");
    query.append(" IS NULL) AND ");
    query.append("LANGUAGE");
    query.append(" = ?");
    return query.toString();
  }

  /**
   * Has one bound value, the valor number. The country exclusion and the type filter are literal
   * SQL, so they add no placeholders.
   */
  public static String valorNumberSearchQuery(int dbType, String tableName, List<Instrument.SecurityType> securityTypes, Instrument.Category instrumentType, boolean hideSwissInstruments) {
    return buildFilteredQuery("VALORNUMBER", dbType, tableName, hideSwissInstruments, instrumentTypeFilter(securityTypes, instrumentType));
  }

  /**
   * Has one bound value, the ISIN. Otherwise it is built the same way as the valor number search.
   */
  public static String isinSearchQuery(int dbType, String tableName, List<Instrument.SecurityType> securityTypes, Instrument.Category instrumentType, boolean hideSwissInstruments) {
    return buildFilteredQuery("ISIN", dbType, tableName, hideSwissInstruments, instrumentTypeFilter(securityTypes, instrumentType));
  }

  /**
   * Builds an OR list of INSTRUMENT_TYPE codes with a leading " AND ", so it can only follow an
   * existing WHERE condition. When instrumentType is set, only types of that category are kept.
   * For example, types X (category BOND) and Y (category SHARE) with category BOND give " AND
   * (INSTRUMENT_TYPE = 'X-code')". A null category keeps every type.
   */
  public static String instrumentTypeFilter(List<Instrument.SecurityType> securityTypes, Instrument.Category instrumentType) {
    if (securityTypes == null) {
      // null: no types in our list. Do not filter!
      return null;
    }

    StringBuffer query = new StringBuffer(" AND (");
    // Records whether any term has been written yet. It decides whether " OR " is needed as a
    // separator and whether any filter is returned at all.
    boolean dirty = false;
    for (Instrument.SecurityType type : securityTypes) {
      // skip types belonging to another instrument type
      if (instrumentType != null && type.getCategory() != instrumentType) {
        continue;
      }
      //add separator
      if (dirty) {
        query.append(" OR ");
      }

      query.append("INSTRUMENT_TYPE").append(" = '").append(type.getCode()).append("'");
      dirty = true;
    }
    // An empty list, or a list whose types all belong to another category, returns null rather
    // than " AND ()". Callers append nothing when they get null.
    if (dirty) {
      query.append(")");
    } else {
      return null;
    }
    return query.toString();
  }

  /**
   * Has exactly one placeholder, for columnName. The steps run in a fixed order: the base
   * condition, then the 'CH' exclusion, then the filter, then ORDER BY.
   */
  private static String buildFilteredQuery(String columnName, int dbType, String tableName, boolean hideSwissInstruments, String filter) {
    StringBuffer query = new StringBuffer();

    query.append("SELECT * FROM ");
    query.append(resolveTableName(tableName, dbType));
    query.append(" WHERE ");
    query.append(columnName);
    query.append(" = ?");

    if (hideSwissInstruments) {
      query.append(" AND ");
      query.append("COUNTRY");
      query.append(" != 'CH'");
    }

    if (filter != null) {
      query.append(filter);
    }

    query.append(" ORDER BY ");
    query.append("INSTITUTION_IDENTIFIER");

    return query.toString();

  }

  /**
   * The bind order follows the appends: first the LIKE pattern matched against the upper-cased
   * identifier, then the currency if one is set, then the optional BOND/DEVT values. A value is
   * bound only for each search field that is non-null.
   */
  public static String institutionSearchQuery(int dbType, String tableName, SecuritySearch search, Instrument.Category instrumentType, boolean hideSwissInstruments) {

    StringBuffer query = new StringBuffer();

    query.append("SELECT * FROM ");
    query.append(resolveTableName(tableName, dbType));
    query.append(" WHERE (UPPER(");
    query.append("INSTITUTION_IDENTIFIER");
    query.append(") LIKE ?)");

    if (hideSwissInstruments) {
      query.append(" AND COUNTRY != 'CH'");
    }
    if (search.getCurrency() != null) {
      query.append(" AND CURRENCY = ?");
    }

    // Only for BOND and DEVT do the min-price, max-price and price fields become conditions, on
    // INTEREST_RATE, the issue year and the redemption year in that order. For every other
    // category these fields are ignored and need no binding.
    if (instrumentType == Instrument.Category.BOND
        || instrumentType == Instrument.Category.DEVT) {
      if (search.getMinPrice() != null) {
        query.append(" AND INTEREST_RATE = ?");
      }
      if (search.getMaxPrice() != null) {
        query.append(" AND YEAR(ISSUE_DATE) = ?");
      }
      if (search.getPrice() != null) {
        query.append(" AND YEAR(REDEMPTION_DATE) = ?");
      }
    }

    // The type filter is appended after all placeholders and holds only literals, so it does not
    // change the bind order.
    String filter = instrumentTypeFilter(search.getTypes(), instrumentType);
    if (filter != null) {
      query.append(filter);
    }

    query.append(" ORDER BY ");
    query.append("INSTITUTION_IDENTIFIER");

    return query.toString();
  }

  /**
   * Has one placeholder, the valor number. The table name is supplied by the caller.
   */
  public static String valorNumberQuery(int dbType, String tableName) {
    StringBuffer query = new StringBuffer();

    query.append("SELECT * FROM ");
    query.append(resolveTableName(tableName, dbType));
    query.append(" WHERE ");
    query.append("VALORNUMBER");
    query.append(" = ?");

    return query.toString();
  }

  /**
   * Has one placeholder, the valor number, and may return several payment rows.
   */
  public static String paymentByValorQuery(int dbType) {

    StringBuffer query = new StringBuffer();
    query.append("SELECT * FROM ");
    query.append(resolveTableName("SECURITIES.PAYMENT", dbType));
    query.append(" WHERE ");
    query.append("VALORNUMBER");
    query.append(" = ?");
    return query.toString();
  }

  /**
   * Has one placeholder, the institution id.
   */
  public static String institutionByIdQuery(int dbType) {

    StringBuffer query = new StringBuffer();
    query.append("SELECT * FROM ");
    query.append(resolveTableName("SECURITIES.INSTITUTION", dbType));
    query.append(" WHERE ");
    query.append("INSTITUTION_ID");
    query.append(" = ?");
    return query.toString();
  }

  /**
   * Has one placeholder, the valor number.
   */
  public static String legendByValorQuery(int dbType) {

    StringBuffer query = new StringBuffer();
    query.append("SELECT * FROM ");
    query.append(resolveTableName("SECURITIES.LEGEND", dbType));
    query.append(" WHERE ");
    query.append("VALORNUMBER");
    query.append(" = ?");
    return query.toString();
  }
}
