/**
 * Puts the JAXB-mapped types of this package into one XML schema namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/util")
package de.bellero.ilm.util;

import javax.xml.bind.annotation.XmlSchema;
