package de.bellero.adept2.core.client;

import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * An ADEPT2-client interface for all client side access to ADEPT2-services.
 *
 */
public interface ClientService extends ADEPT2Service, RemoteClient {

  /**
   * Get all locales supported by this client.
   *
   * @return The locales
   */
  Locale[] getAvailableLocales();

  /**
   * Returns a thread pool to be used for asynchronous operations.
   *
   * @return The thread pool
   */
  ExecutorService getExecutorService();

  /**
   * Returns a scheduled thread pool executor to be used for timed, periodically repeated
   * or delayed operations.
   *
   * @return The thread pool
   */
  LoggingScheduledThreadPoolExecutor getScheduledExecutorService();

  /**
   * Check if a certain service is currently connected.
   *
   * @param serviceName Service name, e.g., {@link SystemConstants#SRV_PROCESS}.
   * @return <code>true</code> if connected, otherwise <code>false</code>
   */
  boolean isConnected(String serviceName);

  /**
   * Try to connect to all services.
   *
   * @return <code>true</code> if there are some services that could not connect,
   *         <code>false</code> if all were connected successfully
   */
  boolean connectAll();

  /**
   * Disconnects all services.
   */
  void disconnectAll();

  /**
   * Register a listener for a specific service that listens to its status changes.
   * The listener will be informed immediately if the service is currently available
   * or unavailable. The call returns the current status of the service.
   *
   * @param service
   *            ADEPT2 service from the list provided by {@link SystemConstants#SYSTEM_SCOPE}
   * @param sl
   *            A listener for the service
   * @return True if the service is currently available, false otherwise
   */
  boolean addServiceStateListener(ADEPT2Service service, ServiceStateListener sl);

  /**
   * Unregister a listener that listens to the status changes of a certain service.
   *
   * @param service
   *            ADEPT2 service from the list provided by {@link SystemConstants#SYSTEM_SCOPE}
   * @param sl
   *            A listener for the service
   */
  void removeServiceStateListener(ADEPT2Service service, ServiceStateListener sl);

  /**
   * Register an arbitrary list of agents, loosing all previously registered agents.
   * <br>
   * Note that the agents are authenticated during their registration. Each agent will automatically
   * get one session of each type available in the system.
   *
   * @param cfs An arbitrary number of client session factories; can be <code>null</code>
   */
  void setAuthenticatedAgents(ClientSessionFactory... cfs);

  /**
   * Register an arbitrary list of agents, loosing all previously registered agents.
   * <br>
   * Note that the agents are authenticated during their registration. Each agent will automatically
   * get one session of each type available in the system.
   *
   * @param agents An arbitrary number of agents; can be <code>null</code>, but at least one user-agent
   *        should be contained
   * @return The registered agents in a qualified form.
   */
  RichAgent[] agentsChanged(QualifiedAgent... agents);

  /**
   * Log off all current agents and destroy the current global authentication data.
   */
  void logoff();

  /**
   * Get all agents that are currently registered for this client.
   *
   * @return The agents
   */
  RichAgent[] getAuthenticatedAgents();

  /**
   * Get the currently selected agent.
   *
   * @return The active agent
   */
  RichAgent getActiveAgent();

  /**
   * Change the active agent and report the change to potential listeners.
   *
   * @param agent An agent that was registered previously
   */
  void setActiveAgent(QualifiedAgent agent);

  /**
   * Register a new listener for changes of the active agent.
   *
   * @param listener A new listener
   */
  void addActiveAgentListener(ActiveAgentChangedListener listener);

  /**
   * Unregister a listener for changes of the active agent.
   *
   * @param listener An already registered listener
   */
  void removeActiveAgentListener(ActiveAgentChangedListener listener);

  /**
   * Report changes in the selection of GUI elements to a potential listeners.
   *
   * @param e An event to be processed by listeners, can be <code>null</code>
   */
  void guiSelectionChanged(SelectedGUIElementChangedEvent e);

  /**
   * Register a new listener for changes of the user GUI selection.
   *
   * @param listener A new listener
   */
  void addGUIListener(SelectedGUIElementChangedListener listener);

  /**
   * Unregister a listener for changes of the user GUI selection.
   *
   * @param listener An already registered listener
   */
  void removeGUIListener(SelectedGUIElementChangedListener listener);

  /**
   * Get the current session token for active agent or a token for the default agent.
   *
   * @return The session for the active agent
   */
  SessionToken getSessionToken();

  /**
   * Get the current session token for active agent or a token for the default agent.
   *
   * @param attr Optional session attributes, can be <code>null</code>
   * @return The session for the active agent
   */
  SessionToken getSessionToken(Map<String,String> attr);

  /**
   * Get the current session token for a specific agent or a token for the default agent.
   *
   * @param agent An authenticated agent
   * @return The session of the agent
   */
  SessionToken getSessionToken(QualifiedAgent agent);

  /**
   * Get the current session token for a specific agent or a token for the default agent.
   *
   * @param agent An authenticated agent
   * @param attr Optional session attributes, can be <code>null</code>
   * @return The session of the agent
   */
  SessionToken getSessionToken(QualifiedAgent agent, Map<String,String> attr);

  /**
   * Create a new filter factory for filtered data retrieval.
   *
   * @return A new filter factory
   */
  FilterFactory getFilterFactory();

  /**
   * The localisation factory to be used for localised messages.
   *
   * @return The localisation factory
   */
  LocalisationFactory getLocalisationFactory();

  /**
   * The formatterFactory to be used for formatting system-data and errors.
   *
   * @return The formatter factory
   */
  SystemDataFormatterFactory getFormatterFactory();

  /**
   * Provides the session management service.
   * <br>
   * This method may return a service even if the {@link #getAvailableServices()} does not explicitly provide this information.
   *
   * @return The session management service
   */
  Authentication getAuthentication();

  /**
   * Provides the global licence manager which internally contacts the licence server.
   * <br>
   * The method {@link #connectAll()} need not be called to work with the session management service.
   *
   * @return The global {@link LicenceManager}
   * @throws ServiceNotKnownException Thrown if {@link LicenceManager#FEATURE_NAME} is not provided
   */
  LicenceManager getLicenceManager() throws ServiceNotKnownException;

  /**
   * Returns the name of the ADEPT cluster the client is currently connected to.
   * This is currently the same sa the PAIS name - if different names are required
   * in the future, this method needs to be changed to take an additional parameter
   * indicating the queried type of name.
   *
   * @return The cluster name
   */
  String getClusterName();

  /**
   * A means to be informed if services become available or unavailable.
   */
  interface ServiceStateListener {

    /**
     * Is called if the service becomes available. Not called if the service
     * was already available prior the registration of the listener.
     *
     * @param api the service is provided for
     * @param resource Description of the service
     * @param service The actual client service stub
     * @param timeStamp System time when the service went available
     */
    void isAvailable(Class<? extends ADEPT2Service> api, URI resource[], ADEPT2Service service, long timeStamp);

    /**
     * Informs about an unavailable service. Not called if the service is already
     * unavailable prior the listener registration.
     *
     * @param api the service is provided for
     * @param resource Description of the service
     * @param service The actual client service stub
     * @param timeStamp System time when the service was lost
     */
    void isUnavailable(Class<? extends ADEPT2Service> api, URI resource[], ADEPT2Service service, long timeStamp);
  }

  /**
   * Implementations of this interfaces will be informed iff
   * the active agent is changed.
   */
  interface ActiveAgentChangedListener {

    /**
     * This method is called iff the active agent changes. It does not change its behaviour if called
     * within an actual thread of the reported agent(s).
     *
     * @param oldAgent The old agent or null, if none was active previously
     * @param oldToken The agent's session token or null, if there is no token or no old agent
     * @param newAgent The new agent or null, if no agent is active anymore
     * @param newToken A new token for the agent or null, if there is no token or no new agent
     */
    void activeAgentChanged(RichAgent oldAgent, SessionToken oldToken, RichAgent newAgent, SessionToken newToken);
  }
}
