-- pm-create.sql
-- Creates the tables of the SQL process manager storage in their latest version.
-- Executed through SQLTools.runSQLScript, which replaces the {type ...} escapes.

CREATE TABLE PMTemplate (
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
  CONSTRAINT PMTemplate_PK PRIMARY KEY (IDHigh, IDLow)
);

CREATE TABLE PMTemplateStatus (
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
  CONSTRAINT PMTemplateStatus_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PMTemplateLocks (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  LockingAgentID {type BIGINT},
  LockingAgentName {type VARCHAR(255)},
  LockingOrgPosID {type BIGINT},
  LockingOrgPosName {type VARCHAR(255)},
  LockCount {type INTEGER},
  CONSTRAINT PMTemplateLocks_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PMTemplateUA (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PMTemplateUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, UAKey)
);

CREATE TABLE PMTemplatePlugins (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  CONSTRAINT PMTemplatePlugins_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PMTemplateConfig (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  ConfigType {type INTEGER} NOT NULL,
  ConfigName {type VARCHAR(255)} NOT NULL,
  ConfigValue {type LONGVARCHAR},
  ConfigFixed {type BOOLEAN},
  CONSTRAINT PMTemplateConfig_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, ConfigType, ConfigName)
);

CREATE TABLE PMTemplateConfigDesc (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  EntryName {type VARCHAR(255)} NOT NULL,
  DataType {type INTEGER},
  Description {type LONGVARCHAR},
  Mandatory {type BOOLEAN},
  DefaultValue {type LONGVARCHAR},
  CONSTRAINT PMTemplateConfigDesc_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName)
);

CREATE TABLE PMTemplateConfigDescUA (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  EntryName {type VARCHAR(255)} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PMTemplateConfigDescUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName, UAKey)
);

CREATE TABLE PMTemplateConfigDescPlugins (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  EntryName {type VARCHAR(255)} NOT NULL,
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  CONSTRAINT PMTemplateConfigDescPlugins_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PMTemplateConfigDescRestr (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  EntryName {type VARCHAR(255)} NOT NULL,
  RestrictionIndex {type INTEGER} NOT NULL,
  Restriction {type LONGVARCHAR},
  CONSTRAINT PMTemplateConfigDescRestr_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName, RestrictionIndex)
);

CREATE TABLE PMNode (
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
  CONSTRAINT PMNode_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, ID)
);

CREATE TABLE PMNodeUA (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PMNodeUA_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, UAKey)
);

CREATE TABLE PMNodePlugins (
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  CONSTRAINT PMNodePlugins_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PMEdge (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  SourceNodeID {type INTEGER} NOT NULL,
  DestNodeID {type INTEGER} NOT NULL,
  EdgeType {type INTEGER},
  EdgeCode {type BIGINT},
  CONSTRAINT PMEdge_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID, DestNodeID)
);

CREATE TABLE PMEdgeUA (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  SourceNodeID {type INTEGER} NOT NULL,
  DestNodeID {type INTEGER} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PMEdgeUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID, DestNodeID, UAKey)
);

CREATE TABLE PMDataElement (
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
  CONSTRAINT PMDataElement_PK PRIMARY KEY (DataElementID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PMDataElementUA (
  DataElementID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PMDataElementUA_PK PRIMARY KEY (DataElementID, TemplateIDHigh, TemplateIDLow, UAKey)
);

CREATE TABLE PMDataElementPlugins (
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  DataElementID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  CONSTRAINT PMDataElementPlugins_PK PRIMARY KEY (DataElementID, TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PMDataEdge (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  DataElementID {type INTEGER} NOT NULL,
  AccessType {type INTEGER} NOT NULL,
  Optional {type BOOLEAN},
  Disabled {type BOOLEAN},
  ParameterName {type VARCHAR(255)},
  ParameterInput {type BOOLEAN},
  CONSTRAINT PMDataEdge_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType)
);

CREATE TABLE PMDataEdgeUA (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  DataElementID {type INTEGER} NOT NULL,
  AccessType {type INTEGER} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PMDataEdgeUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType, UAKey)
);

CREATE TABLE PMEBP (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  UpdateForAll {type BOOLEAN},
  Skippable {type BOOLEAN},
  Repeatable {type BOOLEAN},
  EBPType {type INTEGER},
  CONSTRAINT PMEBP_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PMEBPUA (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  Inherited {type BOOLEAN} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PMEBPUA_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, Inherited, UAKey)
);

CREATE TABLE PMEBPPlugins (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  Inherited {type BOOLEAN} NOT NULL,
  CONSTRAINT PMEBPPlugins_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey, Inherited)
);

CREATE TABLE PMEBPConfig (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  ConfigType {type INTEGER} NOT NULL,
  ConfigName {type VARCHAR(255)} NOT NULL,
  ConfigValue {type LONGVARCHAR},
  ConfigFixed {type BOOLEAN},
  CONSTRAINT PMEBPConfig_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, ConfigType, ConfigName)
);

CREATE TABLE PMSubprocess (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  ReferencedTemplateIDHigh {type BIGINT},
  ReferencedTemplateIDLow {type BIGINT},
  Fork {type BOOLEAN},
  Type {type INTEGER},
  CONSTRAINT PMSubprocess_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PMActivity (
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
  CONSTRAINT PMActivity_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PMActivityAttrOrigins (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  Attribute {type INTEGER} NOT NULL,
  Origin {type INTEGER},
  CONSTRAINT PMActivityAttrOrigins_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, Attribute)
);

CREATE TABLE PMActivityClasspath (
  NodeID {type INTEGER} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  EntityType {type INTEGER} NOT NULL,
  PathIndex {type INTEGER} NOT NULL,
  Path {type LONGVARCHAR},
  CONSTRAINT PMActivityClasspath_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, EntityType, PathIndex)
);

CREATE TABLE PMDecisionStatement (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  DecisionLabel {type VARCHAR(255)},
  Statement {type LONGVARCHAR},
  CONSTRAINT PMDecisionStatement_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID)
);

CREATE TABLE PMDecisionStatementUA (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PMDecisionStatementUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID, UAKey)
);

CREATE TABLE PMDecisionStatementPlugins (
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  CONSTRAINT PMDecisionStatementPlugins_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PMParameter (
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
  CONSTRAINT PMParameter_PK PRIMARY KEY (NodeID, Name, IsInput, DecisionID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PMParameterUA (
  NodeID {type INTEGER} NOT NULL,
  Name {type VARCHAR(255)} NOT NULL,
  IsInput {type BOOLEAN} NOT NULL,
  DecisionID {type BIGINT} NOT NULL,
  TemplateIDHigh {type BIGINT} NOT NULL,
  TemplateIDLow {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PMParameterUA_PK PRIMARY KEY (NodeID, Name, IsInput, DecisionID, TemplateIDHigh, TemplateIDLow, UAKey)
);

CREATE TABLE PMParameterPlugins (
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
  CONSTRAINT PMParameterPlugins_PK PRIMARY KEY (NodeID, Name, IsInput, DecisionID, TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PMParameterConfig (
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
  CONSTRAINT PMParameterConfig_PK PRIMARY KEY (NodeID, Name, IsInput, DecisionID, TemplateIDHigh, TemplateIDLow, ConfigType, ConfigName)
);

CREATE TABLE PMInstance (
  LogIDHigh {type BIGINT} NOT NULL,
  LogIDLow {type BIGINT} NOT NULL,
  IDHigh {type BIGINT},
  IDLow {type BIGINT},
  InitiatorAgentID {type BIGINT},
  InitiatorAgentName {type VARCHAR(255)},
  InitiatorOrgPosID {type BIGINT},
  InitiatorOrgPosName {type VARCHAR(255)},
  InitiatorUserSessionID {type VARCHAR(255)},
  Modified {type BOOLEAN},
  Name {type VARCHAR(255)},
  CreationTime {type BIGINT},
  SupervisorAgentID {type BIGINT},
  SupervisorAgentName {type VARCHAR(255)},
  SupervisorOrgPosID {type BIGINT},
  SupervisorOrgPosName {type VARCHAR(255)},
  BaseTemplateIDHigh {type BIGINT},
  BaseTemplateIDLow {type BIGINT},
  TemplateIDHigh {type BIGINT},
  TemplateIDLow {type BIGINT},
  InstanceXML {type LONGVARCHAR},
  CONSTRAINT PMInstance_PK PRIMARY KEY (LogIDHigh, LogIDLow)
);

CREATE TABLE PMInstanceStatus (
  InstanceIDHigh {type BIGINT} NOT NULL,
  InstanceIDLow {type BIGINT} NOT NULL,
  MigrationStatus {type INTEGER},
  MigrationStatusDate {type BIGINT},
  MigrationStatusComment {type LONGVARCHAR},
  ExecutionStatus {type INTEGER},
  ExecutionStatusDate {type BIGINT},
  ExecutionStatusComment {type LONGVARCHAR},
  CONSTRAINT PMInstanceStatus_PK PRIMARY KEY (InstanceIDHigh, InstanceIDLow)
);

CREATE TABLE PMInstanceLocks (
  InstanceIDHigh {type BIGINT} NOT NULL,
  InstanceIDLow {type BIGINT} NOT NULL,
  LockingAgentID {type BIGINT},
  LockingAgentName {type VARCHAR(255)},
  LockingOrgPosID {type BIGINT},
  LockingOrgPosName {type VARCHAR(255)},
  LockCount {type INTEGER},
  CONSTRAINT PMInstanceLocks_PK PRIMARY KEY (InstanceIDHigh, InstanceIDLow)
);

CREATE TABLE PMInstanceUA (
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  UAKey {type VARCHAR(255)} NOT NULL,
  UAValue {type LONGVARCHAR},
  CONSTRAINT PMInstanceUA_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, UAKey)
);

CREATE TABLE PMInstancePlugins (
  PluginID {type VARCHAR(255)} NOT NULL,
  PluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  DataKey {type VARCHAR(255)} NOT NULL,
  DataValue {type LONGVARCHAR},
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  CONSTRAINT PMInstancePlugins_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, PluginID, PluginExtensionPointID, DataKey)
);

CREATE TABLE PMInstTermCallbackURIs (
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  URI {type VARCHAR(1000)} NOT NULL,
  CONSTRAINT PMInstTermCallbackURIs_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, URI)
);

CREATE TABLE PMNodeInstanceData (
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  Iteration {type INTEGER},
  ExecutionMode {type INTEGER},
  State {type INTEGER},
  AgentID {type BIGINT},
  AgentName {type VARCHAR(255)},
  OrgPosID {type BIGINT},
  OrgPosName {type VARCHAR(255)},
  UserSessionID {type VARCHAR(255)},
  CONSTRAINT PMNodeInstanceData_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID)
);

CREATE TABLE PMNIDRunManURIs (
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  URI {type VARCHAR(1000)} NOT NULL,
  CONSTRAINT PMNIDRunManURIs_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID, URI)
);

CREATE TABLE PMEnquiry (
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  EnquiryIndex {type INTEGER} NOT NULL,
  Question {type LONGVARCHAR},
  Reply {type LONGVARCHAR},
  CONSTRAINT PMEnquiry_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID, EnquiryIndex)
);

CREATE TABLE PMEnquiryQA (
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  EnquiryIndex {type INTEGER} NOT NULL,
  AgentID {type BIGINT} NOT NULL,
  AgentName {type VARCHAR(255)},
  OrgPosID {type BIGINT} NOT NULL,
  OrgPosName {type VARCHAR(255)},
  CONSTRAINT PMEnquiryQA_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID, EnquiryIndex, AgentID, OrgPosID)
);

CREATE TABLE PMLWPInstance (
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  NodeID {type INTEGER} NOT NULL,
  Iteration {type INTEGER} NOT NULL,
  ListIndex {type INTEGER} NOT NULL,
  ChildInstanceIDHigh {type BIGINT},
  ChildInstanceIDLow {type BIGINT},
  CONSTRAINT PM_LWPInstance_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID, Iteration, ListIndex)
);

CREATE TABLE PMParentEBPInstanceReference (
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  EBPType {type INTEGER},
  Iteration {type INTEGER},
  NodeID {type INTEGER},
  ParentInstanceIDHigh {type BIGINT},
  ParentInstanceIDLow {type BIGINT},
  CONSTRAINT PMParentEBPInstanceReferenc_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow)
);

CREATE TABLE PMEBPInstRefExecManURIs (
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  URI {type VARCHAR(1000)} NOT NULL,
  CONSTRAINT PMEBPInstRefExecManURIs_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, URI)
);

CREATE TABLE PMEBPInstRefRunManURIs (
  InstanceLogIDHigh {type BIGINT} NOT NULL,
  InstanceLogIDLow {type BIGINT} NOT NULL,
  URI {type VARCHAR(1000)} NOT NULL,
  CONSTRAINT PMEBPInstRefRunManURIs_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, URI)
);

CREATE INDEX PM_InstanceCreationTime_IDX ON PMInstance (CreationTime);

CREATE INDEX PMInstance_ID_IDX ON PMInstance (IDHigh, IDLow);

CREATE VIEW PMAllTemplateReferences AS SELECT t.IDHigh, t.IDLow, t.Name, t.Version, sp.ReferencedTemplateIDHigh, sp.ReferencedTemplateIDLow, sp.Type, st.TlOutdated, st.SpOutdated, st.TlInstantiable, st.SpInstantiable, st.TopLevelUsage, st.SubProcessUsage, refst.TlInstantiable AS RefTlInstantiable, refst.SpInstantiable AS RefSpInstantiable FROM PMTemplate t JOIN PMSubprocess sp ON sp.TemplateIDHigh = t.IDHigh AND sp.TemplateIDLow = t.IDLow LEFT OUTER JOIN PMTemplateStatus st ON st.TemplateIDHigh = t.IDHigh AND st.TemplateIDLow = t.IDLow LEFT OUTER JOIN PMTemplateStatus refst ON refst.TemplateIDHigh = sp.ReferencedTemplateIDHigh AND refst.TemplateIDLow = sp.ReferencedTemplateIDLow;
