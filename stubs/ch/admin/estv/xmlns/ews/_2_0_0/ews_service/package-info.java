// Stand-in for the generated EWS package of the federal securities service (not available here).
@XmlSchema(namespace = Ews.NS, elementFormDefault = XmlNsForm.QUALIFIED)
package ch.admin.estv.xmlns.ews._2_0_0.ews_service;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
