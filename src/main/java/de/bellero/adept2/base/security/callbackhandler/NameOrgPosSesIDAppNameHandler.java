package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.callbacks.AppNameCallback;
import de.bellero.adept2.base.security.callbacks.OrgPositionChoiceCallback;
import de.bellero.adept2.base.security.callbacks.UserSessionIDCallback;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * {@link CallbackHandler} that can respond to sets of {@link Callback Callbacks} that require the user's name,
 * organizational position, user session ID, and application name.
 * <p>
 * This basically is the default, general-purpose callback handler so far as one single {@link CallbackHandler} can
 * suffice for all, system-specific login callbacks.
 * 
 */
public class NameOrgPosSesIDAppNameHandler implements AFCallbackHandler {

	private final String userName;
	private final Collection<QualifiedAgent> agents;
	private final String appName;
	private final String userSessionID;

	/**
	 * Creates a NameOrgPosSesIDAppNameHandler with the given user name, agents, user session ID and application name.
	 * 
	 * @param userName
	 *          for the user in question
	 * @param agents
	 *          which the {@link OrgPositionChoiceCallback} should be asked to select
	 * @param appName
	 *          The name of the application from the {@link Callback Callbacks} context.
	 * @param userSessionID
	 *          the user session ID.
	 */
	public NameOrgPosSesIDAppNameHandler(String userName, Collection<QualifiedAgent> agents,
			String appName, String userSessionID) {
		// Both arguments are checked before any agent is read, so a null or empty collection fails
		// here.
		ArgChecks.notBlank(userName, "userName");
		ArgChecks.notEmpty(agents, "agents");

		this.userName = userName;
		// Every agent must belong to userName. Only the user name is compared.
		for (QualifiedAgent agent : agents) {
			if (!userName.equals(agent.getAgentUserName())) {
				String msg = "All agents must have the same user name and ID!";
				throw new IllegalArgumentException(msg);
			}
		}

		// The agents are copied, so later changes to the caller's collection do not affect this
		// handler.
		this.agents = new ArrayList<QualifiedAgent>(agents);
		this.appName = appName;
		this.userSessionID = userSessionID;
	}

	/**
	 * Creates a NameOrgPosSesIDAppNameHandler using the user name of the first of the given agents.
	 * 
	 * @param agents
	 *          which the {@link OrgPositionChoiceCallback} should be asked to select. All agents must have the same user
	 *          name and ID.
	 * @param appName
	 *          The name of the application from the {@link Callback Callbacks} context.
	 * @param userSessionID
	 *          the user session ID.
	 */
	public NameOrgPosSesIDAppNameHandler(Collection<QualifiedAgent> agents,
			String appName, String userSessionID) {
		// The user name is taken from the first agent before any argument check. An empty
		// collection therefore fails with NoSuchElementException, and a null collection with
		// NullPointerException.
		this(agents.iterator().next().getAgentUserName(), agents, appName, userSessionID);
	}

	@Override
	public Callback[] handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			// Application name callbacks are checked before NameCallback so that they receive the
			// application name and not the user name.
			if (callback instanceof AppNameCallback) {
				if (appName != null)
					((NameCallback) callback).setName(appName);
			} else if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(this.userName);
			} else if (callback instanceof OrgPositionChoiceCallback) {
				// All agents are offered as choices. Selecting among them is left to the callback.
				for (QualifiedAgent agent : this.agents) {
					((OrgPositionChoiceCallback) callback).addSelection(agent);
				}
			} else if (callback instanceof UserSessionIDCallback && userSessionID != null) {
				UserSessionIDCallback usic = (UserSessionIDCallback) callback;
				for (QualifiedAgent cbAgent : usic.getAgents()) {
					// Only agents of this handler receive the session ID. Other agents requested
					// by the callback are left without one.
					if (agents.contains(cbAgent)) {
						usic.setUserSessionID(cbAgent, userSessionID);
					}
				}
			}
		}

		return callbacks;
	}
}
