/**
 * Sets the XML schema namespace JAXB uses for types in this package.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/globals")
package de.bellero.ilm.model.globals;

import javax.xml.bind.annotation.XmlSchema;
