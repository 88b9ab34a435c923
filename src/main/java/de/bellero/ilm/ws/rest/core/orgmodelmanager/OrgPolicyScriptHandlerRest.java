package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.scripts.Script;
import de.bellero.ilm.model.scripts.ScriptEnvironmentException;
import de.bellero.ilm.model.scripts.ScriptEvaluationException;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.model.scripts.ScriptWithToken;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * REST Interface of a {@link OrgPolicyScriptHandler}.
 * 
 */
@Resource(value = "OrgPolicyScriptHandler", explicitHeaderParameters = true)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface OrgPolicyScriptHandlerRest
{

	/**
	 * Path of {@link #validateScript(String, Script)}.
	 */
	public static final String PATH_SCRIPT_VALIDATION = "scriptValidation";

	/**
	 * Path of {@link #evaluateScript(String, UUID, List, ScriptWithToken)}.
	 */
	public static final String PATH_SCRIPT_EVALUATION = "scriptEvaluation";

	/**
	 * Checks the specified script and returns potential problems as message strings.
	 * 
	 * @param version
	 *            the desired API version
	 * @param metamodel
	 *            the required information to validate a generic script
	 * @return a list of messages describing problems in the script. This is the empty list in case the script contains no problems.
	 */
	@POST
	@Path("/" + PATH_SCRIPT_VALIDATION)
	@OperationResponses(
	{
			// Response without a status code: the regular result. @NotNull on the method means a
			// script without problems yields an empty list, never null. The stub maps every
			// server-error status to IlmException.
			@OperationResponse(value = OperationResponse.DefaultResponsePlaceholder.class, description = "A list of messages describing problems in the script. This is the empty list in case the script contains no problems."),
			@OperationResponse(statusCode = -51_010, allowPlainText = true, value = IlmException.class, description = "An unexpected problem occurred.") })
	@NotNull
	List<String> validateScript(@HeaderParam("x-AF-Accept-Version") String version, @NotNull @Valid Script metamodel);

	/**
	 * Evaluates the designated script.
	 * 
	 * @param version
	 *            the desired API version
	 * @param sessionId
	 *            session ID for which the script shall be evaluated
	 * @param callerUri
	 *            the caller URIs of the session
	 * @param scriptMetamodel
	 *            The script data model which needs to be evaluated after a retrieval and verification of a token.
	 * @return the interpretation of the designated script.
	 */
	@POST
	@Path("/" + PATH_SCRIPT_EVALUATION)
	@Produces(
	{
			// The stub reads a successful result with getStringResponse, so the plain-text output
			// must stay.
			MediaType.APPLICATION_JSON, // for ScriptWithToken error
			MediaType.TEXT_PLAIN // general output
	})
	@OperationResponses(
	{
			// Status codes here must match the stub, which maps 400 to ScriptEvaluationException
			// and 500 to ScriptEnvironmentException. Changing a code on one side without the other
			// changes which checked exception callers receive.
			@OperationResponse(value = OperationResponse.DefaultResponsePlaceholder.class, description = "An org policy without dependencies to be resolved directly. This is the interpretation of the designated script."),
			@OperationResponse(statusCode = 400,
					allowPlainText = true,
					value =
					{
							ScriptEvaluationException.class,
							IlmException.class },
					description = "A ScriptEvaluationException indicates a problem while preparing the script environment. This problem is not directly caused by executing the script."),
			@OperationResponse(statusCode = 500,
					allowPlainText = true,
					value =
					{
							ScriptEnvironmentException.class,
							IlmException.class },
					description = "A ScriptEnvironmentException indicates a problem while evaluating the script."),
			@OperationResponse(statusCode = -51_010,
					allowPlainText = true,
					value = IlmException.class,
					description = "An unexpected problem occurred.") })
	@ApiLevel(ApiLevel.Level.PLUS)
	@NotEmpty
	String evaluateScript(
			@HeaderParam("x-AF-Accept-Version") String version,
			@NotNull @QueryParam("x-AF-Session-ID") UUID sessionId,
			@NotNull @QueryParam("x-AF-Caller-URI") List<URI> callerUri,
			@NotNull @Valid ScriptWithToken scriptMetamodel);
}
