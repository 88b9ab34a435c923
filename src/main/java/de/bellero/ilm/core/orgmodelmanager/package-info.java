/**
 * Sets the XML namespace JAXB uses for the types declared in this package.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/core/orgmodelmanager")
package de.bellero.ilm.core.orgmodelmanager;

import javax.xml.bind.annotation.XmlSchema;
