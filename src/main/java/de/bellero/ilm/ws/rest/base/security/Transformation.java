/*
 * Converts a user name, password and the request's Authorization header into the method name and
 * AuthenticationData used by the form-based security endpoints.
 */
package de.bellero.ilm.ws.rest.base.security;

import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.security.AuthDataOrgPosSpec;

import java.nio.charset.StandardCharsets;

public class Transformation
{
	public static Pair<String, de.bellero.ilm.base.security.AuthenticationData> oAuthPasswordFromRest( RequestHandler reqHandler,
			String userName, String password )
	{
		de.bellero.ilm.base.security.AuthenticationData ret = new de.bellero.ilm.base.security.AuthenticationData();
		ret.orgPosSpec = new AuthDataOrgPosSpec.OrgPosSpec();
		( (AuthDataOrgPosSpec.OrgPosSpec) ret.orgPosSpec ).userName = userName;

		String method = null;

		String oAuth2Data = reqHandler.getAuthorisation();

		// A non-empty Authorization header wins over any password; e.g. "Bearer abc" becomes token
		// data "abc" with method OAUTH2_TOKEN.
		if( StringTools.hasValue(oAuth2Data) )
		{
			oAuth2Data = oAuth2Data.trim();

			if( oAuth2Data.startsWith("Bearer") )
			{
				oAuth2Data = oAuth2Data.replaceFirst("Bearer", "");
				oAuth2Data = oAuth2Data.trim();
			}

			method = "OAUTH2_TOKEN";
			ret.data = oAuth2Data.getBytes(StandardCharsets.UTF_8);
		}
		else if( StringTools.hasValue(password) )
		{
			method = "UTF-8_PASSWORD";
			ret.password = password;
			ret.data = password.getBytes(StandardCharsets.UTF_8);
		}

		// With neither header nor password the method stays null, which callers answer with 400.
		return new Pair<>(method, ret);
	}
}
