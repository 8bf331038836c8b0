// Stand-in for the federal EWS server (not available here): a JAX-WS endpoint on 127.0.0.1 that
// answers from the data file ews-standin.xml next to this class.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Bond;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Derivative;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.ExchangeRate;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.ExchangeRateYearEnd;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Fund;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Institution;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.LangText;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.QuotationType;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Security;
import ch.admin.estv.xmlns.ictax._2_0_0.kursliste.Share;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.transform.dom.DOMResult;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers the four EWS operations for the one tax year of its data. A request is refused with a
 * SOAP fault unless its WS-Security UsernameToken carries the user name and password of the data.
 * Run on its own with {@code main(port)}; port 0 takes a free port.
 */
@WebService(endpointInterface = "ch.admin.estv.xmlns.ews._2_0_0.ews_service.Ews", targetNamespace = Ews.NS,
		serviceName = "EwsService", portName = "EwsPort")
public class EwsStandIn implements Ews
{
	public static final QName SERVICE = new QName(Ews.NS, "EwsService");
	public static final QName PORT = new QName(Ews.NS, "EwsPort");
	static final String KL = "http://xmlns.estv.admin.ch/ictax/2.0.0/kursliste";
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	private final Data data;
	private final AtomicInteger searchCalls = new AtomicInteger();
	private HttpServer server;
	private Endpoint endpoint;

	private EwsStandIn(Data data) {
		this.data = data;
	}

	/** Publishes a stand-in on 127.0.0.1 at the port, a free one for 0. */
	public static EwsStandIn start(int port) throws IOException, JAXBException {
		EwsStandIn standIn = new EwsStandIn(load());
		standIn.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		standIn.endpoint = Endpoint.create(standIn);
		List<Handler> chain = new ArrayList<Handler>();
		chain.add(standIn.new Authenticator());
		standIn.endpoint.getBinding().setHandlerChain(chain);
		standIn.endpoint.publish(standIn.server.createContext("/ews"));
		standIn.server.start();
		return standIn;
	}

	public static void main(String[] args) throws Exception {
		EwsStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("EWS stand-in for " + standIn.data.year + " at " + standIn.getAddress() + " (WSDL: " + standIn.getAddress() + "?wsdl)");
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ews";
	}

	/** The number of searchSecurity requests answered so far. */
	public int getSearchCalls() {
		return searchCalls.get();
	}

	public void stop() {
		endpoint.stop();
		server.stop(0);
	}

	//------------------------------------------------------------------------
	// operations

	/**
	 * Every given criterion must hold (an empty list or null criterion holds for all); the count is
	 * the number of matches up to maxCount, of which maxResults are returned from startWith on.
	 */
	@Override
	public SearchSecurityResponse searchSecurity(SearchSecurityRequest request) {
		searchCalls.incrementAndGet();
		List<Security> matches = new ArrayList<Security>();
		if (isDataYear(request.getYear())) {
			for (Security security : data.securities()) {
				if (matches(security, request))
					matches.add(security);
			}
		}
		int count = request.getMaxCount() == null ? matches.size() : Math.min(matches.size(), request.getMaxCount().intValue());
		int from = request.getStartWith() == null ? 0 : Math.min(count, request.getStartWith().intValue() - 1);
		int to = request.getMaxResults() == null ? count : Math.min(count, from + request.getMaxResults().intValue());

		SearchSecurityResponse response = new SearchSecurityResponse();
		response.setCount(count);
		Set<Long> institutionIds = new HashSet<Long>();
		for (Security security : matches.subList(from, to)) {
			institutionIds.add(security.getInstitutionId());
			if (security instanceof Share)
				response.getShares().add((Share) security);
			else if (security instanceof Fund)
				response.getFunds().add((Fund) security);
			else if (security instanceof Derivative)
				response.getDerivatives().add((Derivative) security);
			else
				response.getBonds().add((Bond) security);
		}
		for (Institution institution : data.institutions) {
			if (institutionIds.contains(institution.getId()))
				response.getInstitutions().add(institution);
		}
		return response;
	}

	private boolean matches(Security s, SearchSecurityRequest r) {
		Set<String> isins = new HashSet<String>();
		for (String isin : r.getIsins()) {
			if (isin != null && !isin.isBlank())
				isins.add(isin.trim());
		}
		return (r.getValorNumbers().isEmpty() || r.getValorNumbers().contains(s.getValorNumber()))
				&& (isins.isEmpty() || isins.contains(s.getIsin()))
				&& (r.getInstitutionName() == null || like(s.getInstitutionName(), r.getInstitutionName()))
				&& (r.getCurrencies().isEmpty() || r.getCurrencies().contains(s.getCurrency()))
				&& (r.getSecurityGroups().isEmpty() || r.getSecurityGroups().contains(s.getSecurityGroup()))
				&& (r.getSecurityTypes().isEmpty() || r.getSecurityTypes().contains(s.getSecurityType()))
				&& (!Boolean.TRUE.equals(r.getNational()) || "CH".equals(s.getCountry()));
	}

	/** '%' stands for any text and '\' makes the next character literal; the rest is compared literally, ignoring case. */
	private static boolean like(String text, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '%')
				regex.append(".*");
			else
				regex.append(Pattern.quote(String.valueOf(c == '\\' && i + 1 < pattern.length() ? pattern.charAt(++i) : c)));
		}
		return text != null && Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(text).matches();
	}

	@Override
	public SearchExchangeRateYearEndResponse searchExchangeRateYearEnd(SearchExchangeRateYearEndRequest request) {
		SearchExchangeRateYearEndResponse response = new SearchExchangeRateYearEndResponse();
		if (isDataYear(request.getYear())) {
			for (ExchangeRateYearEnd rate : data.yearEndRates) {
				if (request.getCurrencies().isEmpty() || request.getCurrencies().contains(rate.getCurrency()))
					response.getExchangeRateYearEnds().add(rate);
			}
		}
		return response;
	}

	/** Only rates of exactly the reference date are returned; a caller steps back itself. */
	@Override
	public SearchExchangeRateResponse searchExchangeRate(SearchExchangeRateRequest request) {
		SearchExchangeRateResponse response = new SearchExchangeRateResponse();
		XMLGregorianCalendar day = request.getReferenceDate();
		for (ExchangeRate rate : data.rates) {
			if ((request.getCurrencies().isEmpty() || request.getCurrencies().contains(rate.getCurrency()))
					&& (day == null || compareDays(rate.getDate(), day) == 0))
				response.getExchangeRates().add(rate);
		}
		return response;
	}

	/**
	 * Modified differential taxation of a bond-floor-priced bond: the value of the quantity at the
	 * bond floor in force on each date (the last one on or before it), times the request's exchange
	 * rate; the income is the disposition value less the purchase value, with withholding tax for a
	 * Swiss bond. A missing purchase or disposition date stands for the issue or redemption date.
	 * Anything it cannot calculate gets a remark naming the reason.
	 */
	@Override
	public CalcSecurityResponse calcSecurity(CalcSecurityRequest request) {
		CalcSecurityResponse response = new CalcSecurityResponse();
		SecurityEntryCalculated entry = new SecurityEntryCalculated();
		response.setSecurityEntry(entry);
		Security security = null;
		for (Security candidate : data.securities()) {
			if (security == null && candidate.getValorNumber().equals(request.getValorNumber()))
				security = candidate;
		}
		entry.setAvailable(security != null);
		String reason = security == null ? "notFound" : "noBondFloorPricing";
		if (security instanceof Bond && security.isBfp()) {
			Bond bond = (Bond) security;
			entry.setBfp(true);
			entry.setIssueDate(bond.getIssueDate());
			entry.setRedemptionDate(bond.getRedemptionDate());
			BigDecimal purchaseFloor = bondFloor(bond, request.getPurchaseDate() != null ? request.getPurchaseDate() : bond.getIssueDate());
			BigDecimal dispositionFloor = bondFloor(bond, request.getDispositionDate() != null ? request.getDispositionDate() : bond.getRedemptionDate());
			reason = "noBondFloor";
			if (purchaseFloor != null && dispositionFloor != null) {
				ModifiedDifferentialPurchase purchase = new ModifiedDifferentialPurchase();
				purchase.setPurchaseBondFloor(purchaseFloor);
				purchase.setExchangeRate(request.getPurchaseExchangeRate());
				purchase.setPurchaseValueTotalCHF(valueCHF(request, bond, purchaseFloor, request.getPurchaseExchangeRate()));
				ModifiedDifferentialDisposition disposition = new ModifiedDifferentialDisposition();
				disposition.setDispositionBondFloor(dispositionFloor);
				disposition.setExchangeRate(request.getDispositionExchangeRate());
				disposition.setDispositionValueTotalCHF(valueCHF(request, bond, dispositionFloor, request.getDispositionExchangeRate()));

				BigDecimal income = disposition.getDispositionValueTotalCHF().subtract(purchase.getPurchaseValueTotalCHF());
				boolean domestic = "CH".equals(bond.getCountry());
				ModifiedDifferential differential = new ModifiedDifferential();
				differential.setPurchase(purchase);
				differential.setDisposition(disposition);
				differential.setPaymentValueTotalCHFWithHoldingTax(domestic ? income : BigDecimal.ZERO);
				differential.setPaymentValueTotalCHFWithoutHoldingTax(domestic ? BigDecimal.ZERO : income);
				entry.setModifiedDifferential(differential);
				entry.setPurchaseExchangeRate(request.getPurchaseExchangeRate());
				entry.setDispositionExchangeRate(request.getDispositionExchangeRate());
				entry.setCalculated(true);
				reason = null;
			}
		}
		if (reason != null) {
			entry.setReference(reason);
			Remark remark = new Remark();
			for (RemarkData known : data.remarks) {
				if (known.reason.equals(reason))
					remark.getLangTexts().addAll(known.texts);
			}
			response.getRemarks().add(remark);
		}
		return response;
	}

	/** A PERCENT quantity is a nominal amount, a PIECE quantity a number of bonds of the nominal value. */
	private static BigDecimal valueCHF(CalcSecurityRequest request, Bond bond, BigDecimal floor, BigDecimal exchangeRate) {
		BigDecimal nominal = request.getQuotationType() == QuotationType.PIECE ? request.getQuantity().multiply(bond.getNominalValue()) : request.getQuantity();
		return nominal.multiply(floor).multiply(exchangeRate).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
	}

	private BigDecimal bondFloor(Bond bond, XMLGregorianCalendar day) {
		BondFloor found = null;
		for (BondFloor floor : data.bondFloors) {
			if (day != null && floor.valorNumber == bond.getValorNumber() && compareDays(floor.date, day) <= 0
					&& (found == null || compareDays(found.date, floor.date) < 0))
				found = floor;
		}
		return found == null ? null : found.value;
	}

	private static int compareDays(XMLGregorianCalendar a, XMLGregorianCalendar b) {
		int c = Integer.compare(a.getYear(), b.getYear());
		if (c == 0)
			c = Integer.compare(a.getMonth(), b.getMonth());
		return c != 0 ? c : Integer.compare(a.getDay(), b.getDay());
	}

	private boolean isDataYear(XMLGregorianCalendar year) {
		return year == null || year.getYear() == data.year;
	}

	//------------------------------------------------------------------------
	// credentials

	/** Refuses an inbound message whose UsernameToken does not carry the data's user and password. */
	private class Authenticator implements SOAPHandler<SOAPMessageContext>
	{
		@Override
		public Set<QName> getHeaders() {
			return Collections.singleton(new QName(WSSE, "Security"));
		}

		@Override
		public boolean handleMessage(SOAPMessageContext context) {
			if (!(Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
				try {
					SOAPHeader header = context.getMessage().getSOAPHeader();
					if (!data.user.equals(text(header, "Username")) || !data.password.equals(text(header, "Password"))) {
						throw new SOAPFaultException(SOAPFactory.newInstance().createFault("Wrong user name or password",
								new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client")));
					}
				} catch (SOAPException e) {
					throw new IllegalStateException(e);
				}
			}
			return true;
		}

		private String text(SOAPHeader header, String name) {
			NodeList nodes = header == null ? null : header.getElementsByTagNameNS(WSSE, name);
			return nodes == null || nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
		}

		@Override
		public boolean handleFault(SOAPMessageContext context) {
			return true;
		}

		@Override
		public void close(MessageContext context) {
			// nothing is held per message
		}
	}

	//------------------------------------------------------------------------
	// data

	/** Reads ews-standin.xml; each series becomes count copies of its share with valor numbers from first on. */
	static Data load() throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(Data.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		Data data = (Data) unmarshaller.unmarshal(EwsStandIn.class.getResource("ews-standin.xml"));
		for (Series series : data.series) {
			DOMResult template = new DOMResult();
			context.createMarshaller().marshal(new JAXBElement<Share>(new QName(KL, "share"), Share.class, series.share), template);
			Node node = template.getNode().getFirstChild();
			for (int i = 0; i < series.count; i++) {
				Share share = unmarshaller.unmarshal(node, Share.class).getValue();
				share.setValorNumber(series.first + i);
				share.setSecurityName(series.share.getSecurityName() + " " + (i + 1));
				data.shares.add(share);
			}
		}
		return data;
	}

	@XmlRootElement(name = "ewsStandIn", namespace = KL)
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Data
	{
		@XmlAttribute int year;
		@XmlAttribute String user;
		@XmlAttribute String password;
		@XmlElement(name = "institution", namespace = KL) List<Institution> institutions = new ArrayList<Institution>();
		@XmlElement(name = "share", namespace = KL) List<Share> shares = new ArrayList<Share>();
		@XmlElement(name = "fund", namespace = KL) List<Fund> funds = new ArrayList<Fund>();
		@XmlElement(name = "derivative", namespace = KL) List<Derivative> derivatives = new ArrayList<Derivative>();
		@XmlElement(name = "bond", namespace = KL) List<Bond> bonds = new ArrayList<Bond>();
		@XmlElement(name = "series", namespace = KL) List<Series> series = new ArrayList<Series>();
		@XmlElement(name = "exchangeRateYearEnd", namespace = KL) List<ExchangeRateYearEnd> yearEndRates = new ArrayList<ExchangeRateYearEnd>();
		@XmlElement(name = "exchangeRate", namespace = KL) List<ExchangeRate> rates = new ArrayList<ExchangeRate>();
		@XmlElement(name = "bondFloor", namespace = KL) List<BondFloor> bondFloors = new ArrayList<BondFloor>();
		@XmlElement(name = "remark", namespace = KL) List<RemarkData> remarks = new ArrayList<RemarkData>();

		List<Security> securities() {
			List<Security> all = new ArrayList<Security>(shares);
			all.addAll(funds);
			all.addAll(derivatives);
			all.addAll(bonds);
			return all;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Series
	{
		@XmlAttribute long first;
		@XmlAttribute int count;
		@XmlElement(namespace = KL) Share share;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class BondFloor
	{
		@XmlAttribute long valorNumber;
		@XmlAttribute XMLGregorianCalendar date;
		@XmlAttribute BigDecimal value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class RemarkData
	{
		@XmlAttribute String reason;
		@XmlElement(name = "text", namespace = KL) List<LangText> texts = new ArrayList<LangText>();
	}
}
