/*
 * Implements the securities database interface by querying a remote SOAP service for one tax year:
 * instruments by valor number, criteria searches, exchange rates and a bond-floor calculation.
 * Each remote call starts with createPort. createPort attaches a credentials handler and, when
 * enabled, a SOAP log handler. The caller then fills a generated request object from the year's
 * configuration and the method arguments. Responses are mapped into attribute-based records by the
 * toInstrument, toPayments, addLegend, rate and toCalcResult helpers, and the nested Converter
 * does the type conversions. The year given to the constructor selects both the service port and
 * the configuration values used for every request.
 */
package com.calbetra.securities.onlinedb;

import ch.admin.estv.xmlns.ews._2_0_0.ews_service.CalcSecurityRequest;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.CalcSecurityResponse;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.Ews;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.ModifiedDifferential;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.ModifiedDifferentialDisposition;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.ModifiedDifferentialPurchase;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.OriginalDiscount;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.Remark;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.SearchExchangeRateRequest;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.SearchExchangeRateResponse;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.SearchExchangeRateYearEndRequest;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.SearchExchangeRateYearEndResponse;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.SearchSecurityRequest;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.SearchSecurityResponse;
import ch.admin.estv.xmlns.ews._2_0_0.ews_service.SecurityEntryCalculated;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Bond;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.CantonBFS;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Derivative;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.ExchangeRate;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.ExchangeRateYearEnd;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Fund;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Institution;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.LangText;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.LangTextMixed;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Legend;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Payment;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.PaymentBond;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.PaymentDerivative;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.PaymentFund;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.PaymentShare;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.QuotationType;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Security;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.SecurityGroupESTV;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.SecurityTypeESTV;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Share;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Yearend;

import com.calbetra.util.CollectionUtils;
import com.calbetra.common.DateUtils;
import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.logging.LoggerProvider;
import com.calbetra.securities.CalcResult;
import com.calbetra.securities.CalcResultBuilder;
import com.calbetra.securities.DBException;
import com.calbetra.securities.DatedLegendEntry;
import com.calbetra.securities.Instrument;
import com.calbetra.securities.Instrument.Category;
import com.calbetra.securities.Instrument.SecurityType;
import com.calbetra.securities.ISecuritiesDB;
import com.calbetra.securities.InstitutionInfo;
import com.calbetra.securities.InstitutionRecord;
import com.calbetra.securities.LegendEntry;
import com.calbetra.securities.PaymentEntry;
import com.calbetra.securities.SearchCriteria;
import com.calbetra.securities.SearchResult;
import com.calbetra.securities.BasicSearchResult;
import com.calbetra.securities.SecurityDescription;
import com.calbetra.securities.SecurityDetails;
import com.calbetra.securities.SecuritySearch;
import com.calbetra.securities.SecuritySearch.SearchMode;
import com.calbetra.securities.config.ConfigProvider;
import com.calbetra.securities.rates.ExchangeRateEntry;
import com.calbetra.securities.rates.ExchangeRateValue;
import com.calbetra.securities.rates.RateDate;
import com.calbetra.util.ValueUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote operations get a port from createPort on each call instead of keeping one in a field, so
 * the handler chain is attached again every time; all settings are read per year through
 * ConfigProvider.
 */
public class SecuritiesOnlineEWS implements ISecuritiesDB, LoggerProvider {

    private static final Logger logger = LoggerFactory.getLogger(SecuritiesOnlineEWS.class);

    /**
     * Configuration keys read through ConfigProvider.forYear(year): the canton put on search
     * requests, the result-row limit and the domain sent with requests.
     */
    private static final String CANTON_SEARCH_KEY = "securities.canton.search.online";
    private static final String INSTITUTION_ROWS_KEY = "securities.institutions.search.max.rows.online";
    private static final String DOMAIN_KEY = "securities.search.online.domain";
    /**
     * First result position requested from the search, sent unchanged on every search request.
     */
    private static final BigInteger startWith = BigInteger.valueOf(1);
    /**
     * Fixed value returned by getMaxCount and sent as maxCount on search requests; a subclass can
     * change what is sent only by overriding getMaxCount.
     */
    private static final BigInteger maxCount = BigInteger.valueOf(1000);
    /**
     * Fallback row limit used when the configuration has no value for INSTITUTION_ROWS_KEY.
     */
    private static final BigInteger defaultInstitutionRows = BigInteger.valueOf(100);
    /**
     * Year as an XML calendar, built once in the constructor and put on each search request; it
     * stays null if the datatype factory cannot be created.
     */
    private XMLGregorianCalendar calendarYear;
    private int year;
    /**
     * Largest number of valor numbers sent in one search request by getSecurities; it is static
     * and not final, so all instances share it.
     */
    private static int pageSize = 50;
    /**
     * Read by createPort to decide whether a SoapLogHandler joins the handler chain.
     */
    private boolean soapLogEnabled = true;

    /**
     * The year chooses the service port, credentials and configuration for all later calls, so one
     * instance serves a single tax year.
     */
    public SecuritiesOnlineEWS(int year) {
        this.year = year;
        try {
            // String.format with %4d writes the year as a decimal string at least four characters
            // wide, which the factory then parses as an XML lexical value.
            calendarYear = DatatypeFactory.newInstance().newXMLGregorianCalendar(String.format("%4d", year));
        } catch (DatatypeConfigurationException e) {
            // On failure the error is only printed and construction continues, leaving
            // calendarYear null.
            e.printStackTrace();
        }
    }

    /**
     * Cuts the list into consecutive subList views of pageSize elements, with the last one holding
     * the remainder. The views share the backing list, so that list must not be structurally
     * changed while the pages are in use. Null or empty input, or a pageSize of 1 or less, logs an
     * error and returns null instead of an iterator.
     */
    private static <T> Iterator<List<T>> splitList(List<T> list, int pageSize) {
        if (list == null || list.size() == 0 || pageSize <= 1) {
            logger.error("Invalid call for splitList {}", pageSize);
            return null;
        }

        // Integer division plus one page for the remainder: 120 entries with pageSize 50 give
        // 120/50+1 = 3 pages, covering indexes 0-50, 50-100 and 100-120.
        int numPages = list.size() / pageSize + 1;
        List<List<T>> pages = new ArrayList<List<T>>(numPages);
        for (int i = 0; i < numPages; i++) {
            // Every page except the last has exactly pageSize elements; the last runs to the end
            // of the list.
            if (i < numPages - 1) {
                pages.add(list.subList(i * pageSize, (i + 1) * pageSize));
            } else {
                pages.add(list.subList(i * pageSize, list.size()));
            }
        }
        return pages.iterator();
    }

    /**
     * Locates the delegate, asks it for this year's port and installs the handler chain. Throws
     * ICTaxConnectionException when there is no delegate or no port.
     */
    private Ews createPort() throws ICTaxConnectionException {
        ICTaxDelegate delegate = DelegateLocator.locate();
        if (delegate == null) {
            throw new ICTaxConnectionException("ICTaxDelegate is null");
        }

        getLogger().debug("createPort()");
        long start = System.currentTimeMillis();
        // The time spent in getService is logged at debug level together with the port.
        Ews port = delegate.getService(year);
        getLogger().debug("getService: {} {}", System.currentTimeMillis() - start, port);
        // Handlers can only be installed on a port that is a BindingProvider; any other port
        // object is returned without credentials or logging handlers.
        if (port instanceof BindingProvider) {
            Binding binding = ((BindingProvider)port).getBinding();
            List<Handler> handlerChain = binding.getHandlerChain();
            // A null chain is replaced by a new list so the handlers can be appended to it.
            if (handlerChain == null) {
                handlerChain = new ArrayList<Handler>();
            }
            // User and password come from the delegate for the same year; getPassword must not
            // return null, since toCharArray is called on its result.
            handlerChain.add(new CredentialsHandler(delegate.getUser(year), delegate.getPassword(year).toCharArray()));
            if (soapLogEnabled) {
                handlerChain.add(new SoapLogHandler());
            }
            // The modified list is set back on the binding, which makes the appended handlers part
            // of the binding's chain.
            binding.setHandlerChain(handlerChain);
        }

        // Checked after the handler setup; a null port skips that block because instanceof is
        // false for null.
        if (port == null) {
            throw new ICTaxConnectionException("Cannot obtain port for year " + year);
        }
        return port;
    }

    /**
     * Fills the settings shared by every security search: canton, year, domain, maxCount, result
     * limit and start position. Callers then add valor numbers or criteria to the returned
     * request. The port argument is only logged.
     */
    private SearchSecurityRequest createSearchRequest(Ews port) throws ICTaxConnectionException {
        getLogger().debug("#createSearchInstrumentRequest: port:{}", port);
        SearchSecurityRequest request = new SearchSecurityRequest();
        // getCanton throws if the configured canton string is not a CantonBFS constant name, so a
        // bad setting makes every search fail before it is sent.
        request.getCantons().add(getCanton());
        request.setYear(calendarYear);
        request.setDomain(getDomain());
        request.setMaxCount(getMaxCount());
        // maxResults is the configured row limit, which is Integer.MAX_VALUE when the setting is
        // negative.
        request.setMaxResults(getInstitutionRowLimit());
        request.setStartWith(startWith);
        return request;
    }

    //------------------------------------------------------------------------
    // Business Methods
    //


    @Override
    public Instrument getSecurity(String valorNumber) throws DBException, ICTaxConnectionException {
        // Delegates to getSecurities with a one-element set and returns the first instrument of
        // the resulting map. Returns null when the valor number is null, unknown, unparsable or
        // deleted.
        getLogger().debug("Start getInstrument for {}", valorNumber);

        if (valorNumber == null)
            return null;

        Map<String, Instrument> securities = getSecurities(new LinkedHashSet<String>(Arrays.asList(valorNumber)));
        if (securities == null || securities.isEmpty()) {
            return null;
        }
        Collection<Instrument> instruments = securities.values();
        if (instruments == null || instruments.isEmpty()) {
            return null;
        } else {
            // With a single requested valor the map holds at most one entry, because
            // getInstrumentsPage returns after the first match.
            return instruments.iterator().next();
        }
    }

    /**
     * Returns instruments keyed by valor number as a string, or null for a null or empty set. Up
     * to pageSize numbers go in one request. Larger sets are split into pages of pageSize, each
     * page is sent as its own request over the same port, and the page maps are merged. Valor
     * numbers missing from the response, or marked deleted, have no entry.
     */
    @Override
    public Map<String, Instrument> getSecurities(Set<String> valorNumbers) throws DBException, ICTaxConnectionException {
        if (valorNumbers == null || valorNumbers.size() == 0) {
            return null;
        }
        // One port serves all pages of this call.
        Ews port = createPort();
        if (valorNumbers.size() <= pageSize) {
            return getInstrumentsPage(port, valorNumbers.iterator());
        } else {
            getLogger().info("EWS2 getInstruments paging is needed for {} entries", valorNumbers.size());
            Map<String, Instrument> map = new HashMap<String, Instrument>();

            int page = 1;
            // The set is copied into a list so splitList can cut it by index; pages follow the
            // set's iteration order.
            for (Iterator<List<String>> listIterator = splitList(new ArrayList<String>(valorNumbers), pageSize); listIterator.hasNext(); ) {
                List<String> pageList = listIterator.next();
                long batchStart = System.currentTimeMillis();
                Map<String, Instrument> pageMap = getInstrumentsPage(port, pageList.iterator());
                getLogger().info("EWS2 getInstruments call for batch[{}] {}ms", new Object[]{page, System.currentTimeMillis() - batchStart});
                if (pageMap != null && pageMap.size() > 0) {
                    // Empty page results are skipped; an exception from any page propagates and
                    // discards the pages already merged.
                    map.putAll(pageMap);
                }
                page++;
            }
            return map;
        }
    }

    /**
     * Sends one search for all parsable valor numbers from the iterator. Each non-deleted bond,
     * derivative, fund and share in the response becomes a SecurityDescription keyed by its valor
     * number as a string. The lists are read in the order bonds, derivatives, funds, shares; if
     * two entries share a valor, the later one replaces the earlier in the map.
     */
    private Map<String, Instrument> getInstrumentsPage(Ews port, Iterator<String> valorNumbers) throws DBException, ICTaxConnectionException {
        getLogger().debug("Start getInstruments {}", valorNumbers);

        Map<String, Instrument> result = new HashMap<String, Instrument>();
        // A null or exhausted iterator yields an empty map without a remote call.
        if (valorNumbers == null || !valorNumbers.hasNext()) {
            return result;
        }

        SearchSecurityRequest query = createSearchRequest(port);

        // Valor numbers are added straight into the request's own list.
        List<Long> nrs = query.getValorNumbers();
        while (valorNumbers.hasNext()) {
            long valorNumber = -1l;
            try {
                // An entry that does not parse as a decimal long is logged and skipped, so one bad
                // number does not fail the whole page; for example "123" and "abc" send only 123.
                valorNumber = Long.parseLong(valorNumbers.next());
                nrs.add(valorNumber);
            } catch (NumberFormatException e) {
                getLogger().error("Invalid valor number {}", valorNumber, e);
            }
        }
        // If nothing was parsable, the empty map is returned without a remote call.
        if (nrs == null || nrs.size() == 0) {
            return result;
        }
        // With one requested valor, each loop below returns on the first non-null mapping, so the
        // remaining categories are not read.
        boolean singleValor = nrs.size() == 1;


        SearchSecurityResponse response = null;
        try {
            // Transport failures become ICTaxConnectionException. Any other exception becomes
            // DBException, carrying the cause when there is one and otherwise only the message.
            response = port.searchSecurity(query);
        } catch (WebServiceException e) {
            throw new ICTaxConnectionException(e);
        } catch (Exception e) {
            throw e.getCause() != null ? new DBException(e.getCause()) : new DBException(e.getMessage());
        }

        // Null when the response lists no institutions; toInstrument and enrichInstitution both
        // accept null.
        Map<Long, Institution> institutions = toInstitutionMap(response);

        // Deleted entries map to null and are left out of the result.
        List<Bond> bonds = response.getBonds();
        for (Bond bond : bonds) {
            SecurityDescription instrument = toInstrument(bond, institutions);
            if (instrument != null) {
               result.put(String.valueOf(bond.getValorNumber()), instrument);
               if (singleValor)
                     return result;
            }
        }

        List<Derivative> devts = response.getDerivatives();
        for (Derivative devt : devts) {
            SecurityDescription instrument = toInstrument(devt, institutions);
            if (instrument != null) {
                result.put(String.valueOf(devt.getValorNumber()), instrument);
                if (singleValor)
                     return result;
            }
        }

        List<Fund> funds = response.getFunds();
        for (Fund fund : funds) {
            SecurityDescription instrument = toInstrument(fund, institutions);
            if (instrument != null) {
                result.put(String.valueOf(fund.getValorNumber()), instrument);
                if (singleValor)
                     return result;
            }
        }

        List<Share> shares = response.getShares();
        for (Share share : shares) {
            SecurityDescription instrument = toInstrument(share, institutions);
            if (instrument != null) {
                // Only shares get the CITY attribute from their institution; the other categories
                // carry just the institution info set in toInstrument.
                enrichInstitution(instrument, institutions);
                result.put(String.valueOf(share.getValorNumber()), instrument);
                if (singleValor)
                     return result;
            }
        }

        return result;
    }

    /**
     * Returns null for deleted securities. The branch taken depends on the category derived from
     * the security group, not on the Java class; the security is then cast to Bond, Derivative,
     * Fund or Share, so the group must match the runtime class or the cast throws
     * ClassCastException. Each branch copies issuer, currency, year-end and payment data and
     * collects legends. The institution record is attached last.
     */
    private SecurityDescription toInstrument(Security security, Map<Long, Institution> institutions) {
        getLogger().debug("Online search: \n\tisDeleted: {}\n\tValor-Nr: {}\n\tISIN: {}\n\tisIUP: {}\n\tisBFP: {}",
                security.isDeleted(), security.getValorNumber(), security.getIsin(), security.isIup(), security.isBfp());

        if (security.isDeleted()) {
            return null;
        }
        SecurityDescription instrument = new SecurityDescription();
        // toCategory and toSecurityType return null when the service gives no group or type.
        instrument.setCategory(toCategory(security.getSecurityGroup()));
        instrument.setType(toSecurityType(security.getSecurityType()));
        // These attributes are common to every category; booleans are stored as 0 or 1 through
        // Converter.toNumber.
        instrument.setAttribute("VALORNUMBER", security.getValorNumber());
        instrument.setAttribute("ISIN", security.getIsin());
        instrument.setAttribute("INSTRUMENT_IDENTIFIER", security.getSecurityName());
        instrument.setAttribute("INSTRUMENT_IDENTIFIER_APPENDIX", security.getSecurityAppendix());
        instrument.setAttribute("VALIDITY", security.getValidity());
        instrument.setAttribute("BOND_FLOOR_PRICING", Converter.toNumber(security.isBfp()));
        instrument.setAttribute("IUP", Converter.toNumber(security.isIup()));
        // Optional dates are set only when present, so a missing date leaves the attribute absent
        // rather than null.
        XMLGregorianCalendar indefaulted = security.getIndefaultDate();
        if (indefaulted != null) {
            instrument.setAttribute("INDEFAULT_DATE", Converter.toDate(indefaulted));
        }
        XMLGregorianCalendar liquidation = security.getLiquidationDate();
        if (liquidation != null) {
            instrument.setAttribute("LIQUIDATION_DATE", Converter.toDate(liquidation));
        }
        XMLGregorianCalendar inactive = security.getInactiveDate();
        if (inactive != null) {
            instrument.setAttribute("INACTIVE_DATE", Converter.toDate(inactive));
        }

        // Bonds are the only category that also carries issue and redemption prices.
        if (instrument.isBond()) {
            instrument.setAttribute("INSTITUTION_ID", ((Bond) security).getInstitutionId());
            instrument.setAttribute("INSTITUTION_IDENTIFIER", ((Bond) security).getInstitutionName());
            instrument.setAttribute("INSTITUTION_IDENTIFIER_APPENDIX", ((Bond) security).getInstitutionAppendix());
            instrument.setAttribute("CURRENCY", ((Bond) security).getCurrency());

            instrument.setAttribute("COUNTRY", ((Bond) security).getCountry());
            // Adds QUOTATION_TYPE, YEAR_END_PRICE and UNDEFINED when the year-end block exists.
            setYearend(instrument, ((Bond)security).getYearend());

            instrument.setAttribute("NOMINAL_AMOUNT", ((Bond) security).getNominalValue());
            // Converter.toDate passes null through, so an absent issue or redemption date is
            // stored as null here.
            instrument.setAttribute("ISSUE_DATE", Converter.toDate(((Bond) security).getIssueDate()));
            instrument.setAttribute("ISSUE_PRICE", ((Bond) security).getIssuePrice());
            instrument.setAttribute("REDEMPTION_DATE", Converter.toDate(((Bond) security).getRedemptionDate()));
            instrument.setAttribute("REDEMPTION_PRICE", ((Bond) security).getRedemptionPrice());
            instrument.setAttribute("INTEREST_RATE", ((Bond) security).getInterestRate());
            // The interest type is stored as its schema value string, and only when present.
            if (((Bond) security).getInterestType() != null) {
                instrument.setAttribute("INTEREST_TYPE", ((Bond) security).getInterestType().value());
            }

            //--- details
            instrument.setDetails(toPayments(((Bond) security).getPayments(), ((Bond) security).getValorNumber()));


            // Notes combine the security's own legends with those of its non-deleted payments;
            // addLegend drops deleted legends.
            List<LegendEntry> legends = new ArrayList<LegendEntry>();
            for (Legend legend : ((Bond) security).getLegends()) {
                addLegend(legend, legends);
            }
            for (PaymentBond payment : ((Bond) security).getPayments()) {
                if (!payment.isDeleted()) {
                    for (Legend legend : payment.getLegends()) {
                        addLegend(legend, legends);
                    }
                }
            }
            // Notes stay unset when no legend survives, rather than being set to an empty list.
            if (legends.size() > 0) {
                instrument.setNotes(legends);
            }
        } else if (instrument.isDevt()) {
            // Derivatives take the same fields as bonds, except the issue and redemption prices.
            instrument.setAttribute("INSTITUTION_ID", ((Derivative) security).getInstitutionId());
            instrument.setAttribute("INSTITUTION_IDENTIFIER", ((Derivative) security).getInstitutionName());
            instrument.setAttribute("INSTITUTION_IDENTIFIER_APPENDIX", ((Derivative) security).getInstitutionAppendix());
            instrument.setAttribute("CURRENCY", ((Derivative) security).getCurrency());

            instrument.setAttribute("COUNTRY", ((Derivative) security).getCountry());
            setYearend(instrument, ((Derivative)security).getYearend());

            instrument.setAttribute("NOMINAL_AMOUNT", ((Derivative) security).getNominalValue());
            instrument.setAttribute("ISSUE_DATE", Converter.toDate(((Derivative) security).getIssueDate()));
            instrument.setAttribute("REDEMPTION_DATE", Converter.toDate(((Derivative) security).getRedemptionDate()));
            instrument.setAttribute("INTEREST_RATE", ((Derivative) security).getInterestRate());
            if (((Derivative) security).getInterestType() != null) {
                instrument.setAttribute("INTEREST_TYPE", ((Derivative) security).getInterestType().value());
            }

            //--- details
            instrument.setDetails(toPayments(((Derivative) security).getPayments(), ((Derivative) security).getValorNumber()));

            List<LegendEntry> legends = new ArrayList<LegendEntry>();
            for (Legend legend : ((Derivative) security).getLegends()) {
                addLegend(legend, legends);
            }
            for (PaymentDerivative payment : ((Derivative) security).getPayments()) {
                if (!payment.isDeleted()) {
                    for (Legend legend : payment.getLegends()) {
                        addLegend(legend, legends);
                    }
                }
            }
            if (legends.size() > 0) {
                instrument.setNotes(legends);
            }
        } else if (instrument.isFund()) {
            // Funds carry no issue, redemption or interest fields: only issuer, currency,
            // year-end, nominal value, payments and legends are copied.
            instrument.setAttribute("INSTITUTION_ID", ((Fund) security).getInstitutionId());
            instrument.setAttribute("INSTITUTION_IDENTIFIER", ((Fund) security).getInstitutionName());
            instrument.setAttribute("INSTITUTION_IDENTIFIER_APPENDIX", ((Fund) security).getInstitutionAppendix());
            instrument.setAttribute("CURRENCY", ((Fund) security).getCurrency());

            instrument.setAttribute("COUNTRY", ((Fund) security).getCountry());
            setYearend(instrument, ((Fund)security).getYearend());

            instrument.setAttribute("NOMINAL_AMOUNT", ((Fund) security).getNominalValue());

            //--- details
            instrument.setDetails(toPayments(((Fund) security).getPayments(), ((Fund) security).getValorNumber()));

            List<LegendEntry> legends = new ArrayList<LegendEntry>();
            for (Legend legend : ((Fund) security).getLegends()) {
                addLegend(legend, legends);
            }
            for (PaymentFund payment : ((Fund) security).getPayments()) {
                if (!payment.isDeleted()) {
                    for (Legend legend : payment.getLegends()) {
                        addLegend(legend, legends);
                    }
                }
            }
            if (legends.size() > 0) {
                instrument.setNotes(legends);
            }
        } else if (instrument.isShare()) {
            // Shares copy the same fields as funds; their payments add the gratis and portefeuille
            // flags in toPayments.
            Share share = (Share) security;
            instrument.setAttribute("INSTITUTION_ID", share.getInstitutionId());
            instrument.setAttribute("INSTITUTION_IDENTIFIER", share.getInstitutionName());
            instrument.setAttribute("INSTITUTION_IDENTIFIER_APPENDIX", share.getInstitutionAppendix());
            instrument.setAttribute("CURRENCY", share.getCurrency());

            instrument.setAttribute("COUNTRY", share.getCountry());
            setYearend(instrument, share.getYearend());

            instrument.setAttribute("NOMINAL_AMOUNT", share.getNominalValue());

            //--- details
            instrument.setDetails(toPayments(share.getPayments(), share.getValorNumber()));

            List<LegendEntry> legends = new ArrayList<LegendEntry>();
            for (Legend legend : share.getLegends()) {
                addLegend(legend, legends);
            }
            for (PaymentShare payment : share.getPayments()) {
                if (!payment.isDeleted()) {
                    for (Legend legend : payment.getLegends()) {
                        addLegend(legend, legends);
                    }
                }
            }
            if (legends.size() > 0) {
                instrument.setNotes(legends);
            }
        }
        // The id read back is whatever object the branch stored. The HashMap lookup matches the
        // Long keys only if that object equals a Long. A null id, or no institution map, leaves
        // the institution unset.
        if (institutions != null && institutions.size() > 0) {
            Number institutionId = (Number) instrument.getAttribute("INSTITUTION_ID");
            if (institutionId != null) {
                Institution institution = institutions.get(institutionId);
                if (institution != null) {
                    instrument.setInstitution(toInstitutionInfo(institution));
                }
            }
        }
        return instrument;
    }

    /**
     * Copies the institution's id, names, city and country into an InstitutionRecord; the id is
     * stored as a string here, while instruments keep the value the service returned.
     */
    private InstitutionInfo toInstitutionInfo(Institution institution) {
        InstitutionRecord info = new InstitutionRecord();
        info.setAttribute("INSTITUTION_ID", String.valueOf(institution.getId()));
        info.setAttribute("INSTITUTION_IDENTIFIER", institution.getInstitutionName());
        info.setAttribute("INSTITUTION_IDENTIFIER_APPENDIX", institution.getInstitutionAppendix());
        info.setAttribute("CITY", institution.getCity());
        info.setAttribute("COUNTRY", institution.getCountry());
        return info;
    }

    /**
     * Adds the institution's city to the instrument's own attributes. A missing institution id or
     * map is logged as a warning and changes nothing. This includes every response without
     * institutions, because toInstitutionMap returns null for those.
     */
    protected void enrichInstitution(Instrument instrument, Map<Long, Institution> institutions) {
        Object lInstitutionId = instrument.getAttribute("INSTITUTION_ID");
        if (lInstitutionId == null || institutions == null) {
            getLogger().warn("Missing information from EWS response to set attribute. lInstitutionId: {} lInstitutions: {}", lInstitutionId, institutions);
            return;
        }

        // An id with no matching institution leaves CITY unset without a warning.
        Institution institution = institutions.get(lInstitutionId);
        if (institution != null) {
            instrument.setAttribute("CITY", institution.getCity());
        }
    }

    /**
     * Maps the service enum to the application type through its code value; null stays null.
     */
    private SecurityType toSecurityType(SecurityTypeESTV type) {
        if (type != null) {
            return SecurityType.fromCode(type.value());
        }
        return null;
    }

    private Category toCategory(SecurityGroupESTV group) {
        if (group != null) {
            return Category.fromCode(group.value());
        }
        return null;
    }

    /**
     * Sets nothing when the year-end block is null. A PERCENT quotation stores the percentage as
     * YEAR_END_PRICE; any other or missing quotation type stores the CHF tax value instead.
     */
    private void setYearend(SecurityDescription instrument, Yearend yearend) {
        if (yearend != null) {
            QuotationType quotationType = yearend.getQuotationType();
            if (quotationType != null) {
                instrument.setAttribute("QUOTATION_TYPE", quotationType.value());
            }
            if (QuotationType.PERCENT.equals(quotationType)) {
                instrument.setAttribute("YEAR_END_PRICE", yearend.getPercent());
            } else {
                instrument.setAttribute("YEAR_END_PRICE", yearend.getTaxValueCHF());
            }
            instrument.setAttribute("UNDEFINED", Converter.toNumber(yearend.isUndefined()));
        }
    }

    /**
     * Appends one DatedLegendEntry for a non-deleted legend, holding its effective date range, its
     * id and its combined text; deleted legends add nothing.
     */
    private void addLegend(Legend legend, List<LegendEntry> notes) {
        if (!legend.isDeleted()) {
            DatedLegendEntry entry = new DatedLegendEntry();

            entry.setAttribute("EFFECTIVE_DATE", Converter.toDate(legend.getEffectiveDate())  );
            entry.setAttribute("EFFECTIVE_DATE_TO", Converter.toDate(legend.getEffectiveDateTo()));

            List<LangTextMixed> texts = legend.getTexts();
            if (texts != null && texts.size() > 0) {
                StringBuilder buffer = new StringBuilder();
                // Texts of all languages are joined into one bracketed string; for example, texts
                // "A" and "B" give "[A; B]".
                buffer.append("[");
                for (LangTextMixed text : texts) {
                    if (text != null) {
                        String content = text.getContent();
                        // The buffer starts with "[" of length 1, so a separator is written only
                        // after some text has been appended.
                        if (buffer.length() > 1) {
                            buffer.append("; ");
                        }
                        buffer.append(content);
                    }
                }
                buffer.append("]");
                // TEXT stays unset when the legend has no texts.
                entry.setAttribute("TEXT", buffer.toString());
            }
            // The legend id is stored under PAYMENT_ID, the same key that payment records use for
            // their own id.
            entry.setAttribute("PAYMENT_ID", legend.getId());

            notes.add(entry);
        }
    }

    /**
     * Builds one SecurityDetails record per non-deleted payment, keeping the input order, and adds
     * the owning valor number to each. An empty payment list gives an empty list, never null.
     */
    private List<PaymentEntry> toPayments(List<? extends Payment> payments, Long valorNumber) {
        List<PaymentEntry> details = new ArrayList<PaymentEntry>();
        for (Payment payment : payments) {
            if (payment.isDeleted()) {
                continue;
            }
            SecurityDetails record = new SecurityDetails();
            record.setAttribute("PAYMENT_ID", payment.getId());
            record.setAttribute("PAYMENT_DATE", Converter.toDate(payment.getPaymentDate()));
            record.setAttribute("CURRENCY", payment.getCurrency());
            record.setAttribute("VALUE_CURRENCY", payment.getPaymentValue());
            record.setAttribute("VALUE_CHF", payment.getPaymentValueCHF());
            record.setAttribute("EXCHANGE_RATE", payment.getExchangeRate());
            record.setAttribute("VARIANT", payment.getVariant());
            record.setAttribute("WITH_HOLDING_TAX", Converter.toNumber(payment.isWithHoldingTax()));
            record.setAttribute("UNDEFINED", Converter.toNumber(payment.isUndefined()));
            record.setAttribute("SIGN", payment.getSign());
            // The payment type string must be a decimal integer. Otherwise Integer.parseInt throws
            // NumberFormatException, which propagates out of toInstrument and fails the whole
            // lookup.
            record.setAttribute("PAYMENT_TYPE", Integer.parseInt(payment.getPaymentType()));
            //--- additional attributes
            record.setAttribute("VALORNUMBER", valorNumber);
            // Bond payments add nothing more. Derivative, fund and share payments add the ex-date
            // and coupon; funds also add the capital gain flag, and shares the gratis and
            // portefeuille flags.
            if (payment instanceof PaymentBond) {
                // do nothing
            } else if (payment instanceof PaymentDerivative) {
                record.setAttribute("EX_DATE", Converter.toDate(((PaymentDerivative)payment).getExDate()));
                record.setAttribute("COUPON", ((PaymentDerivative)payment).getCoupon());
            } else if (payment instanceof PaymentFund) {
                record.setAttribute("EX_DATE", Converter.toDate(((PaymentFund)payment).getExDate()));
                record.setAttribute("COUPON", ((PaymentFund)payment).getCoupon());
                record.setAttribute("CAPITAL_GAIN", Converter.toNumber(((PaymentFund)payment).isCapitalGain()));
            } else if (payment instanceof PaymentShare) {
                record.setAttribute("EX_DATE", Converter.toDate(((PaymentShare) payment).getExDate()));
                record.setAttribute("COUPON", ((PaymentShare) payment).getCoupon());
                record.setAttribute("GRATIS", Converter.toNumber(((PaymentShare) payment).isGratis()));
                // PORTEFEUILLE is stored as the string "0" or "1", while the other flags are
                // stored as numbers.
                record.setAttribute("PORTEFEUILLE", String.valueOf(Converter.toNumber(((PaymentShare) payment).isPortefeuille())) );
            }
            details.add(record);
        }

        return details;
    }

    @Override
    public List<LegendEntry> getLegends(String valorNumber) {
        return null;
    }

    //------------------------------------------------------------------------
    //  search
    //

    @Override
    public SearchResult searchByCriteria(SecuritySearch search) throws DBException, ICTaxConnectionException {
        // Builds a search request from the SecuritySearch, sends it and collects the matching
        // instruments into a BasicSearchResult. The category set computed here decides which
        // response lists are read afterwards: a category absent from it is ignored even if the
        // service returns entries of that kind.
        getLogger().debug("Start queryInstruments(SecuritiesSearchFilter filter)...");

        long start = System.currentTimeMillis();

        Ews port = createPort();
        SearchSecurityRequest query = createSearchRequest(port);

        long time = System.currentTimeMillis();

        Set<Category> categories = new HashSet<Category>(8);

        // Search fields are first translated into a SearchCriteria and then copied onto the
        // request, so only fields that applyCriteria handles reach the service.
        SearchCriteria filter = buildCriteria(search.getMode(), search.getSearchKey(), search.getCurrency(), search.getMinPrice(), search.getMaxPrice(), search.getPrice(), search.isEnabled());
        applyCriteria(filter, query);

        List<SecurityType> filteredTypes = search.getTypes();
        // With explicit types, both the group and the type of each one go into the request, and
        // the categories follow from the types. A group is added once per type, so two types of
        // the same category add it twice.
        if (!CollectionUtils.isEmpty(filteredTypes)) {
            List<SecurityGroupESTV> groups = query.getSecurityGroups();
            List<SecurityTypeESTV> filterTypes = query.getSecurityTypes();

            for (SecurityType type : filteredTypes) {
                categories.add(type.getCategory());
                groups.add(SecurityGroupESTV.fromValue(type.getCategory().getCode()));
                filterTypes.add(SecurityTypeESTV.fromValue(type.getCode()));
            }
        } else {
            // Without explicit types, the categories come from the search flags: onlyActive
            // selects shares, withDetails funds, callable derivatives and listed bonds. If no flag
            // is set, the request has no group filter and the result stays empty, since no collect
            // method runs.
            if (search.isOnlyActive()) {
                categories.add(Category.SHARE);
            }
            if (search.isWithDetails()) {
                categories.add(Category.FUND);
            }
            if (search.isCallable()) {
                categories.add(Category.DEVT);
            }
            if (search.isListed()) {
                categories.add(Category.BOND);
            }
            List<SecurityGroupESTV> groups = query.getSecurityGroups();
            for (Category category : categories) {
                groups.add(SecurityGroupESTV.fromValue(category.getCode()));
            }
        }

        getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);

        //--- Suche ausführen
        getLogger().debug("Suche starten...");
        time = System.currentTimeMillis();
        SearchSecurityResponse response = null;
        List<Instrument> instruments = new ArrayList<Instrument> ();
        try {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("{}", SoapLogHandler.toLogString(query));
            }
            // Any exception from the call, transport or otherwise, is printed and rethrown as
            // ICTaxConnectionException.
            response = port.searchSecurity(query);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ICTaxConnectionException(e);
        }
        getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);

        //--- Resultat auswerten
        getLogger().debug("Suchergebnisse auslesen...");
        time = System.currentTimeMillis();
        // Results are gathered in the order shares, funds, derivatives, bonds, and the same
        // institution map serves all four.
        Map<Long, Institution> institutions = toInstitutionMap(response);
        instruments.addAll(collectShares(categories, institutions, response, search));
        instruments.addAll(collectFunds(categories, institutions, response, search));
        instruments.addAll(collectDerivatives(categories, institutions, response, search));
        instruments.addAll(collectBonds(categories, institutions, response, search));

        getLogger().debug("Time: {}", System.currentTimeMillis() - time);

        getLogger().debug("Time Total: {}", System.currentTimeMillis() - start);

        // A missing count or limit becomes -1. The truncation flag is count > maxResults, so 250
        // found with a limit of 100 gives true, and a missing count never sets it.
        int count = ValueUtils.orDefault(response.getCount(), -1);
        int maxResults = ValueUtils.orDefault(query.getMaxResults(), -1);
        return new BasicSearchResult(instruments, count, maxResults, count > maxResults);
    }

    /**
     * Copies each non-null criterion onto the request, and absent criteria add no filter. National
     * is sent only when it parses as true, so a false value has the same effect as no filter.
     */
    private void applyCriteria(SearchCriteria criteria, SearchSecurityRequest request) {
        Boolean national = Converter.toBoolean(criteria.getNational());
        if (national != null && national) {
            request.setNational(national);
        }
        String currency = criteria.getCurrency();
        if (currency != null) {
            request.getCurrencies().add(currency);
        }
        Long number = criteria.getValorNumber();
        if (number != null) {
            request.getValorNumbers().add(number);
        }
        String isin = criteria.getIsin();
        if (isin != null) {
            request.getIsins().add(isin);
        }
        String institutionName = criteria.getInstitutionName();
        if (institutionName != null) {
            request.setInstitutionName(institutionName);
        }
        // The issue year becomes an XML year; a null year adds nothing.
        XMLGregorianCalendar issueYear = Converter.toXMLYear(criteria.getIssueYear());
        if (issueYear != null) {
            request.getIssueYears().add(issueYear);
        }
        BigDecimal interestRate = criteria.getInterestRate();
        if (interestRate != null) {
            request.setInterestRate(interestRate);
        }
        String redemptionYear = criteria.getRedemptionYear();
        if (redemptionYear != null) {
            // The redemption year string must parse as an int, otherwise NumberFormatException
            // propagates to the caller of searchByCriteria.
            request.getRedemptionDates().add(Converter.toXMLYear(Integer.parseInt(redemptionYear)));
        }

    }

    /**
     * Runs fillCriteria on a fresh SearchCriteria, so a subclass can change the mapping by
     * overriding fillCriteria.
     */
    private SearchCriteria buildCriteria(SearchMode mode, String searchKey, String currency, Number minPrice, Number maxPrice, Number price, boolean isEnabled) {
        SearchCriteria criteria = new SearchCriteria();
        fillCriteria(criteria, mode, searchKey, currency, minPrice, maxPrice, price, isEnabled);
        return criteria;
    }

    /**
     * Maps the search inputs onto criteria fields by position. maxPrice becomes the issue year,
     * truncated by intValue, so 7.9 gives 7. price becomes the redemption year string and minPrice
     * the interest rate. The search key, depending on the mode, becomes a valor number, an ISIN or
     * an institution name.
     */
    protected void fillCriteria(SearchCriteria criteria, SearchMode mode, String searchKey, String currency, Number minPrice, Number maxPrice, Number price, boolean isEnabled) {
        if (isEnabled) {
            criteria.setNational("0");
        }
        Integer maxYear = maxPrice == null ? null : maxPrice.intValue();
		String redemptionYear = price == null ? null : String.valueOf(price);
        switch (mode) {
            // A search key that does not parse as a long is logged and the method returns at once.
            // This leaves the remaining criteria unset, so the search runs with only the base
            // request settings.
            case BY_VALOR: {
                Long valor;
                try {
                    valor = Long.valueOf(searchKey);
                } catch (NumberFormatException e) {
                    getLogger().error("'{}' is not a valid valor number, since it cannot be parsed as Long", searchKey, e);
                    return;
                }
                criteria.setValorNumber(valor);
                break;
            }
            case BY_ISIN:
                criteria.setIsin(searchKey);
                break;
            case BY_NAME:
                criteria.setInstitutionName(searchKey);
                break;
            default:
                break;
        }

        // Currency, interest rate and years are set for every mode, including modes that handle no
        // key.
        criteria.setCurrency(currency);

        // minPrice passes through double, so a value of 1.5 becomes BigDecimal 1.5 through its
        // canonical string form.
        if (minPrice != null) {
            criteria.setInterestRate(BigDecimal.valueOf(minPrice.doubleValue()));
        }
        criteria.setIssueYear(maxYear);
		criteria.setRedemptionYear(redemptionYear);
    }

    /**
     * Indexes the response's institutions by id. Returns null, not an empty map, when there are
     * none; a repeated id keeps the last institution.
     */
    private Map<Long, Institution> toInstitutionMap(SearchSecurityResponse response) {
        List<Institution> list = response.getInstitutions();

        Map<Long, Institution> map = null;
        if (list != null && list.size() > 0) {
            map = new HashMap<Long, Institution>();
            for (Institution institution : list) {
                 map.put(institution.getId(), institution);
            }
        }
        return map;
    }

    @Override
    public boolean isReady() {
        return false; 
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isCached() {
        return true;
    }

    //------------------------------------------------------------------------
    // exchange rates

    @Override
    public int getCount() {
        // Returns the tax year given to the constructor, which the year-end and calculation
        // queries use as their year.
        return year;
    }

    /**
     * Year-end rate for the instance's year, using the plain value rather than the middle value.
     */
    @Override
    public ExchangeRateValue getFundInfo(String currency) throws DBException, ICTaxConnectionException {
        return queryYearEndRate(currency, getCount(), false);
    }

    /**
     * Year-end rate for the instance's year, using the middle value.
     */
    @Override
    public ExchangeRateValue getSecurityInfo(String currency) throws DBException, ICTaxConnectionException {
        return queryYearEndRate(currency, getCount(), true);
    }

    /**
     * Wraps the day in a RateDate and delegates to findExchangeRate, where connection and database
     * errors are logged and yield null instead of an exception.
     */
    @Override
    public ExchangeRateValue getQuote(String currency, Date day, int rewind) {
        return findExchangeRate(currency, RateDate.of(day), rewind);
    }

    /**
     * Year-end and year-end-middle dates are answered by one year-end query. Any other date is
     * tried up to rewind times, shifting the date with RateDate.shift after each miss: rewind 3
     * runs at most three dated queries, and rewind 0 or less returns null with no call. Connection
     * and database errors count as misses in the loop and end the year-end paths with null.
     */
    private ExchangeRateValue findExchangeRate(String currency, RateDate date, int rewind) {
        if (date == null) {
            return null;
        }

        if (date.isYearEnd()) {
            try {
                return getYearEndRate(currency, date.getYear());
            } catch (ICTaxConnectionException e) {
                getLogger().error("Error querying exchange rates", e);
                return null;
            }
        }

        if (date.isYearEndMiddle()) {
            try {
                return getYearEndMiddleRate(currency, date.getYear());
            } catch (ICTaxConnectionException e) {
                getLogger().error("Error querying exchange rates", e);
                return null;
            }
        }

        // Each attempt goes through queryExchangeRates, which creates its own port, so every miss
        // costs a full port setup and a remote call.
        for (int i = 0; i < rewind; i++) {
            ExchangeRateValue rate = null;
            try {
                rate = queryExchangeRates(currency, date);
            } catch (DBException e) {
                getLogger().error("Error querying exchange rates", e);
            } catch (ICTaxConnectionException e) {
                getLogger().error("Error querying exchange rates", e);
            }
            if (rate != null) {
                return rate;
            } else {
                // The shifted date replaces the current one, so the shifts add up across attempts.
                date = RateDate.shift(date, true);
            }
        }
        return null;
    }

    /**
     * This wrapper and the next differ only in the middle flag they pass to queryYearEndRate.
     */
    private ExchangeRateValue getYearEndMiddleRate(String currency, Integer year) throws ICTaxConnectionException {
        return queryYearEndRate(currency, year, true);
    }

    private ExchangeRateValue getYearEndRate(String currency, Integer year) throws ICTaxConnectionException {
        return queryYearEndRate(currency, year, false);
    }

    /**
     * Sends a year-end rate search for one currency and year and maps the first returned rate,
     * choosing the middle or the plain value. A null currency throws IllegalArgumentException
     * before the call, and exceptions from the remote call are not wrapped here.
     */
    private ExchangeRateValue queryYearEndRate(String currency, Integer year, boolean middle) throws ICTaxConnectionException {
        getLogger().debug("#getExchangeRateFor: Start ...");
        long start = System.currentTimeMillis();

        long time = System.currentTimeMillis();
        Ews port = createPort();
        SearchExchangeRateYearEndRequest request = new SearchExchangeRateYearEndRequest();
        request.setDomain(getDomain());

        try {
            request.getCurrencies().add(Converter.requireString(currency, "currency"));
            request.setYear(Converter.toXMLYear(year));

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("{}", SoapLogHandler.toLogString(request));
            }

            getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);

            //--- Suche ausführen
            getLogger().debug("Query starten...");
            time = System.currentTimeMillis();
            SearchExchangeRateYearEndResponse response = port.searchExchangeRateYearEnd(request);
            getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);

            //--- Resultat auswerten
            getLogger().debug("Queryergebnisse auslesen...");
            time = System.currentTimeMillis();
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("{}", SoapLogHandler.toLogString(response));
            }
            // Returns null when the service finds no rate for the currency and year.
            return toYearEndRate(response, middle);
        } finally {
            // Timing is logged whether the query returned or threw.
            getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);
            getLogger().debug("Zeit Total: {}", System.currentTimeMillis() - start);
        }
    }

    /**
     * Sends a rate search for one currency and reference date and maps the first returned rate.
     * Every exception inside the try becomes DBException, including the one for a null currency;
     * only a failure in createPort escapes as ICTaxConnectionException.
     */
    private ExchangeRateValue queryExchangeRates(Object requestedCurrency, Object rateDate) throws DBException, ICTaxConnectionException {
        getLogger().debug("#queryExchangeRates: Start ...");
        long start = System.currentTimeMillis();

        long time = System.currentTimeMillis();
        Ews port = createPort();
        SearchExchangeRateRequest request = new SearchExchangeRateRequest();
        request.setDomain(getDomain());

        try {
            request.getCurrencies().add(Converter.requireString(requestedCurrency, "currency"));

            // DateUtils.toCalendar turns the date object into a Calendar; when it yields null, the
            // request is sent without a reference date.
            Calendar calendar = DateUtils.toCalendar(rateDate);
            if (calendar != null) {
                request.setReferenceDate(Converter.toXMLGregorianCalendar(calendar));
            }

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("{}", SoapLogHandler.toLogString(request));
            }

            getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);

            //--- Suche ausführen
            getLogger().debug("Query starten...");
            time = System.currentTimeMillis();
            SearchExchangeRateResponse response = port.searchExchangeRate(request);
            getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);

            //--- Resultat auswerten
            getLogger().debug("Queryergebnisse auslesen...");
            time = System.currentTimeMillis();
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("{}", SoapLogHandler.toLogString(response));
            }
            return toExchangeRate(response);
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);
            getLogger().debug("Zeit Total: {}", System.currentTimeMillis() - start);
        }
    }

    /**
     * Only the first entry of the response is used; an empty list or a null first entry gives
     * null. DATE holds the year of the rate.
     */
    private ExchangeRateValue toYearEndRate(SearchExchangeRateYearEndResponse response, boolean middle) {
        List<ExchangeRateYearEnd> list = response.getExchangeRateYearEnds();
        if (list == null || list.size() == 0) {
            return null;
        }
        ExchangeRateYearEnd rate = list.get(0);
        if (rate == null) {
            return null;
        }

        ExchangeRateEntry entry = new ExchangeRateEntry();
        entry.setAttribute("DATE", (rate.getYear()));
        entry.setAttribute("CURRENCY", (rate.getCurrency()));
        entry.setAttribute("DENOMINATION", (rate.getDenomination()));
        entry.setAttribute("VALUE", middle ? rate.getValueMiddle() : rate.getValue());

        return entry;
    }

    /**
     * Same mapping as toYearEndRate, for a dated rate: DATE comes from the rate's date and VALUE
     * from its single value.
     */
    private ExchangeRateValue toExchangeRate(SearchExchangeRateResponse response) {
        List<ExchangeRate> list = response.getExchangeRates();
        if (list == null || list.size() == 0) {
            return null;
        }
        ExchangeRate rate = list.get(0);
        if (rate == null) {
            return null;
        }

        ExchangeRateEntry entry = new ExchangeRateEntry();
        entry.setAttribute("DATE", (rate.getDate()));
        entry.setAttribute("CURRENCY", (rate.getCurrency()));
        entry.setAttribute("DENOMINATION", (rate.getDenomination()));
        entry.setAttribute("VALUE", rate.getValue());

        return entry;
    }

    /**
     * Row limit from this year's configuration, with a default of 100. A negative setting becomes
     * Integer.MAX_VALUE through readConfigInt, so -1 gives 2147483647.
     */
    protected BigInteger getInstitutionRowLimit() {
        return BigInteger.valueOf(readConfigInt(INSTITUTION_ROWS_KEY, SecuritiesOnlineEWS.defaultInstitutionRows.intValue()));
    }

    /** Reads an int setting for this year; negative values mean no limit. */
    private int readConfigInt(String key, int defaultValue) {
        int conf = ConfigProvider.forYear(year).getInt(key, defaultValue);
        if (conf < 0) {
            conf = Integer.MAX_VALUE;
        }
        return conf;
    }


    /**
     * Protected, so a subclass can change the maxCount sent with searches.
     */
    protected BigInteger getMaxCount() {
        return SecuritiesOnlineEWS.maxCount;
    }

    /**
     * Domain sent with every request, read from this year's configuration.
     */
    protected String getDomain() {
        return ConfigProvider.forYear(year).getString(DOMAIN_KEY);
    }

    /**
     * Reads the canton name from configuration and maps it with enum valueOf. valueOf throws
     * IllegalArgumentException for a name that is not a constant and NullPointerException when the
     * setting yields null.
     */
    protected CantonBFS getCanton() {
        return CantonBFS.valueOf(ConfigProvider.forYear(year).getString(CANTON_SEARCH_KEY));
    }

    /**
     * Maps the response's bonds only if bonds were selected; entries rejected by matchesFilter,
     * deleted ones included, are skipped.
     */
    private List<Instrument> collectBonds(Set<Category> selectedTypes, Map<Long, Institution> institutions, SearchSecurityResponse response, SecuritySearch filter) {
        List<Instrument> instruments = new ArrayList<Instrument>();
        if (selectedTypes.contains(Category.BOND)) {
            List<Bond> bonds = response.getBonds();
            for (Bond entry : bonds) {
                SecurityDescription security = toInstrument(entry, institutions);
                if (matchesFilter(security, filter)) {
                    instruments.add(security);
                }
            }
        }
        return instruments;
    }

    /**
     * Same pattern as collectBonds, for derivatives when DEVT is selected.
     */
    private List<Instrument> collectDerivatives(Set<Category> selectedTypes, Map<Long, Institution> institutions, SearchSecurityResponse response, SecuritySearch filter) {
        List<Instrument> instruments = new ArrayList<Instrument>();
        if (selectedTypes.contains(Category.DEVT)) {
            List<Derivative> devts = response.getDerivatives();
            for (Derivative entry : devts) {
                SecurityDescription security = toInstrument(entry, institutions);
                if (matchesFilter(security, filter)) {
                    instruments.add(security);
                }
            }
        }
        return instruments;
    }

    /**
     * Same pattern as collectBonds, for funds when FUND is selected.
     */
    private List<Instrument> collectFunds(Set<Category> selectedTypes, Map<Long, Institution> institutions, SearchSecurityResponse response, SecuritySearch filter) {
        List<Instrument> instruments = new ArrayList<Instrument>();
        if (selectedTypes.contains(Category.FUND)) {
            List<Fund> funds = response.getFunds();
            for (Fund entry : funds) {
                SecurityDescription security = toInstrument(entry, institutions);
                if (matchesFilter(security, filter)) {
                    instruments.add(security);
                }
            }
        }
        return instruments;
    }

    /**
     * The base filter drops only null mappings, that is, deleted securities; a subclass can
     * override it to apply the SecuritySearch.
     */
    protected boolean matchesFilter(Instrument security, SecuritySearch filter) {
        return security != null;
    }

    /**
     * Works like the other collectors, and also runs enrichInstitution on each kept share, which
     * adds CITY.
     */
    private List<Instrument> collectShares(Set<Category> selectedTypes, Map<Long, Institution> institutions, SearchSecurityResponse response, SecuritySearch filter) {
        List<Instrument> instruments = new ArrayList<Instrument>();
        if (selectedTypes.contains(Category.SHARE)) {
            List<Share> shares = response.getShares();
            for (Share entry : shares) {
                SecurityDescription security = toInstrument(entry, institutions);
                if (matchesFilter(security, filter)) {
                    enrichInstitution(security, institutions);
                    instruments.add(security);
                }
            }
        }
        return instruments;
    }

    /**
     * Requests a bond-floor calculation for one valor over a holding period and converts the
     * response with toCalcResult. Currency, quantity and both exchange rates are required; a null
     * valor is sent as null, and dates are sent only when they are Calendar instances. Any
     * conversion or remote failure inside the try becomes DBException, while a createPort failure
     * propagates as ICTaxConnectionException.
     */
    @Override
    public CalcResult lookupByFields(Object valorNumber, Object currency, boolean unitsAsPieces, Object quantity, Object acquisitionDate, Object purchaseRate, Object dispositionDate, Object dispositionRate, Locale locale) throws DBException, ICTaxConnectionException {
        getLogger().debug("#calculateInstrument: Start ...");
        long start = System.currentTimeMillis();

        long time = System.currentTimeMillis();
        Ews port = createPort();
        CalcSecurityRequest query = new CalcSecurityRequest();

        getLogger().debug("Query zusammenbasteln...");
        time = System.currentTimeMillis();

        try {
            query.setDomain(getDomain());
            query.setYear(Converter.toXMLYear(getCount()));
            query.setValorNumber(Converter.toLong(valorNumber, "valorNr"));
            query.setCurrency(Converter.requireString(currency, "currency"));
            // unitsAsPieces selects PIECE quotation; otherwise PERCENT is sent.
            query.setQuotationType(unitsAsPieces ? QuotationType.PIECE : QuotationType.PERCENT);
            query.setQuantity(Converter.toBigDecimal(quantity, "quantity"));

            // A date that is not a Calendar, such as a java.util.Date, is not sent.
            if (acquisitionDate != null && acquisitionDate instanceof Calendar) {
                query.setPurchaseDate(Converter.toXMLGregorianCalendar((Calendar)acquisitionDate));
            }
            query.setPurchaseExchangeRate(Converter.toBigDecimal(purchaseRate, "purchaseExchangeRate"));

            if (dispositionDate != null && dispositionDate instanceof Calendar) {
                query.setDispositionDate(Converter.toXMLGregorianCalendar((Calendar)dispositionDate));
            }
            query.setDispositionExchangeRate(Converter.toBigDecimal(dispositionRate, "dispositionExchangeRate"));

            getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);

            //--- Suche ausführen
            getLogger().debug("Query starten...");
            time = System.currentTimeMillis();
            getLogger().debug("{}", SoapLogHandler.toLogString(query));
            CalcSecurityResponse response = port.calcSecurity(query);
            getLogger().debug("{}", SoapLogHandler.toLogString(response));
            getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);

            //--- Resultat auswerten
            getLogger().debug("Queryergebnisse auslesen...");
            time = System.currentTimeMillis();
            // The locale selects which remark language toCalcResult reports when no calculation is
            // available.
            return toCalcResult(response, locale);
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            getLogger().debug("Zeit: {}", System.currentTimeMillis() - time);
            getLogger().debug("Zeit Total: {}", System.currentTimeMillis() - start);
        }
    }


    /**
     * Copies the availability and calculation flags first. For a bond-floor entry that is
     * available and calculated, it then copies the purchase and disposition bond floors, CHF
     * totals, exchange rates, payment totals, original discount and dates; otherwise it picks a
     * remark text in the locale's language. Problems are only logged, and the partly filled
     * builder is still returned.
     */
    private CalcResult toCalcResult(CalcSecurityResponse response, Locale locale)
    {
        // Create response bean
        CalcResultBuilder calcResult = new CalcResultBuilder();

        boolean lAvailable = response.getSecurityEntry().isAvailable();
        boolean lCalculated = response.getSecurityEntry().isCalculated();
        String error = null;

        calcResult.setAvailable(lAvailable);
        calcResult.setCalculated(lCalculated);

        // Without the bond-floor flag, nothing beyond the two flags is filled and an error is
        // logged.
        if (response.getSecurityEntry().isBfp() == true) {
            SecurityEntryCalculated entry = response.getSecurityEntry();
            if (entry != null)
            {
                // Values are read only when the entry is both available and calculated; any other
                // combination goes to the remark lookup.
                if (lAvailable && lCalculated) {
                    ModifiedDifferential differential = entry.getModifiedDifferential();
                    BigDecimal exchangeRate = entry.getPurchaseExchangeRate();
                    BigDecimal dispoExchangeRate = entry.getDispositionExchangeRate();
                    // purchase and disposition are dereferenced without checks, so a differential
                    // must contain both.
                    if(differential != null) {
                        ModifiedDifferentialPurchase purchase = differential.getPurchase();
                        BigDecimal purchaseBond = purchase.getPurchaseBondFloor();
                        BigDecimal purchaseValueCHF = purchase.getPurchaseValueTotalCHF();

                        // Retrieve the purchaseExchangeRate with this precedence: purchase.exchangeRate > purchase.exchangeRateSource > entry.purchaseExchangeRate
                        if (purchase.getExchangeRate() != null) {
                            exchangeRate = purchase.getExchangeRate();
                        } else if (purchase.getExchangeRateSource() != null) {
                            exchangeRate = purchase.getExchangeRateSource();
                        }
                        calcResult.setPurchaseExchangeRate(exchangeRate);

                        calcResult.setPurchaseBondFloor(purchaseBond);
                        calcResult.setPurchaseValueTotalCHF(purchaseValueCHF);

                        ModifiedDifferentialDisposition disposition = differential.getDisposition();
                        BigDecimal dispoBond = disposition.getDispositionBondFloor();
                        BigDecimal dispoValueCHF = disposition.getDispositionValueTotalCHF();

                        // Retrieve the dispositionExchangeRate with this precedence: disposition.exchangeRate > disposition.exchangeRateSource > entry.dispositionExchangeRate
                        if (disposition.getExchangeRate() != null) {
                            dispoExchangeRate = disposition.getExchangeRate();
                        } else if (disposition.getExchangeRateSource() != null) {
                            dispoExchangeRate = disposition.getExchangeRateSource();
                        }
                        calcResult.setDispositionExchangeRate(dispoExchangeRate);

                        calcResult.setDispositionBondFloor(dispoBond);
                        calcResult.setDispositionValueTotalCHF(dispoValueCHF);

                        // set Payment value
                        calcResult.setPaymentValueTotalCHFWithHoldingTax(differential.getPaymentValueTotalCHFWithHoldingTax());
                        calcResult.setPaymentValueTotalCHFWithoutHoldingTax(differential.getPaymentValueTotalCHFWithoutHoldingTax());
                    } else {
                        // A missing differential turns both flags off in the result, even though
                        // the service reported them set.
                        calcResult.setAvailable(false);
                        calcResult.setCalculated(false);
                        getLogger().error("#createCalcInstrumentResponse: Missing item 'modifiedDifferential'...");
                    }

                    // check of OriginalDiscount
                    OriginalDiscount originalDiscount = entry.getOriginalDiscount();
                    // A missing original discount clears the flag and sets both amounts to null
                    // explicitly.
                    if (originalDiscount  != null) {
                        calcResult.setHasOriginalDiscount(true);
                        calcResult.setOriginalDiscountWithHoldingTax(originalDiscount.getPaymentValueTotalCHFWithHoldingTax());
                        calcResult.setOriginalDiscountWithoutHoldingTax(originalDiscount.getPaymentValueTotalCHFWithoutHoldingTax());
                    }
                    else {
                        calcResult.setHasOriginalDiscount(false);
                        calcResult.setOriginalDiscountWithHoldingTax(null);
                        calcResult.setOriginalDiscountWithoutHoldingTax(null);
                    }

                    // set issueDate and redemptionDate
                    calcResult.setIssueDate(entry.getIssueDate().toGregorianCalendar());
                    // Issue and redemption dates are required here: both are converted with
                    // toGregorianCalendar without a null check.
                    calcResult.setRedemptionDate(entry.getRedemptionDate().toGregorianCalendar());
                }
                else {
                    // The reference appears only in error messages.
                    String reference = entry.getReference();
                    List<Remark> remarks = response.getRemarks();

                    // Language codes are compared as strings, so a locale with language "de"
                    // matches a text whose language value is "de".
                    String language = locale.getLanguage();
                    if( remarks != null) {

                        // Only the first remark is read; any further remarks are ignored.
                        Iterator<Remark> remarkIterator = remarks.iterator();
                        if ( remarkIterator.hasNext() == true) {
                            Remark remark = remarkIterator.next();
                            List<LangText> langTexts = remark.getLangTexts();
                            if (langTexts != null) {
                                for (LangText text : langTexts) {
                                    // The first text whose language value equals the locale's
                                    // language becomes the remark.
                                    if (text.getLang().value().equals(language)) {
                                        calcResult.setRemark(text.getText());
                                        break;
                                    }
                                }

                                if (calcResult.getRemark() == null) {
                                    error = String.format("Remark with reference %s does not contain text for the language %s",
                                            reference, language);
                                }
                            } else {
                                error = String.format("Remark with reference %s does not contain text", reference);
                            }
                        }

                        // Whenever no remark text was set, including for an empty remarks list,
                        // this message replaces the ones chosen above, so it is the one logged.
                        if (calcResult.getRemark() == null) {
                            error = String.format("Remark with reference %s not found", reference);
                        }
                    } else {
                        // A null remarks list leaves the remark unset.
                        error = "Response item does not contain remarks";
                    }
                }
            }
        } else {
            error =  "Response item does not contain bond floors";
        }

        // Errors are only logged; callers see them through the unset or false fields of the
        // result.
        if (error != null) {
            getLogger().error("{}", error);
        }

        return calcResult;
    }

    /**
     * Static helpers that convert between XML calendar types, service flags and the loosely typed
     * arguments of the public methods; the parsing helpers throw IllegalArgumentException naming
     * the parameter.
     */
    private static class Converter {

        private static final Logger logger = LoggerFactory.getLogger(Converter.class);

        /**
         * Null-safe conversion to a Date through the calendar's GregorianCalendar form.
         */
        private static Date toDate(XMLGregorianCalendar value) {
            if (value == null) {
                return null;
            }
            return value.toGregorianCalendar().getTime();
        }

        /**
         * Keeps only the calendar date: the time of day is dropped and the timezone is left
         * undefined. Calendar.MONTH is zero-based, so it is increased by one; MONTH 2, which is
         * March, becomes month 3.
         */
        private static XMLGregorianCalendar toXMLGregorianCalendar(Calendar value) throws DatatypeConfigurationException {
            if (value == null) {
                return null;
            }
            DatatypeFactory factory = DatatypeFactory.newInstance();
            int year = value.get(Calendar.YEAR);
            int month = value.get(Calendar.MONTH) + 1;
            return factory.newXMLGregorianCalendarDate(year, month, value.get(Calendar.DAY_OF_MONTH), DatatypeConstants.FIELD_UNDEFINED);
        }

        /**
         * Parses the integer's decimal string as an XML lexical value. A factory failure is logged
         * and gives null, as does a null input.
         */
        private static XMLGregorianCalendar toXMLYear(Integer value) {
            if (value == null) {
                return null;
            }
            try {
                DatatypeFactory factory = DatatypeFactory.newInstance();
                return factory.newXMLGregorianCalendar(String.valueOf(value));
            } catch (DatatypeConfigurationException e) {
                logger.error("Error parsing year {}", value, e);
                return null;
            }
        }

        /**
         * converts boolean -> int (0 or 1)
         */
        private static Number toNumber(boolean flag) {
            return flag? 1:0;
        }

        /**
         * Null stays null. "1" or any casing of "true", such as "TRUE", gives true; every other
         * string, such as "0" or "yes", gives false.
         */
        private static Boolean toBoolean(String value) {
            if (value == null) {
                return null;
            } else {
                return "1".equals(value) || "true".equals(value.toLowerCase());
            }
        }

        /**
         * Unlike toBigDecimal, this lets null through as null. Anything else is parsed from its
         * toString form: the Integer 42 becomes 42L, while "4.2" throws IllegalArgumentException
         * wrapping the NumberFormatException.
         */
        private static Long toLong(Object value, String name) {
            if (value == null) {
                return null;
            } else {
                String text = requireString(value, name);
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(
                            String.format("Parameter %s with value %s is cannot be parsed as Long", name, value.toString()), e);
                }
            }
        }

        /**
         * Rejects null with an IllegalArgumentException naming the parameter; any other object is
         * used through its toString.
         */
        private static String requireString(Object value, String name) {
            if (value == null) {
                throw new IllegalArgumentException(String.format("Parameter %s cannot be null", name));
            } else {
                return value.toString();
            }
        }

        /**
         * Required conversion: null, or text that BigDecimal cannot parse, throws
         * IllegalArgumentException. The scale of the text is kept, so "1.50" gives 1.50.
         */
        private static BigDecimal toBigDecimal(Object value, String name) {
            String text = requireString(value, name);
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                    String.format("Parameter %s with value %s is cannot be parsed as BigDecimal", name, value.toString()), e);
            }
        }
    }

}
