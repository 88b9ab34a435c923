/*
 * Gathers the execution manager's calls. Getters marked @ProxyFollow hand out the separate
 * interfaces for activities, instances, the worklist and monitoring. The other calls locate
 * managers for an instance, derive sessions from a parent session, archive templates and
 * instances, expose factories, and read or write configuration values. The URI lookups and
 * getRuntimeManager by URIs can throw ServiceNotKnownException.
 */
package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.configuration2.Configuration;

/**
 * Der Execution Manager: fuehrt die Prozessinstanzen aus und bietet die Schnittstellen zum Starten, Beenden und Steuern von Aktivitaeten und Instanzen.
 */
@ProxyAllow
public interface ExecutionManager extends ADEPT2Service {

  /**
   * Both take any number of capability names; the first checks for at least one of them, the
   * second for all.
   */
  boolean sessionHasOneCapability(SessionToken session, String... capabilities);

  boolean sessionHasAllCapabilities(SessionToken session, String... capabilities);

  @ProxyFollow
  ActivityStarting getActivityStarting();

  @ProxyFollow
  ActivityTermination getActivityTermination();

  @ProxyFollow
  ActivityExecutionControl getActivityExecutionControl();

  @ProxyFollow
  InstanceControl getInstanceControl();

  @ProxyFollow
  WorklistInteraction getWorklistInteraction();

  @ProxyFollow
  InstanceExecutionMonitor getInstanceExecutionMonitor();

  /**
   * These return URI arrays, not manager objects; the first looks up the process manager by
   * instance ID, the second by an instance log ID.
   */
  URI[] getProcessManager(SessionToken session, UUID instanceID) throws ServiceNotKnownException;

  URI[] getProcessManagerLogId(SessionToken session, UUID instLogId) throws ServiceNotKnownException;

  URI[] getDataManager(SessionToken session, UUID instanceID) throws ServiceNotKnownException;

  /**
   * Archiving returns UUID collections and UUID-to-UUID maps, and can fail with template-state,
   * instance-state or data-consistency exceptions.
   */
  SerialisablePair<Collection<UUID>, Map<UUID, UUID>> archiveTemplate(SessionToken parentSession, UUID templateID) throws InvalidTemplateStateException, InvalidInstanceStateException, DataConsistencyException;

  Map<UUID, UUID> archiveInstance(SessionToken parentSession, UUID instanceID) throws InvalidInstanceStateException, DataConsistencyException;

  /**
   * Each derives a new token from a parent session: a new session, a privileged sub-session or a
   * plain sub-session.
   */
  SessionToken newSession(SessionToken parentSession);

  SessionToken privilegedSubSession(SessionToken parentSession);

  SessionToken subSession(SessionToken parentSession);

  /**
   * Builds a substitute session from the caller's session and the substituted party's signed
   * token; an integrity failure raises SecurityTokenIntegrityException.
   */
  SessionToken newSubstituteSession(SessionToken session, SignedSecurityToken substitutedSession, Map<String, String> addAttrs) throws SecurityTokenIntegrityException;

  /**
   * Serialising and deserialising convert a security token to a string and back; deserialising
   * yields the signed token.
   */
  String serialiseSecurityToken(SessionToken sessionToken) throws SecurityTokenIntegrityException, IOException;

  SignedSecurityToken deserialiseSecurityToken(String secToken) throws ClassNotFoundException, IOException;

  EBPInstanceReference getEbpIRForInstance(ExecutableInstance instance);

  Pair<String, Map<String, String>> getLocalisedInstanceName(SessionToken session, Template template, InputDataContainer dataContainer, PluginData existLocals);

  URI[] getMergedUris();

  ADEPT2DefaultComponentFactory getADEPT2DefaultComponentFactory();

  ExecutionFactory getExecutionFactory();

  ProcessModelFactory getProcessModelFactory();

  SystemDataFormatterFactory getFormatterFactory();

  OrgModelManager getOrgModelManager();

  /**
   * Unlike the URI lookups above, these two return the managers themselves.
   */
  ProcessManager getProcessManager();

  DataManager getDataManager();

  ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID);

  DataManager getResolvedDataManager(SessionToken session, UUID instanceID);

  UpdateManager getUpdateManager(SessionToken session);

  RuntimeManager getSubprocessManager(SessionToken session, EBPInstanceReference ebpInstanceRef);

  /**
   * Two ways to reach a runtime manager: from URIs, which can fail with ServiceNotKnownException,
   * or from an activity reference.
   */
  RuntimeManager getRuntimeManager(SessionToken session, URI[] uris) throws ServiceNotKnownException;

  RuntimeManager getRuntimeManager(SessionToken parentSession, EBPInstanceReference ebpIR);

  @ProxyFollow
  InstanceChanging getInstanceChanging();

  ModelViewerProvider getPluginRegistry();

  Filter getInitialInstStatusFilter();

  Filter getRunningInstStatusFilter();

  /**
   * Configuration values are read and written by key as strings under a session; writing can fail
   * with ConfigurationException.
   */
  String getConfigurationValue(SessionToken session, String key);

  void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException;

  ExecutionManagerMXBean getMBean();

  boolean getManualDecisionSelection();

  long getAutoStartDelay();

  long getAbortionTimeout();

  String getDefaultEnquiryRecipientsSAR();

  /** @return the configuration of this execution manager */
  Configuration getConfiguration(SessionToken session);
}
