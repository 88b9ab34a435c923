package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.callbacks.AppNameCallback;
import de.bellero.adept2.base.security.callbacks.OrgPositionChoiceCallback;
import de.bellero.adept2.base.security.callbacks.UserSessionIDCallback;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Helper class capable of confirming all possible callbacks, but restricted to a set of preset parameters. Therefore the use of this class is only recommended for cases where such a "one-fits-all"
 * approach is viable, e.g. test cases or one-process-one-user-per-JVM scenarios. Providing all parameters of a runtime environment that should later be at the disposal of this element is arguably
 * best practice.
 */
public class UniversalHandler implements AFCallbackHandler {

	/**
	 * Null when the handler is built from a list of qualified agents; the first agent's user name
	 * is used instead.
	 */
	private final String userName;

	private final String password;

	private final Long orgPosId;

	/**
	 * Only the list constructor sets this, always to a non-empty copy, so get(0) below cannot
	 * fail; at most one of orgPosId and orgPosIds is non-null via the public constructors.
	 */
	private final List<QualifiedAgent> orgPosIds;

	private final String appName;

	private final String userSessionId;

	/**
	 * Creates a new {@link UniversalHandler} based on the given parameters.<br>
	 * On authentication the latest version of the specified application is used implicitly. An element selected from the list of available organizational positions is also chosen implicitly, in case
	 * such a selection is required.<br>
	 * Furthermore it is assumed, that the user already has an active session with accordant properties, thus a user session id gets supplied in order to enable a re-attachment upon request.
	 * 
	 * @param userName The name of the user intended to be authenticated against the master data version of the server.
	 * @param password The password of the user intended to be authenticated against the master data version of the server.
	 * @param appName The name of the application the user intends to access. No specific version is provided, the latest one available is assumed to be the one.
	 * @param userSessionId The ID of an already active user session, for which a re-attachment shall be performed, if possible.
	 * @throws IllegalArgumentException Thrown, iff the given user name is null or blank.
	 */
	public UniversalHandler(String userName, String password, String appName, String userSessionId) {
		this(ArgChecks.notBlank(userName, "userName"), password, null, null, appName, userSessionId);
	}

	/**
	 * Creates a new {@link UniversalHandler} based on the given parameters.<br>
	 * On authentication the specified application and organizational position are used implicitly.<br>
	 * Furthermore it is assumed, that the user already has an active session with accordant properties, thus a user session id gets supplied in order to enable a re-attachment upon request.
	 * 
	 * @param userName The name of the user intended to be authenticated against the master data version of the server.
	 * @param password The password of the user intended to be authenticated against the master data version of the server.
	 * @param orgPosId The ID of the organization position the user intends to use.
	 * @param appName The name of the application the user intends to access. No specific version is provided, the latest one available is assumed to be the one.
	 * @param userSessionId The ID of an already active user session, for which a re-attachment shall be performed, if possible.
	 * @throws IllegalArgumentException Thrown, iff the given user name is null or blank.
	 */
	public UniversalHandler(String userName, String password, long orgPosId, String appName, String userSessionId) {
		this(ArgChecks.notBlank(userName, "userName"), password, Long.valueOf(orgPosId), null, appName, userSessionId);
	}
	
	
	/**
	 * Creates a new {@link UniversalHandler} based on the given parameters.<br>
	 * On authentication the elements of the supplied collection are used in order to determine the organizational position to be logged into, respectively if login into multiple positions is allowed.<br>
	 * Furthermore it is assumed, that the user already has an active session with accordant properties, thus a user session id gets supplied in order to enable a re-attachment upon request.
	 * 
	 * @param password The password of the user intended to be authenticated against the master data version of the server.
	 * @param orgPosIds A {@link List} of {@link QualifiedAgent QualifiedAgents} used for both, dis-ambiguating the name of the intended user, and for identifying the organizational position to be
	 *        logged into. <b>Note:</b> Re-attachment may not succeed, if this element cannot be re-constructed from the information saved in the current user session, if there is any.
	 * @param appName The name of the application the user intends to access. No specific version is provided, the latest one available is assumed to be the one.
	 * @param userSessionId The ID of an already active user session, for which a re-attachment shall be performed, if possible.
	 * @throws IllegalArgumentException Thrown, iff the given {@link List} is null or empty.
	 */
	public UniversalHandler(String password, List<QualifiedAgent> orgPosIds, String appName, String userSessionId) {
		// The list is copied, so later changes to the caller's list do not affect this handler.
		this(null, password, null, new ArrayList<>(ArgChecks.notEmpty(orgPosIds, "orgPosIds")), appName, userSessionId);
	}
	
	/**
	 * Performs no argument checks; subclasses must keep the rules the public constructors enforce.
	 */
	protected UniversalHandler(String userName, String password, Long orgPosId, List<QualifiedAgent> orgPosIds, String appName, String userSessionId) {
		this.userName = userName;
		this.password = password;
		this.orgPosId = orgPosId;
		this.orgPosIds = orgPosIds;
		this.appName = appName;
		this.userSessionId = userSessionId;
	}

	@Override
	public Callback[] handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			// An AppNameCallback is filled as a NameCallback, so this test must come before the
			// NameCallback branch or it would receive the user name.
			if (callback instanceof AppNameCallback) {
				if (appName != null) {
					((NameCallback) callback).setName(appName);
				}
			} else if (callback instanceof NameCallback) {
				if (orgPosIds != null) {
					((NameCallback) callback).setName(orgPosIds.get(0).getAgentUserName());
				} else {
					((NameCallback) callback).setName(userName);
				}
			} else if (callback instanceof PasswordCallback) {
				// A null password leaves the callback untouched.
				if (password != null) {
					((PasswordCallback) callback).setPassword(password.toCharArray());
				}
			} else if (callback instanceof OrgPositionChoiceCallback) {
				OrgPositionChoiceCallback opcc = (OrgPositionChoiceCallback) callback;
				
				// A single position is selected if a fixed ID is given, or if the list is given
				// but only one selection is allowed; then the first list element decides, e.g.
				// agents at positions 7 and 9 select position 7.
				if (orgPosId != null || (orgPosIds != null && !opcc.allowMultipleSelections())) {
					long selectedOrgPos = (orgPosId != null) ? orgPosId.longValue() : orgPosIds.get(0).getOrgPositionID();
					
					// Only an agent offered by the callback is selected; if none has the wanted
					// position, nothing is selected.
					for (QualifiedAgent agent : opcc.getAgents()) {
						if (selectedOrgPos == agent.getOrgPositionID()) {
							opcc.addSelection(agent);
							
							break;
						}
					}
				} else if (orgPosIds != null) {
					// All list agents are added as given, whether or not the callback offers them.
					for (QualifiedAgent agent : orgPosIds) {
						opcc.addSelection(agent);
					}
				} 
			} else if (callback instanceof UserSessionIDCallback) {
				// Without a session ID the callback stays unfilled and no re-attachment is
				// requested.
				if (userSessionId != null) {
					UserSessionIDCallback usic = (UserSessionIDCallback) callback;
					
					for (QualifiedAgent agent : usic.getAgents()) {
						// With a fixed position only the first offered agent with that position
						// gets the session ID.
						if (orgPosId != null) {
							if (orgPosId.longValue() == agent.getOrgPositionID()) {
								usic.setUserSessionID(agent, userSessionId);
								
								break;
							}
						} else if (orgPosIds != null) {
							// Matching relies on the equality of QualifiedAgent, so the list
							// elements must equal the offered agents.
							if (orgPosIds.contains(agent)) {
								usic.setUserSessionID(agent, userSessionId);
							}
						} else {
							// With neither a position nor a list, every offered agent gets the
							// session ID.
							usic.setUserSessionID(agent, userSessionId);
						}
					}
				}
			}
		}
		
		// The given array is returned, with its callbacks filled in place.
		return callbacks;
	}

}
