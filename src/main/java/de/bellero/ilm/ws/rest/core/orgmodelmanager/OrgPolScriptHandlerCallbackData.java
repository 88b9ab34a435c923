/*
 * Serializable holder of two public fields; the @NotBlank and @NotNull constraints take effect
 * only when a Bean Validation validator checks the object, for example on a @Valid request body.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import java.io.Serializable;
import java.net.URL;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * The request body for (un)registering an org policy script handler reached by REST callbacks: the
 * script type it handles and the URL of its {@link OrgPolicyScriptHandlerRest} endpoint.
 */
public class OrgPolScriptHandlerCallbackData implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotBlank
	public String scriptType;

	@NotNull
	public URL scriptHandlerCallback;
}
