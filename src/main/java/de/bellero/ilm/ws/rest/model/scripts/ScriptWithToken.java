/*
 * Inherits all Script fields and adds token at the same JSON level; validation rejects a null,
 * empty or whitespace-only token.
 */
package de.bellero.ilm.ws.rest.model.scripts;

import de.bellero.ilm.model.scripts.Script;

import javax.validation.constraints.NotBlank;

/**
 * A script together with the security token of the session it is evaluated in. The token is the
 * Base64-encoded string of the token bytes.
 */
public class ScriptWithToken extends Script {

	private static final long serialVersionUID = 1L;

	@NotBlank
	public String token;
}
