-- wm-create.sql
-- Creates the tables and sequences of the database worklist manager storage in their latest version.
-- Executed through SQLTools.runSQLScript, which replaces the {type ...} and {createSeq ...} escapes;
-- the schema version is stamped by the update manager of DBWorklistManagerStorage afterwards.
-- Table and column names are those of SQLConstants. IDs are stored as two BIGINT halves (high, low);
-- references to a worklist item use itemID_h, itemID_l, references to a worklist worklistID_h,
-- worklistID_l (wl_thres and wl_asw hold the worklist ID in idH, idL).

CREATE TABLE wl_iwl (
  idH {type BIGINT} NOT NULL,
  idL {type BIGINT} NOT NULL,
  nextClientWorklistId {type BIGINT} NOT NULL,
  agentID {type BIGINT},
  orgPositionID {type BIGINT},
  agentName {type LONGVARCHAR},
  orgPositionName {type LONGVARCHAR},
  revision {type BIGINT},
  absenceFrom {type BIGINT},
  absenceTo {type BIGINT},
  substitutionRule {type LONGVARCHAR},
  noSubstitution {type BOOLEAN} NOT NULL,
  serializedUserAttributes {type BLOB},
  serializedWorklistConfig {type BLOB},
  updateThreshold {type INTEGER},
  incUpdateThreshold {type INTEGER},
  updateUserAttributes {type BLOB},
  CONSTRAINT WL_Iwl_PK PRIMARY KEY (idH, idL)
);

CREATE TABLE wl_thres (
  idH {type BIGINT} NOT NULL,
  idL {type BIGINT} NOT NULL,
  priority {type INTEGER} NOT NULL,
  interval_ {type BIGINT},
  CONSTRAINT WL_Thres_PK PRIMARY KEY (idH, idL, priority)
);

CREATE TABLE wl_iwli (
  idH {type BIGINT} NOT NULL,
  idL {type BIGINT} NOT NULL,
  title {type LONGVARCHAR},
  description {type LONGVARCHAR},
  iconIDH {type BIGINT},
  iconIDL {type BIGINT},
  groupID_h {type BIGINT},
  groupID_l {type BIGINT},
  processType {type LONGVARCHAR},
  processTemplateVersion {type LONGVARCHAR},
  processTemplateName {type LONGVARCHAR},
  processInstanceName {type LONGVARCHAR},
  state {type VARCHAR(255)},
  suppressed {type BOOLEAN} NOT NULL,
  priority {type INTEGER},
  complexity {type BIGINT},
  activationDate {type BIGINT},
  assignmentDate {type BIGINT},
  escalationDate {type BIGINT},
  dueDate {type BIGINT},
  assignedAgentID {type BIGINT},
  assignedOrgPositionID {type BIGINT},
  assignedAgentName {type LONGVARCHAR},
  assignedOrgPositionName {type LONGVARCHAR},
  currentEscalationLevel {type INTEGER},
  currentDelegationLevel {type INTEGER},
  serializedUserAttributes {type BLOB},
  staffAssignmentRule {type LONGVARCHAR},
  escalationHandlingProcedureID {type LONGVARCHAR},
  distribHandlingProcedureID {type LONGVARCHAR},
  delegationHandlingProcedureID {type LONGVARCHAR},
  availableStateDelegationIndex {type INTEGER},
  parameterDataContext {type BLOB},
  activityType {type VARCHAR(255)},
  supportedPlugins {type BLOB},
  pluginDatas {type BLOB},
  itemStored {type BOOLEAN} NOT NULL,
  CONSTRAINT WL_Iwli_PK PRIMARY KEY (idH, idL)
);

CREATE TABLE wl_act (
  idH {type BIGINT} NOT NULL,
  idL {type BIGINT} NOT NULL,
  instanceID_h {type BIGINT},
  instanceID_l {type BIGINT},
  instanceLogId_h {type BIGINT},
  instanceLogId_l {type BIGINT},
  baseTemplateID_h {type BIGINT},
  baseTemplateID_l {type BIGINT},
  nodeID {type INTEGER},
  iteration {type INTEGER},
  executionManagerURIs {type LONGVARCHAR},
  runtimeManagerURIs {type LONGVARCHAR},
  ebpType {type TINYINT},
  isSuspensable {type BOOLEAN} NOT NULL,
  isResetable {type BOOLEAN} NOT NULL,
  isCloseable {type BOOLEAN} NOT NULL,
  serializedUserAttributes {type BLOB},
  supportsViewOnly {type BOOLEAN} NOT NULL,
  executableComponentName {type LONGVARCHAR},
  guiContextID {type LONGVARCHAR},
  CONSTRAINT WL_Act_PK PRIMARY KEY (idH, idL)
);

CREATE TABLE wl_groups (
  groupID_h {type BIGINT} NOT NULL,
  groupID_l {type BIGINT} NOT NULL,
  groupName {type VARCHAR(255)},
  groupExecutionContext {type VARCHAR(255)},
  CONSTRAINT WL_Groups_PK PRIMARY KEY (groupID_h, groupID_l)
);

CREATE TABLE wl_iwligroups (
  worklistID_h {type BIGINT} NOT NULL,
  worklistID_l {type BIGINT} NOT NULL,
  itemID_h {type BIGINT} NOT NULL,
  itemID_l {type BIGINT} NOT NULL,
  groupID_h {type BIGINT} NOT NULL,
  groupID_l {type BIGINT} NOT NULL,
  serializedUserAttributes {type BLOB},
  CONSTRAINT WL_Iwligroups_PK PRIMARY KEY (worklistID_h, worklistID_l, itemID_h, itemID_l)
);

CREATE TABLE wl_asw (
  itemID_h {type BIGINT} NOT NULL,
  itemID_l {type BIGINT} NOT NULL,
  idH {type BIGINT} NOT NULL,
  idL {type BIGINT} NOT NULL,
  CONSTRAINT WL_Asw_PK PRIMARY KEY (itemID_h, itemID_l, idH, idL)
);

CREATE TABLE wl_iwlis (
  worklistID_h {type BIGINT} NOT NULL,
  worklistID_l {type BIGINT} NOT NULL,
  itemID_h {type BIGINT} NOT NULL,
  itemID_l {type BIGINT} NOT NULL,
  isEmpty {type BOOLEAN} NOT NULL,
  title {type LONGVARCHAR},
  description {type LONGVARCHAR},
  priority {type INTEGER},
  dueDate {type BIGINT},
  dueDateEscalationID {type LONGVARCHAR},
  resubmissionDate {type BIGINT},
  escalationDate {type BIGINT},
  serializedUserAttributes {type BLOB},
  supportedPlugins {type BLOB},
  pluginDatas {type BLOB},
  CONSTRAINT WL_Iwlis_PK PRIMARY KEY (worklistID_h, worklistID_l, itemID_h, itemID_l)
);

CREATE TABLE wl_del (
  itemID_h {type BIGINT} NOT NULL,
  itemID_l {type BIGINT} NOT NULL,
  seqNr {type INTEGER} NOT NULL,
  delegatorAgentID {type BIGINT},
  delegatorOrgPositionID {type BIGINT},
  delegatorAgentName {type LONGVARCHAR},
  delegatorOrgPositionName {type LONGVARCHAR},
  comment_ {type LONGVARCHAR},
  CONSTRAINT WL_Del_PK PRIMARY KEY (itemID_h, itemID_l, seqNr)
);

CREATE TABLE wl_hasdr (
  itemID_h {type BIGINT} NOT NULL,
  itemID_l {type BIGINT} NOT NULL,
  seqNr {type INTEGER} NOT NULL,
  agentID {type BIGINT} NOT NULL,
  orgPositionID {type BIGINT} NOT NULL,
  agentName {type LONGVARCHAR},
  orgPositionName {type LONGVARCHAR},
  CONSTRAINT WL_Hasdr_PK PRIMARY KEY (itemID_h, itemID_l, seqNr, agentID, orgPositionID)
);

CREATE TABLE wl_enq (
  itemID_h {type BIGINT} NOT NULL,
  itemID_l {type BIGINT} NOT NULL,
  seqNr {type INTEGER} NOT NULL,
  originatorAgentID {type BIGINT},
  originatorOrgPositionID {type BIGINT},
  originatorAgentName {type LONGVARCHAR},
  originatorOrgPositionName {type LONGVARCHAR},
  question {type LONGVARCHAR},
  reply {type LONGVARCHAR},
  hasReply {type BOOLEAN} NOT NULL,
  replierAgentID {type BIGINT},
  replierOrgPositionID {type BIGINT},
  replierAgentName {type LONGVARCHAR},
  replierOrgPositionName {type LONGVARCHAR},
  substLevel {type INTEGER},
  CONSTRAINT WL_Enq_PK PRIMARY KEY (itemID_h, itemID_l, seqNr)
);

CREATE TABLE wl_haser (
  itemID_h {type BIGINT} NOT NULL,
  itemID_l {type BIGINT} NOT NULL,
  seqNr {type INTEGER} NOT NULL,
  agentID {type BIGINT} NOT NULL,
  orgPositionID {type BIGINT} NOT NULL,
  agentName {type LONGVARCHAR},
  orgPositionName {type LONGVARCHAR},
  CONSTRAINT WL_Haser_PK PRIMARY KEY (itemID_h, itemID_l, seqNr, agentID, orgPositionID)
);

-- wl_iwlsi and wl_iwlso as in SQLConstants.QUERY_CREATE_SUBSTITUTED_ITEMS_TABLE and
-- QUERY_CREATE_SUBSTITUTION_ORIGINATORS_TABLE; ID_ is drawn from the sequence WL_IwlsiID.
CREATE TABLE wl_iwlsi (
  ID_ {type BIGINT} NOT NULL,
  worklistID_h {type BIGINT} NOT NULL,
  worklistID_l {type BIGINT} NOT NULL,
  itemID_h {type BIGINT} NOT NULL,
  itemID_l {type BIGINT} NOT NULL,
  CONSTRAINT WL_Iwlsi_PK PRIMARY KEY (ID_),
  CONSTRAINT WL_Iwlsi_UNI UNIQUE (itemID_h, itemID_l, worklistID_h, worklistID_l),
  CONSTRAINT WL_Iwlsi_Iwl_FK FOREIGN KEY (worklistID_h, worklistID_l) REFERENCES wl_iwl (idH, idL) ON DELETE CASCADE,
  CONSTRAINT WL_Iwlsi_Iwli_FK FOREIGN KEY (itemID_h, itemID_l) REFERENCES wl_iwli (idH, idL) ON DELETE CASCADE
);

CREATE TABLE wl_iwlso (
  iwlsiID {type BIGINT} NOT NULL,
  absentAgentID {type BIGINT} NOT NULL,
  absentOrgPositionID {type BIGINT} NOT NULL,
  absentAgentName {type LONGVARCHAR} NOT NULL,
  absentOrgPositionName {type LONGVARCHAR} NOT NULL,
  substLevel {type INTEGER} NOT NULL,
  CONSTRAINT WL_Iwlso_PK PRIMARY KEY (iwlsiID, absentAgentID, absentOrgPositionID, substLevel),
  CONSTRAINT WL_Iwlso_Iwlsi_FK FOREIGN KEY (iwlsiID) REFERENCES wl_iwlsi (ID_) ON DELETE CASCADE
);

-- client registrations of DBClientStorage; clientID is drawn from the sequence ClientID
CREATE TABLE wl_uri (
  clientID {type BIGINT} NOT NULL,
  uriString {type LONGVARCHAR} NOT NULL,
  CONSTRAINT WL_Uri_PK PRIMARY KEY (clientID)
);

CREATE TABLE wl_qa (
  agentID {type BIGINT} NOT NULL,
  orgPositionID {type BIGINT} NOT NULL,
  CONSTRAINT WL_Qa_PK PRIMARY KEY (agentID, orgPositionID)
);

CREATE TABLE wl_hasc (
  agentID {type BIGINT} NOT NULL,
  orgPositionID {type BIGINT} NOT NULL,
  clientID {type BIGINT} NOT NULL,
  counter {type BIGINT} NOT NULL,
  CONSTRAINT WL_Hasc_PK PRIMARY KEY (agentID, orgPositionID, clientID)
);

{createSeq "WL_IwlsiID" start=1 inc=1};
{createSeq "ClientID" start=1 inc=1};
