/**
 * Puts every JAXB type of this package into one XML namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/monitor")
package de.bellero.ilm.model.monitor;

import javax.xml.bind.annotation.XmlSchema;
