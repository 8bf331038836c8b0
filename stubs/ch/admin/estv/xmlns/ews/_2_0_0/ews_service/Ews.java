// Stand-in for the generated service endpoint interface of the federal securities service (not
// available here); it holds only the operations the online client calls.
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The EWS port: document/literal, each operation taking its request element as the whole body.
 */
@WebService(name = "Ews", targetNamespace = Ews.NS)
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface Ews
{
	String NS = "http://xmlns.estv.admin.ch/ews/2.0.0/ews-service";

	@WebMethod
	@WebResult(name = "searchSecurityResponse", targetNamespace = NS, partName = "response")
	SearchSecurityResponse searchSecurity(
			@WebParam(name = "searchSecurityRequest", targetNamespace = NS, partName = "request") SearchSecurityRequest request);

	@WebMethod
	@WebResult(name = "searchExchangeRateYearEndResponse", targetNamespace = NS, partName = "response")
	SearchExchangeRateYearEndResponse searchExchangeRateYearEnd(
			@WebParam(name = "searchExchangeRateYearEndRequest", targetNamespace = NS, partName = "request") SearchExchangeRateYearEndRequest request);

	@WebMethod
	@WebResult(name = "searchExchangeRateResponse", targetNamespace = NS, partName = "response")
	SearchExchangeRateResponse searchExchangeRate(
			@WebParam(name = "searchExchangeRateRequest", targetNamespace = NS, partName = "request") SearchExchangeRateRequest request);

	@WebMethod
	@WebResult(name = "calcSecurityResponse", targetNamespace = NS, partName = "response")
	CalcSecurityResponse calcSecurity(
			@WebParam(name = "calcSecurityRequest", targetNamespace = NS, partName = "request") CalcSecurityRequest request);
}
