package de.bellero.ilm.ws.rest.base.security;

import de.bellero.ilm.base.security.AuthDataOrgPosSpec;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Credentials that are used for authentication as provided by the service user/caller.
 */
public class AuthenticationData
{

	/**
	 * Identification of the organisational position(s) to be utilised in the session. Depending on the authentication method used by the
	 * service provider this may require an {@link AuthDataOrgPosSpec.OrgPosSpec organisational position data object}, a
	 * {@link AuthDataOrgPosSpec.QualifiedAgentList qualified agent ID} or may even be optional.
	 * 
	 * @optional Depending on the authentication method used by the service provider this may be optional.
	 */
	@Schema(oneOf =
	{ AuthDataOrgPosSpec.OrgPosSpec.class, AuthDataOrgPosSpec.QualifiedAgentList.class })
	public Object orgPosSpec;

	/**
	 * Plain password for authentication.
	 * 
	 * @optional In case of password authentication
	 */
	public String password;

	/**
	 * Data for pre-authentication to identify the user and/or the organisational position(s).
	 * 
	 * @optional In case of pre-authentication
	 */
	public byte[] data;

	/**
	 * ID of the session to be used for authentication of the organisational position(s) of the authenticating user.
	 * 
	 * @optional Either a new technical user session created with authentication or an pre-existing user session may be chosen.
	 */
	public String userSessionId;

	/**
	 * Registered application where the authentication session was created.
	 * 
	 * @optional In case no pre-existing user session is used for the authentication of the user and/or its organisational position(s).
	 */
	public String appName;
}
