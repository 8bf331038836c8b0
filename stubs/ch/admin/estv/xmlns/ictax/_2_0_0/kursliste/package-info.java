// Stand-in for the generated Kursliste type of the federal securities service (not available here);
// it holds only the members the online client and the stand-in server use.
@XmlSchema(namespace = "http://xmlns.estv.admin.ch/ictax/2.0.0/kursliste", elementFormDefault = XmlNsForm.QUALIFIED)
package ch.admin.estv.xmlns.ictax._2_0_0.kursliste;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
