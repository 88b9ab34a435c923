/**
 * Puts the JAXB-mapped types of this security package into one XML namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/base/security")
package de.bellero.ilm.base.security;

import javax.xml.bind.annotation.XmlSchema;
