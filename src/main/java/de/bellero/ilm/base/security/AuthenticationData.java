package de.bellero.ilm.base.security;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Data for authenticating a user.
 */
@XmlType(
		name = "AuthenticationData")
public class AuthenticationData implements Serializable {

	/**
	 * When building the authentication bytes, raw data takes precedence over the password.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * User to be logged in
	 */
	@XmlElements({ @XmlElement(name = "orgPosSpec", type = AuthDataOrgPosSpec.OrgPosSpec.class),
			@XmlElement(name = "qualifiedAgentList", type = AuthDataOrgPosSpec.QualifiedAgentList.class) })
	public AuthDataOrgPosSpec orgPosSpec;

	/**
	 * The password of the user.
	 */
	public String password;

	/**
	 * The raw authentication data.
	 */
	public byte[] data;

	/**
	 * The user session ID.
	 */
	public String userSessionId;

	/**
	 * The application name.
	 */
	public String appName;

}
