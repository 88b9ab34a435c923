/*
 * Serialisable JAXB data holder for a release version and build. Both are required XML elements
 * and must be non-null under Bean Validation.
 */
package de.bellero.ilm.base.service;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The release of the platform a service runs in, see {@link de.bellero.adept2.base.service.ADEPT2Service#getRelease()}:
 * the version (first of the pair) and the build (second of the pair).
 */
@XmlType(
		name = "ServiceRelease")
public class ServiceRelease implements Serializable {

	/**
	 * Fixed explicitly so serialised instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The release version.
	 */
	@NotNull
	@XmlElement(required = true)
	public String version;

	/**
	 * The build of the release.
	 */
	@NotNull
	@XmlElement(required = true)
	public String build;
}
