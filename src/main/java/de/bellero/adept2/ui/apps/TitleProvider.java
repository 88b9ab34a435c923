package de.bellero.adept2.ui.apps;

import de.bellero.adept2.Activator;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.core.client.ClientService;

import java.util.Locale;

import nl.GlobalMessagesLoader;

/**
 * Builds window titles of the form "app user (position) @ cluster", or "app <logged-off text> @
 * cluster" when no agent is set.
 */
public class TitleProvider {

    /**
     * Returns the title for an ADEPT client application.
     * 
     * @param appName
     *            the application name
     * @param cs
     *            the client service instance providing the information
     * @return the application title
     */
    public static String getAppTitle(String appName, ClientService cs) {
        RichAgent actAgent = cs.getActiveAgent();
        // Locale.ROOT is the fallback when nobody is logged in. Here the locale only picks the
        // logged-off text.
        Locale locale = actAgent != null ? actAgent.getLocale() : Locale.ROOT;
        return getAppTitle(appName, cs.getActiveAgent(), locale, cs.getClusterName());
    }

    /**
     * Returns the title for an ADEPT client application.
     * 
     * @param appName
     *            the application name
     * @param agent
     *            the active agent, can be {@code null}
     * @param locale
     *            the locale used to retrieve the localized String information
     * @param clusterName
     *            the cluster name to use, can be {@code null}. In the latter case the cluster name of the local
     *            ADEPT server is used.
     * @return the application title
     */
    public static String getAppTitle(String appName, RichAgent agent, Locale locale, String clusterName) {
        // For example: "Worklist user1 (Clerk) @ main".
        StringBuilder sb = new StringBuilder(appName).append(" "); //$NON-NLS-1$
        if (agent != null) {
            sb.append(agent.getQualifiedAgent().getAgentUserName()).append(" ("); //$NON-NLS-1$
            sb.append(agent.getQualifiedAgent().getOrgPositionName()).append(")"); //$NON-NLS-1$
        } else {
            sb.append(GlobalMessagesLoader.forLocale(locale).getString("Agent.LoggedOff")); //$NON-NLS-1$
        }
        if (clusterName == null) {
            // A null cluster name falls back to the cluster of the activator's full client
            // service.
            clusterName = Activator.getDefault().getFullService().getClusterName();
        }
        sb.append(" @ ").append(clusterName); //$NON-NLS-1$
        return sb.toString();
    }
}
