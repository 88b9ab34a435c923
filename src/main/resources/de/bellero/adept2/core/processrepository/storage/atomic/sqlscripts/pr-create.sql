-- pr-create.sql
-- Creates the tables of the SQL process repository storage in their latest version.
-- Executed through SQLTools.runSQLScript, which replaces the {type ...} escapes.

CREATE TABLE PR_Template (
  IDHigh {type BIGINT} NOT NULL,
  IDLow {type BIGINT} NOT NULL,
  Description {type LONGVARCHAR},
  InstanceNameTemplate {type VARCHAR(1000)},
  Name {type VARCHAR(255)},
  ProcessType {type VARCHAR(255)},
  SupervisorAgentID {type BIGINT},
  SupervisorAgentName {type VARCHAR(255)},
  SupervisorOrgPosID {type BIGINT},
  SupervisorOrgPosName {type VARCHAR(255)},
  Version {type VARCHAR(255)},
  TemplateXML {type LONGVARCHAR},
  CONSTRAINT PR_Template_PK PRIMARY KEY (IDHigh, IDLow)
);

CREATE TABLE PR_TemplateStatus (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  BuildtimeState {type INTEGER},
  StarterRule {type LONGVARCHAR},
  TlOutdated {type BOOLEAN},
  SpOutdated {type BOOLEAN},
  SubProcessUsage {type INTEGER},
  TopLevelUsage {type BOOLEAN},
  TlInstantiable {type BOOLEAN},
  SpInstantiable {type BOOLEAN},
  Derivable {type BOOLEAN},
  TlInstChangeable {type BOOLEAN},
  SpInstChangeable {type BOOLEAN},
  TlInstMigratable {type BOOLEAN},
  SpInstMigratable {type BOOLEAN},
  TlOutdatedComment {type LONGVARCHAR},
  SpOutdatedComment {type LONGVARCHAR},
  TlInstantiableComment {type LONGVARCHAR},
  SpInstantiableComment {type LONGVARCHAR},
  DerivableComment {type LONGVARCHAR},
  TlInstChangeableComment {type LONGVARCHAR},
  SpInstChangeableComment {type LONGVARCHAR},
  TlInstMigratableComment {type LONGVARCHAR},
  SpInstMigratableComment {type LONGVARCHAR},
  CONSTRAINT PR_TemplateStatus_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PR_TemplateLocks (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  LockingAgentID {type BIGINT},
  LockingAgentName {type VARCHAR(255)},
  LockingOrgPosID {type BIGINT},
  LockingOrgPosName {type VARCHAR(255)},
  LockCount {type INTEGER},
  CONSTRAINT PR_TemplateLocks_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PR_TemplateUA (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PR_TemplateUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, UAKey)
);

CREATE TABLE PR_TemplatePlugins (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  CONSTRAINT PR_TemplatePlugins_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PR_TemplateConfig (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  ConfigType {type INTEGER} NOT NULL,
  ConfigName {type VARCHAR(255)} NOT NULL,
  ConfigValue {type LONGVARCHAR},
  ConfigFixed {type BOOLEAN},
  CONSTRAINT PR_TemplateConfig_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, ConfigType, ConfigName)
);

CREATE TABLE PR_TemplateConfigDesc (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  EntryName {type VARCHAR(255)} NOT NULL,
  DataType {type INTEGER},
  Description {type LONGVARCHAR},
  Mandatory {type BOOLEAN},
  DefaultValue {type LONGVARCHAR},
  CONSTRAINT PR_TemplateConfigDesc_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName)
);

CREATE TABLE PR_TemplateConfigDescUA (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  EntryName {type VARCHAR(255)} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PR_TemplateConfigDescUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName, UAKey)
);

CREATE TABLE PR_TemplateConfigDescPlugins (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  EntryName {type VARCHAR(255)} NOT NULL,
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  CONSTRAINT PR_TemplateConfigDescPlugin_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PR_TemplateConfigDescRestr (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  EntryName {type VARCHAR(255)} NOT NULL,
  RestrictionIndex {type INTEGER} NOT NULL,
  Restriction {type LONGVARCHAR},
  CONSTRAINT PR_TemplateConfigDescRestr_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName, RestrictionIndex)
);

CREATE TABLE PR_Node (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  ID {type INTEGER} NOT NULL,
  Name {type VARCHAR(255)},
  Description {type LONGVARCHAR},
  AutoStart {type BOOLEAN},
  StaffAssignmentRule {type LONGVARCHAR},
  IconIDHigh {type BIGINT},
  IconIDLow {type BIGINT},
  GroupName {type VARCHAR(255)},
  GroupExecutionContext {type VARCHAR(255)},
  CONSTRAINT PR_Node_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, ID)
);

CREATE TABLE PR_NodeUA (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PR_NodeUA_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, UAKey)
);

CREATE TABLE PR_NodePlugins (
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  CONSTRAINT PR_NodePlugins_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PR_Edge (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  SourceNodeID {type INTEGER} NOT NULL,
  DestNodeID {type INTEGER} NOT NULL,
  EdgeType {type INTEGER},
  EdgeCode {type BIGINT},
  CONSTRAINT PR_Edge_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID, DestNodeID)
);

CREATE TABLE PR_EdgeUA (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  SourceNodeID {type INTEGER} NOT NULL,
  DestNodeID {type INTEGER} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PR_EdgeUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID, DestNodeID, UAKey)
);

CREATE TABLE PR_DataElement (
  DataElementID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  Name {type VARCHAR(255)},
  DataType {type INTEGER},
  Description {type LONGVARCHAR},
  IconIDHigh {type BIGINT},
  IconIDLow {type BIGINT},
  IdentifierIDHigh {type BIGINT},
  IdentifierIDLow {type BIGINT},
  IsPublic {type BOOLEAN},
  UDTName {type VARCHAR(255)},
  Virtual {type BOOLEAN},
  CONSTRAINT PR_DataElement_PK PRIMARY KEY (DataElementID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PR_DataElementUA (
  DataElementID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PR_DataElementUA_PK PRIMARY KEY (DataElementID, TemplateIDHigh, TemplateIDLow, UAKey)
);

CREATE TABLE PR_DataElementPlugins (
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  DataElementID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  CONSTRAINT PR_DataElementPlugins_PK PRIMARY KEY (DataElementID, TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PR_DataEdge (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  DataElementID {type INTEGER} NOT NULL,
  AccessType {type INTEGER} NOT NULL,
  Optional {type BOOLEAN},
  Disabled {type BOOLEAN},
  ParameterName {type VARCHAR(255)},
  ParameterInput {type BOOLEAN},
  CONSTRAINT PR_DataEdge_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType)
);

CREATE TABLE PR_DataEdgeUA (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  DataElementID {type INTEGER} NOT NULL,
  AccessType {type INTEGER} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PR_DataEdgeUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType, UAKey)
);

CREATE TABLE PR_EBP (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  UpdateForAll {type BOOLEAN},
  Skippable {type BOOLEAN},
  Repeatable {type BOOLEAN},
  EBPType {type INTEGER},
  CONSTRAINT PR_EBP_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PR_EBPUA (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  Inherited {type BOOLEAN} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PR_EBPUA_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, Inherited, UAKey)
);

CREATE TABLE PR_EBPPlugins (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  Inherited {type BOOLEAN} NOT NULL,
  CONSTRAINT PR_EBPPlugins_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey, Inherited)
);

CREATE TABLE PR_EBPConfig (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  ConfigType {type INTEGER} NOT NULL,
  ConfigName {type VARCHAR(255)} NOT NULL,
  ConfigValue {type LONGVARCHAR},
  ConfigFixed {type BOOLEAN},
  CONSTRAINT PR_EBPConfig_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, ConfigType, ConfigName)
);

CREATE TABLE PR_Subprocess (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  ReferencedTemplateIDHigh {type BIGINT},
  ReferencedTemplateIDLow {type BIGINT},
  Fork {type BOOLEAN},
  Type {type INTEGER},
  CONSTRAINT PR_Subprocess_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PR_Activity (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  ActivityIDHigh {type BIGINT},
  ActivityIDLow {type BIGINT},
  ExecutableComponentName {type VARCHAR(255)},
  OperationName {type VARCHAR(255)},
  ConfigurationName {type VARCHAR(255)},
  ActivityName {type VARCHAR(255)},
  Description {type LONGVARCHAR},
  ImplementationClass {type VARCHAR(255)},
  ClassLoaderUsage {type INTEGER},
  GuiContextID {type VARCHAR(255)},
  Automatic {type BOOLEAN},
  ExecutionMode {type INTEGER},
  IconIDHigh {type BIGINT},
  IconIDLow {type BIGINT},
  SupportsViewOnly {type BOOLEAN},
  SupportsTestExecution {type BOOLEAN},
  ParameterChangePolicy {type INTEGER},
  SystemComponentSignature {type BLOB},
  CONSTRAINT PR_Activity_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PR_ActivityAttrOrigins (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  Attribute {type INTEGER} NOT NULL,
  Origin {type INTEGER},
  CONSTRAINT PR_ActivityAttrOrigins_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, Attribute)
);

CREATE TABLE PR_ActivityClasspath (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  EntityType {type INTEGER} NOT NULL,
  PathIndex {type INTEGER} NOT NULL,
  Path {type LONGVARCHAR},
  CONSTRAINT PR_ActivityClasspath_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, EntityType, PathIndex)
);

CREATE TABLE PR_DecisionStatement (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  DecisionLabel {type VARCHAR(255)},
  Statement {type LONGVARCHAR},
  CONSTRAINT PR_DecisionStatement_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID)
);

CREATE TABLE PR_DecisionStatementUA (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PR_DecisionStatementUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID, UAKey)
);

CREATE TABLE PR_DecisionStatementPlugins (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  CONSTRAINT PR_DecisionStatementPlugins_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PR_Parameter (
  NodeID {type INTEGER} NOT NULL,
  Name {type VARCHAR(255)} NOT NULL,
  IsInput {type BOOLEAN} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  Optional {type BOOLEAN},
  UDTName {type VARCHAR(255)},
  DataType {type INTEGER},
  Description {type LONGVARCHAR},
  IdentifierIDHigh {type BIGINT},
  IdentifierIDLow {type BIGINT},
  Virtual {type BOOLEAN},
  Failure {type BOOLEAN},
  DefaultSet {type BOOLEAN},
  Configured {type BOOLEAN},
  DefaultValue {type LONGVARCHAR},
  CONSTRAINT PR_Parameter_PK PRIMARY KEY (NodeID, Name, IsInput, DecisionID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PR_ParameterUA (
  NodeID {type INTEGER} NOT NULL,
  Name {type VARCHAR(255)} NOT NULL,
  IsInput {type BOOLEAN} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PR_ParameterUA_PK PRIMARY KEY (NodeID, Name, IsInput, DecisionID, TemplateIDHigh, TemplateIDLow, UAKey)
);

CREATE TABLE PR_ParameterPlugins (
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  NodeID {type INTEGER} NOT NULL,
  Name {type VARCHAR(255)} NOT NULL,
  IsInput {type BOOLEAN} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  CONSTRAINT PR_ParameterPlugins_PK PRIMARY KEY (NodeID, Name, IsInput, DecisionID, TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PR_ParameterConfig (
  NodeID {type INTEGER} NOT NULL,
  Name {type VARCHAR(255)} NOT NULL,
  IsInput {type BOOLEAN} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  ConfigType {type INTEGER} NOT NULL,
  ConfigName {type VARCHAR(255)} NOT NULL,
  ConfigValue {type LONGVARCHAR},
  ConfigFixed {type BOOLEAN},
  CONSTRAINT PR_ParameterConfig_PK PRIMARY KEY (NodeID, Name, IsInput, DecisionID, TemplateIDHigh, TemplateIDLow, ConfigType, ConfigName)
);

CREATE TABLE PR_ProcessType (
  ProcessTypeID {type BIGINT} NOT NULL,
  Name {type VARCHAR(255)},
  TemplateIDHigh {type BIGINT},
  TemplateIDLow {type BIGINT},
  CONSTRAINT PR_ProcessType_PK PRIMARY KEY (ProcessTypeID)
);

CREATE TABLE PR_Proxy (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  ProcessTypeID {type BIGINT},
  ParentTemplateIDHigh {type BIGINT},
  ParentTemplateIDLow {type BIGINT},
  CreationTime {type BIGINT},
  ModificationTime {type BIGINT},
  InternalVersion {type VARCHAR(255)},
  CONSTRAINT PR_Proxy_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PR_Deployment (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  SetPosition {type INTEGER} NOT NULL,
  ArrPosition {type INTEGER} NOT NULL,
  URI {type VARCHAR(1000)},
  CONSTRAINT PR_Deployment_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, SetPosition, ArrPosition)
);

CREATE TABLE PR_Lock (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  LockCount {type INTEGER},
  LockingAgentID {type BIGINT},
  LockingOrgPosID {type BIGINT},
  LockingAgentName {type VARCHAR(255)},
  LockingOrgPosName {type VARCHAR(255)},
  CONSTRAINT PR_Lock_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow)
);

CREATE UNIQUE INDEX PR_ProcessType_Name_IDX ON PR_ProcessType (Name);

{createSeq "PR_ProcessTypeId"};
