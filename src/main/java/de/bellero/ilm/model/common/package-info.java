/**
 * Declares the XML namespace under which JAXB maps this package's model types.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/common")
package de.bellero.ilm.model.common;

import javax.xml.bind.annotation.XmlSchema;
