package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * This interface declares and defines all methods used for the creation of model objects related to the process aspect of ADEPT2.
 * 
 */
public interface ProcessModelFactory extends CommonModelFactory
{

  /**
   * Creates an object that implements the interface {@link StructuralNodeData}.
   * 
   * @param nodeID
   *          the id of the node the structural data corresponds to
   * @param nodeType
   *          the type of the node
   * @param topologicalID
   *          the topological id of the node
   * @param branchID
   *          the branch id of the node
   * @param splitNodeID
   *          the split node id of the node
   * @param correspondingBlockNodeID
   *          the corresponding block node id of the node
   * @return the newly created object
   */
  StructuralNodeData createStructuralNodeData (int nodeID, ProcessConstants.NodeType nodeType, int topologicalID, int branchID,
      int splitNodeID, int correspondingBlockNodeID);

  /**
   * Sets whether the objects created by this {@link ProcessModelFactory} are changeable.
   * 
   * @param changeable
   *          boolean indicates whether created objects are changeable or unmodifiable
   */
  void setCreateChangeable (boolean changeable);

  /**
   * Creates an object that implements the interface {@link Node}.
   * 
   * @param id
   *          the ID of the node
   * @param name
   *          the name of the node (may be <code>null</code>)
   * @param shortName
   *          the short name of the node (may be <code>null</code>)
   * @param description
   *          the description of the node (may be <code>null</code>)
   * @param config
   *          the referenced business process
   * @param updateForAll
   *          flag determining if configuration updates should be propagated to all referencing nodes ({@link TemplateProxy}-based or not)
   *          or only to the corresponding {@link TemplateProxy}-based node
   * @param templateID
   *          chosen version of referenced process (template), null for {@link TemplateProxy}-based node
   * @param creationDate
   *          the creation date
   * @param modificationDate
   *          the modification date
   * @param executionCounts
   *          the execution counts for a specified period of time
   * @param nodeParamAccess
   *          the process data parameters
   * @param categories
   *          the categories model property
   * @param pluginData
   *          additional meta data
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  Node createNode (int id, String name, String shortName, String description, ExecutableBusinessProcess config, boolean updateForAll,
      UUID templateID, String creationDate, String modificationDate,
      Map<ActivityConstants.AccessType, Map<String, Integer>> executionCounts,
      Map<ActivityConstants.AccessType, Set<ProcessModelParameter>> nodeParamAccess, Map<String, Set<String>> categories,
      Map<String, PluginData> pluginData, Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link Edge}.
   * 
   * @param type
   *          the type of the edge
   * @param destID
   *          the destination ID
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  Edge createEdge (ProcessConstants.EdgeType type, long destID, Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link Template}
   * 
   * @param id
   *          the ID of the template
   * @param name
   *          the name of the template
   * @param shortName
   *          the short name of the template
   * @param configDesc
   *          the configuration description of the template
   * @param configVals
   *          the configuration values of the template
   * @param defaultConfigVals
   *          the default configuration values of the template
   * @param creationDate
   *          the creation date
   * @param owner
   *          the qualified agent for the current owner of the template object
   * @param modificationDate
   *          the last modification date
   * @param inputParams
   *          the input process parameters of the template
   * @param outputParams
   *          the output process parameters of the template
   * @param deltaLayer
   *          the delta layer of the template
   * @param nodes
   *          the activity nodes of the template
   * @param dataelems
   *          the data elements of the template
   * @param structEdges
   *          the structured control edges of the template
   * @param structDataEdges
   *          the structured data edges of the template
   * @param structuralData
   *          the structural information of the nodes
   * @param blockNodes
   *          the structured blocks of the template
   * @param startNodeID
   *          the ID of the start node
   * @param endNodeID
   *          the ID of the end node
   * @param description
   *          the description of the template
   * @param categories
   *          the categories model property
   * @param pluginData
   *          additional meta data
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  Template createTemplate (UUID id, String name, String shortName, ConfigurationDescription configDesc, Configuration configVals,
      Configuration defaultConfigVals, String creationDate, QualifiedAgent owner, String modificationDate,
      Set<ProcessModelParameter> inputParams, Set<ProcessModelParameter> outputParams,
      TemplateDeltaLayer deltaLayer, Collection<Node> nodes, Collection<DataElement> dataelems, Set<StructuredEdge> structEdges,
      Set<StructuredDataEdge> structDataEdges, Map<Integer, StructuralNodeData> structuralData, Map<Integer, List<Integer>> blockNodes,
      int startNodeID, int endNodeID, String description, Map<String, Set<String>> categories, Map<String, PluginData> pluginData,
      Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link TemplateReference}
   * 
   * @param id
   *          the ID of the template
   * @param name
   *          the name of the template
   * @param shortName
   *          the short name of the template
   * @param creationDate
   *          the creation date
   * @param creationAgent
   *          contains the name of the creation agent if it is known
   * @param owner
   *          the qualified agent for the current owner of the template object
   * @param inputParams
   *          the input process parameters of the template
   * @param outputParams
   *          the output process parameters of the template
   * @param categories
   *          the categories model property
   * @param pluginData
   *          additional meta data
   * @param debugAttrs
   *          additional attributes for debugging only
   * @param isreleased
   *          whether the template is released
   * @param usage
   *          the usage of the template
   * @param buildtimeState
   *          the buildtime state of the template
   * @param caninst
   *          whether the template may be instantiated
   * @param canedit
   *          whether the template may be edited
   * @param candel
   *          whether the template may be deleted
   * @param cancopy
   *          whether the template may be copied
   * @param canmig
   *          whether the template may be migrated
   * @param canexp
   *          whether the template may be exported
   * @param canlock
   *          whether the template may be locked
   * @param canunlock
   *          whether the template may be unlocked
   * @param canarchive
   *          whether the template may be archived
   * @return the newly created object
   */
  TemplateReference createTemplateReference (UUID id, String name, String shortName, String creationDate, String creationAgent,
      QualifiedAgent owner, Set<ProcessModelParameter> inputParams, Set<ProcessModelParameter> outputParams,
      Map<String, Set<String>> categories, Map<String, PluginData> pluginData, Map<String, String> debugAttrs, boolean isreleased,
      ProcessConstants.TemplateUsage usage, ProcessConstants.TemplateBuildtimeState buildtimeState, boolean caninst, boolean canedit,
      boolean candel, boolean cancopy, boolean canmig, boolean canexp, boolean canlock, boolean canunlock, boolean canarchive);

  /**
   * Creates an object that implements the interface {@link TemplateStatus}
   * 
   * @param id
   *          the ID of the object
   * @return the newly created object
   */
  TemplateStatus createDefaultTemplateStatus (UUID id);

  /**
   * Creates an object that implements the interface {@link TemplateStatus}
   * 
   * @param id
   *          the ID of the object
   * @param state
   *          the state of the template
   * @param usage
   *          the usage of the template
   * @param err
   *          error flag
   * @param warn
   *          warning flag
   * @param errText
   *          error text
   * @param inf
   *          info flag
   * @param infText
   *          infotext
   * @param note
   *          note flag
   * @param noteText
   *          notetext
   * @param lock
   *          lock flag
   * @param lockText
   *          locktext
   * @param archive
   *          archive flag
   * @param archiveText
   *          archivetext
   * @param release
   *          release flag
   * @param releaseText
   *          releasetext
   * @param dep
   *          deprecation flag
   * @param depText
   *          deprecationtext
   * @param obsolete
   *          obsolete flag
   * @param obsoleteText
   *          obsoletetext
   * @param del
   *          deletion flag
   * @param delText
   *          deletiontext
   * @param allText
   *          alltext
   * @return the newly created object
   */
  TemplateStatus createTemplateStatus (UUID id, ProcessConstants.TemplateBuildtimeState state, ProcessConstants.TemplateUsage usage,
      boolean err, boolean warn, String errText, boolean inf, String infText, boolean note, String noteText, boolean lock,
      String lockText, boolean archive, String archiveText, boolean release, String releaseText, boolean dep, String depText,
      boolean obsolete, String obsoleteText, boolean del, String delText, String allText);

  /**
   * Creates an object that implements the interface {@link TemplateProxy}
   * 
   * @param reference
   *          the template reference
   * @param seluuid
   *          the ID of the selected template version
   * @param instUUIDs
   *          the list of associated instances
   * @param uris
   *          the list of job IDs with associated agent types
   * @param dmod
   *          the last modification date in milliseconds
   * @param dload
   *          the last load date in milliseconds
   * @param lmod
   *          contains the name of the agent who last modified the process proxy
   * @param last_agent
   *          the agent who last queried/used the proxy
   * @return the newly created object
   */
  TemplateProxy createTemplateProxy (TemplateReference reference, UUID seluuid, List<UUID> instUUIDs, Set<URI []> uris, long dmod,
      long dload, String lmod, QualifiedAgent last_agent);

  /**
   * Creates an object that implements the interface {@link ProcessType}
   * 
   * @param name
   *          the name of the process type
   * @param lockedTemplate
   *          the locked template object
   * @return the newly created object
   */
  ProcessType createProcessType (String name, TemplateProxy lockedTemplate);

  /**
   * Creates an object that implements the interface {@link Instance}
   * 
   * @param id
   *          the ID of the instance
   * @param tuuid
   *          the ID of the template
   * @param name
   *          the name of the instance
   * @param migrated
   *          flag indicating if the instance has been migrated
   * @param puuid
   *          the parent instance UUID
   * @param template
   *          the template of the process instance
   * @param creator
   *          the qualified agent who created the instance
   * @param owner
   *          the qualified agent who owns the instance
   * @param agent
   *          the calling agent executing a batch job for its instances
   * @param creationDate
   *          the creation date in milliseconds
   * @param nodeStates
   *          the list of node states
   * @param nodeIterations
   *          the list of iteration counters for all nodes
   * @param nodeExecModes
   *          the list of execution modes for all nodes
   * @param nodeInstances
   *          the list of instance IDs for all nodes
   * @param nodeAgents
   *          the list of qualified agents that are assigned to the instance nodes
   * @param categories
   *          the categories model property
   * @param pluginData
   *          additional meta data
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   * @deprecated Use the variant with lightweight process iterations instead.
   * @see #createInstanceLwpIts(UUID, UUID, String, boolean, UUID, Template, QualifiedAgent, QualifiedAgent, EBPInstanceReference, long,
   *      Map, Map, Map, Map, Map, Map, Map, Map)
   */
  @Deprecated
  Instance createInstance (UUID id, UUID tuuid, String name, boolean migrated, UUID puuid, Template template, QualifiedAgent creator,
      QualifiedAgent owner, EBPInstanceReference agent, long creationDate, Map<Integer, ProcessConstants.NodeState> nodeStates,
      Map<Integer, Integer> nodeIterations, Map<Integer, ProcessConstants.ExecutionMode> nodeExecModes,
      Map<Integer, List<UUID>> nodeInstances, Map<Integer, QualifiedAgent> nodeAgents, Map<String, Set<String>> categories,
      Map<String, PluginData> pluginData, Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link Instance}
   * 
   * @param id
   *          the ID of the instance
   * @param tuuid
   *          the ID of the template
   * @param name
   *          the name of the instance
   * @param migrated
   *          flag indicating if the instance has been migrated
   * @param puuid
   *          the parent instance UUID
   * @param template
   *          the template of the process instance
   * @param creator
   *          the qualified agent who created the instance
   * @param owner
   *          the qualified agent who owns the instance
   * @param agent
   *          the calling agent executing a batch job for its instances
   * @param creationDate
   *          the creation date in milliseconds
   * @param nodeStates
   *          the list of node states
   * @param nodeIterations
   *          the list of iteration counters for all nodes
   * @param nodeExecModes
   *          the list of execution modes for all nodes
   * @param nodeInstances
   *          the lightweight process iteration to automatic nested subproceses iteration to instance IDs mapping for all nodes
   * @param nodeAgents
   *          the list of qualified agents that are assigned to the instance nodes
   * @param categories
   *          the categories model property
   * @param pluginData
   *          additional meta data
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  Instance createInstanceLwpIts (UUID id, UUID tuuid, String name, boolean migrated, UUID puuid, Template template,
      QualifiedAgent creator, QualifiedAgent owner, EBPInstanceReference agent, long creationDate,
      Map<Integer, ProcessConstants.NodeState> nodeStates, Map<Integer, Integer> nodeIterations,
      Map<Integer, ProcessConstants.ExecutionMode> nodeExecModes, Map<Integer, Map<Integer, List<UUID>>> nodeInstances,
      Map<Integer, QualifiedAgent> nodeAgents, Map<String, Set<String>> categories, Map<String, PluginData> pluginData,
      Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link InstanceReference}
   * 
   * @param id
   *          the ID of the instance
   * @param tuuid
   *          the ID of the template
   * @param name
   *          the name of the instance
   * @param migrated
   *          flag indicating whether migration is allowed
   * @param reference
   *          the template reference
   * @param creator
   *          the qualified agent who created the instance
   * @param owner
   *          the qualified agent who owns the instance
   * @param creationDate
   *          the creation date in milliseconds
   * @param parentID
   *          the parent instance ID
   * @param status
   *          the current state of the instance
   * @param categories
   *          the categories model property
   * @param pluginData
   *          additional meta data
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  InstanceReference createInstanceReference (UUID id, UUID tuuid, String name, boolean migrated, TemplateReference reference,
      QualifiedAgent creator, QualifiedAgent owner, long creationDate, UUID parentID, ProcessConstants.InstanceExecutionStatus status,
      Map<String, Set<String>> categories, Map<String, PluginData> pluginData, Map<String, String> debugAttrs);

  /**
   * As {@link #createInstanceReference(UUID, UUID, String, boolean, TemplateReference, QualifiedAgent, QualifiedAgent, long, UUID,
   * ProcessConstants.InstanceExecutionStatus, Map, Map, Map)} with the ID of the template the instance was created from.
   */
  InstanceReference createInstanceReference (UUID id, UUID logID, String name, boolean modified, UUID baseTemplateID,
      TemplateReference reference, QualifiedAgent supervisor, QualifiedAgent initiator, long creationTime, UUID parentID,
      ProcessConstants.InstanceExecutionStatus status, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
      Map<String, String> userAttributes);

  /**
   * Creates an object that implements the interface {@link InstanceHistories}
   * 
   * @param id
   *          the ID of the instance
   * @param history
   *          the instance history document
   * @param changes
   *          the instance changes document
   * @return the newly created object
   */
  InstanceHistories createInstanceHistories (UUID id, Document history, Document changes);

  /**
   * Creates an object that implements the interface {@link EBPInstanceReference}
   * 
   * @param type
   *          the type of the referenced instance
   * @param uuid
   *          the UUID of the referenced instance
   * @param tempID
   *          the UUID of the template corresponding to the referenced instance
   * @param pid
   *          the parent instance
   * @param iterID
   *          the iteration counter
   * @param nestedIdx
   *          the index of the nested instance
   * @param jobIDs
   *          the jobIDs (nested into agentType:jobID pairs) for the instance
   * @return the newly created object
   */
  EBPInstanceReference createEBPInstanceReference (EBPType type, UUID uuid, UUID tempID, UUID pid, int iterID, int nestedIdx,
      URI [] jobIDs);

  /**
   * Creates an object that implements the interface {@link EBPInstanceReference}
   * 
   * @param type
   *          the type of the referenced instance
   * @param uuid
   *          the UUID of the referenced instance
   * @param tempID
   *          the UUID of the referenced instance's template
   * @param pid
   *          the parent instance
   * @param iterID
   *          the iteration number
   * @param nestedIdx
   *          the index of the nested instance
   * @param jobIDs
   *          the jobIDs (nested into agentType:jobID pairs) for the LWP instance
   * @return the newly created object
   */
  EBPInstanceReference createEBPInstanceReference (EBPType type, UUID uuid, UUID tempID, UUID pid, int iterID, int nestedIdx,
      URI [] nestedIdx2, URI [] jobIDs);

  /**
   * Creates an object that implements the interface {@link EBPInstanceReference}
   * 
   * @param nodeID
   *          the ID of the node the instance is assigned to
   * @param instance
   *          the instance itself
   * @param jobIDs
   *          the nested EBPs (nested into agentType:jobID pairs) assigned to the instance
   * @return the newly created object
   */
  EBPInstanceReference createEBPInstanceReference (int nodeID, Instance instance, URI [] jobIDs);

  /**
   * Creates an object that implements the interface {@link InstanceStatus}
   * 
   * @param id
   *          the ID of the object
   * @param migrationStatus
   *          the current status of migration
   * @param migrationText
   *          the human-readable text of the current migration status
   * @param executionStatus
   *          the current status of execution
   * @param executionText
   *          the human-readable text of the current execution status
   * @return the newly created object
   */
  InstanceStatus createInstanceStatus (UUID id, ProcessConstants.InstanceMigrationStatus migrationStatus, String migrationText,
      ProcessConstants.InstanceExecutionStatus executionStatus, String executionText);

  /**
   * Creates an object that implements the interface {@link InstanceStatus}
   * 
   * @param id
   *          the ID of the object
   * @param migrationStatus
   *          the current status of migration
   * @param migrationTime
   *          the last request time in milliseconds
   * @param migrationText
   *          the human-readable text of the current migration status
   * @param executionStatus
   *          the current status of execution
   * @param executionTime
   *          the last request time in milliseconds
   * @param executionText
   *          the human-readable text of the current execution status
   * @return the newly created object
   */
  InstanceStatus createInstanceStatus (UUID id, ProcessConstants.InstanceMigrationStatus migrationStatus, long migrationTime,
      String migrationText, ProcessConstants.InstanceExecutionStatus executionStatus, long executionTime, String executionText);

  /**
   * Creates an object that implements the interface {@link ProcessModelParameter}
   * 
   * @param name
   *          the name of the activity parameter
   * @param shortName
   *          the short name of the activity parameter
   * @param adeptDT
   *          the data type of the activity parameter
   * @param description
   *          the description of the process model parameter
   * @param uuid
   *          the ID of the corresponding data element
   * @param mand
   *          flag indicating if the parameter is mandatory
   * @param ro
   *          flag indicating whether the parameter is read-only
   * @param hidden
   *          flag indicating if the parameter is hidden
   * @param df
   *          the default value of the process model parameter
   * @param conf
   *          the configuration properties assigned to the process model parameter
   * @param activityInfo
   *          the additional activity information to describe the activity parameter
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  ProcessModelParameter createProcessModelParameter (String name, String shortName, ProcessConstants.AdeptDataType adeptDT,
      String description, UUID uuid, boolean mand, boolean ro, boolean hidden, String df, ActivityConfiguration conf,
      PluginDataContainer activityInfo, Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link ChangeableActivityConfiguration}
   * 
   * @param config
   *          the {@link ActivityConfiguration} to be copied
   * @return the newly created object
   */
  ChangeableActivityConfiguration createConfiguration (ActivityConfiguration config);

  /**
   * Creates an object that implements the interface {@link DataElement}
   * 
   * @param dataElemID
   *          the data element ID
   * @param name
   *          the data element name
   * @param dataElemDT
   *          the data element data type
   * @param description
   *          the data element description
   * @param initvalue
   *          the data element initial value
   * @param tuuid
   *          the template ID if the data element occurs in a template
   * @param puuid
   *          the process ID if the data element occurs in an instance
   * @param mand
   *          flag indicating if the data element is mandatory
   * @param hidden
   *          flag indicating if the data element is hidden
   * @param catagories
   *          the categories model property
   * @param pluginData
   *          additional meta data
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  DataElement createDataElement (int dataElemID, String name, ProcessConstants.AdeptDataType dataElemDT, String description,
      String initvalue, UUID tuuid, UUID puuid, boolean mand, boolean hidden, Map<String, Set<String>> catagories,
      Map<String, PluginData> pluginData, Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link DataEdge}
   * 
   * @param type
   *          the type of the data edge
   * @param opt
   *          flag indicating if it is optional with respect to correctness
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  DataEdge createDataEdge (ActivityConstants.AccessType type, boolean opt, Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link ReferencedProcess}
   * 
   * @param tuuid
   *          the template ID of the corresponding nested process template
   * @param selected
   *          flag indicating if specific process is chosen
   * @param configValues
   *          the configuration values assigned to the referenced process
   * @param defaultConfDelta
   *          the default configuration values for changes
   * @param modeConfig
   *          the execution control properties of the process node
   * @param inputParams
   *          the input process model parameters of the referenced process
   * @param outputParams
   *          the output process model parameters of the referenced process
   * @param pidata
   *          the plugin data associated with this process
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  ReferencedProcess createReferencedProcess (UUID tuuid, boolean selected, Configuration configValues, Configuration defaultConfDelta,
      ExecutionControlProperties modeConfig, Set<ProcessModelParameter> inputParams, Set<ProcessModelParameter> outputParams,
      PluginDataContainer pidata, Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link EmbeddedProcess}
   * 
   * @param template
   *          the template of the embedded process
   * @param oid
   *          the unique process ID
   * @param cid
   *          the chosen context ID
   * @param configValues
   *          the configuration values assigned to the embedded process
   * @param defaultConfDelta
   *          the default configuration values for changes
   * @param modeConfig
   *          the execution control properties of the process node
   * @param pidata
   *          the plugin data associated with this process
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  EmbeddedProcess createEmbeddedProcess (Template template, UUID oid, UUID cid, Configuration configValues,
      Configuration defaultConfDelta, ExecutionControlProperties modeConfig, PluginDataContainer pidata, Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link VariableParallelismEBP}
   * 
   * @param lwp
   *          the lightweight process of the embedded process
   * @param selSubset
   *          the selection subset of the embedded process
   * @param cVals
   *          the configuration values assigned to the referenced activity
   * @param defaultConfDelta
   *          the default configuration values for changes
   * @param modeConfig
   *          the execution control properties of the activity node
   * @param inputParams
   *          the input process model parameters of the referenced activity
   * @param outputParams
   *          the output process model parameters of the referenced activity
   * @param pidata
   *          the plugin data associated with this activity
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  VariableParallelismEBP createVariableParallelismEBP (LightWeightProcess lwp, Set<ProcessModelParameter> selSubset,
      Configuration cVals, Configuration defaultConfDelta, ExecutionControlProperties modeConfig, Set<ProcessModelParameter> inputParams,
      Set<ProcessModelParameter> outputParams, PluginDataContainer pidata, Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link Activity}
   * 
   * @param auuid
   *          the activity ID
   * @param name
   *          the activity name
   * @param shortName
   *          the short name of the activity
   * @param description
   *          the activity description
   * @param author
   *          the activity author
   * @param version
   *          the activity version
   * @param filename
   *          the filename of the activity
   * @param oldjars
   *          the list of jars from the old format
   * @param classloadertype
   *          the type of the class loader
   * @param binary
   *          the byte string of a jar package the activity belongs to
   * @param className
   *          the qualified class name of the java class implementing the activity model
   * @param execmode
   *          the execution mode assigned to the activity
   * @param releasedState
   *          flag indicating if the activity is released
   * @param lock
   *          flag indicating whether the activity is locked for changes
   * @param uuid
   *          the activity implementation ID
   * @param overrides
   *          the map of (LocallyOverrideableActivityAttribute, ActivityModelEntityType) pairs
   * @param activityInfo
   *          the activity info object
   * @param conf
   *          the activity configuration object
   * @param paramchangePol
   *          the parameter change policy of the activity
   * @param inputParams
   *          the input process model parameters of the activity
   * @param outputParams
   *          the output process model parameters of the activity
   * @param pidata
   *          the plugin data map of the activity
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  Activity createActivity (UUID auuid, String name, String shortName, String description, String author, String version, String filename,
      Map<ActivityConstants.ActivityModelEntityType, List<String>> oldjars, ClassLoaderUsage classloadertype, byte [] binary,
      String className, ExecutionControlProperties execmode, boolean releasedState, boolean lock, UUID uuid,
      Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> overrides,
      ActivityConfiguration activityInfo, ActivityConfiguration conf, ParameterChangePolicy paramchangePol,
      Set<ProcessModelParameter> inputParams, Set<ProcessModelParameter> outputParams, PluginDataContainer pidata,
      Map<String, String> debugAttrs);

  /**
   * Creates an object that implements the interface {@link DecisionActivity}
   * 
   * @param auuid
   *          the activity ID
   * @param name
   *          the activity name
   * @param shortName
   *          the short name of the activity
   * @param description
   *          the activity description
   * @param author
   *          the activity author
   * @param version
   *          the activity version
   * @param filename
   *          the filename of the activity
   * @param oldjars
   *          the list of jars from the old format
   * @param classloadertype
   *          the type of the class loader
   * @param binary
   *          the byte string of a jar package the activity belongs to
   * @param className
   *          the qualified class name of the java class implementing the activity model
   * @param execmode
   *          the execution mode assigned to the activity
   * @param releasedState
   *          flag indicating if the activity is released
   * @param lock
   *          flag indicating whether the activity is locked for changes
   * @param uuid
   *          the activity implementation ID
   * @param overrides
   *          the map of (LocallyOverrideableActivityAttribute, ActivityModelEntityType) pairs
   * @param activityInfo
   *          the activity info object
   * @param conf
   *          the activity configuration object
   * @param paramchangePol
   *          the parameter change policy of the activity
   * @param inputParams
   *          the input process model parameters of the activity
   * @param outputParams
   *          the output process model parameters of the activity
   * @param pidata
   *          the plugin data map of the activity
   * @param debugAttrs
   *          additional attributes for debugging only
   * @param dec_param
   *          the decision parameter of the decision activity
   * @param dec_spec
   *          the map of the decision specifications of the decision activity
   * @return the newly created object
   */
  DecisionActivity createDecisionActivity (UUID auuid, String name, String shortName, String description, String author, String version,
      String filename, Map<ActivityConstants.ActivityModelEntityType, List<String>> oldjars, ClassLoaderUsage classloadertype,
      byte [] binary, String className, ExecutionControlProperties execmode, boolean releasedState, boolean lock, UUID uuid,
      Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> overrides,
      ActivityConfiguration activityInfo, ActivityConfiguration conf, ParameterChangePolicy paramchangePol,
      Set<ProcessModelParameter> inputParams, Set<ProcessModelParameter> outputParams, PluginDataContainer pidata,
      Map<String, String> debugAttrs, ProcessModelParameter dec_param, Map<Long, Collection<DecisionStatement>> dec_spec);

  /**
   * Creates an object that implements the interface {@link DecisionActivity}
   * 
   * @param activity
   *          the activity the decision activity is based on
   * @param dec_param
   *          the decision parameter
   * @param dec_spec
   *          the decision specifications
   * @return the newly created object
   */
  DecisionActivity createDecisionActivity (Activity activity, ProcessModelParameter dec_param,
      Map<Long, Collection<DecisionStatement>> dec_spec);

  /**
   * Creates an object that implements the interface {@link DecisionStatement}
   * 
   * @param statement
   *          the statement of the decision statement
   * @param description
   *          the description of the decision statement
   * @param id
   *          the ID of the decision statement
   * @param categories
   *          the categories model property
   * @param pidata
   *          the plugin data
   * @param debugAttrs
   *          additional attributes for debugging only
   * @return the newly created object
   */
  DecisionStatement createDecisionStatement (String statement, String description, long id, Map<String, Set<String>> categories,
      Map<String, PluginData> pidata, Map<String, String> debugAttrs);

  /**
   * Creates a null object that implements the interface {@link Template}.
   * 
   * @param owner
   *          the owner of the template
   * @return the newly created object
   */
  Template createNullTemplate (QualifiedAgent owner);

  /**
   * Creates an object that implements the interface {@link StructuredEdge}.
   * 
   * @param  edge
   *          the edge to wrap into a structured edge
   * @param  srcID
   *          the source node ID
   * @param  destID
   *          the destination node ID
   * @return the newly created object
   */
  StructuredEdge createStructuredEdge (Edge edge, int srcID, int destID);

  /**
   * Creates an object that implements the interface {@link StructuredDataEdge}.
   * 
   * @param  edge
   *          the edge to wrap into a structured edge
   * @param  nodeID
   *          the node ID
   * @param  connectorID
   *          the connector ID
   * @param  dataElemID
   *          the data element ID
   * @return the newly created object
   */
  StructuredDataEdge createStructuredDataEdge (DataEdge edge, int nodeID, int connectorID, int dataElemID);

  /**
  *
  * Interface representing the structural information the node corresponds to.
  */
  public interface StructuralNodeData
  {
    /**
     * 
     * @return the ID of the corresponding node
     */
    int getNodeID ();

    /**
     * @return the node type of the node
     */
    ProcessConstants.NodeType getNodeType ();

    /**
     * @return the topological ID of the node
     */
    int getTopologicalID ();

    /**
     * @return the branch ID of the node
     */
    int getBranchID ();

    /**
     * @return the ID of the split node of the structured block the node is located in
     */
    int getSplitNodeID ();

    /**
     * @return the ID of the corresponding block node
     */
    int getCorrespondingBlockNodeID ();
  }

}
