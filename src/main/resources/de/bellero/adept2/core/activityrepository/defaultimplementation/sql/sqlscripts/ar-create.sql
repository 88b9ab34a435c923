-- ar-create.sql
-- Creates the tables of the SQL activity repository storage in their latest version.
-- Executed through SQLTools.runSQLScript, which replaces the {type ...} and {createSeq ...} escapes.
-- Entity rows: branch NULL = released in revision "revision"; branch n = development version in
-- branch n based on revision "revision". UUIDs are stored as <name>_hi, <name>_lo.
-- The versioned tables have no unique constraint over key, revision and branch: Derby fails to
-- compile the revision lookups (MAX over such an index with a bound revision).

CREATE TABLE AR_Revisions (
  revision {type BIGINT} NOT NULL,
  agentID {type BIGINT},
  agentUserName {type VARCHAR(255)},
  orgPositionID {type BIGINT},
  orgPositionName {type VARCHAR(255)},
  creationTime {type BIGINT},
  revComment {type LONGVARCHAR},
  CONSTRAINT AR_Rev_PK PRIMARY KEY (revision)
);

CREATE TABLE AR_Branches (
  branch {type BIGINT} NOT NULL,
  baseRevision {type BIGINT} NOT NULL,
  creationTime {type BIGINT},
  agentID {type BIGINT},
  agentUserName {type VARCHAR(255)},
  orgPositionID {type BIGINT},
  orgPositionName {type VARCHAR(255)},
  modificationTime {type BIGINT},
  branchComment {type LONGVARCHAR},
  CONSTRAINT AR_Br_PK PRIMARY KEY (branch)
);

CREATE TABLE AR_Identifiers (
  ID_ {type BIGINT} NOT NULL,
  id_hi {type BIGINT} NOT NULL,
  id_lo {type BIGINT} NOT NULL,
  name {type VARCHAR(255)},
  description {type LONGVARCHAR},
  revision {type BIGINT} NOT NULL,
  branch {type BIGINT},
  state {type TINYINT} NOT NULL,
  pluginData {type BLOB},
  userAttributes {type BLOB},
  CONSTRAINT AR_Ids_PK PRIMARY KEY (ID_)
);

CREATE TABLE AR_Resources (
  ID_ {type BIGINT} NOT NULL,
  id_hi {type BIGINT} NOT NULL,
  id_lo {type BIGINT} NOT NULL,
  name {type VARCHAR(255)},
  description {type LONGVARCHAR},
  revision {type BIGINT} NOT NULL,
  branch {type BIGINT},
  state {type TINYINT} NOT NULL,
  data {type BLOB},
  pluginData {type BLOB},
  userAttributes {type BLOB},
  CONSTRAINT AR_Res_PK PRIMARY KEY (ID_)
);

CREATE TABLE AR_Icons (
  ID_ {type BIGINT} NOT NULL,
  id_hi {type BIGINT} NOT NULL,
  id_lo {type BIGINT} NOT NULL,
  name {type VARCHAR(255)},
  description {type LONGVARCHAR},
  revision {type BIGINT} NOT NULL,
  branch {type BIGINT},
  state {type TINYINT} NOT NULL,
  dimensions {type VARCHAR(1000)},
  pluginData {type BLOB},
  userAttributes {type BLOB},
  CONSTRAINT AR_Ic_PK PRIMARY KEY (ID_)
);

CREATE TABLE AR_Icons_Data (
  ID_ {type BIGINT} NOT NULL,
  iconID {type BIGINT} NOT NULL,
  width {type INTEGER} NOT NULL,
  height {type INTEGER} NOT NULL,
  data {type BLOB},
  CONSTRAINT AR_IcDa_PK PRIMARY KEY (ID_),
  CONSTRAINT AR_IcDa_UQ UNIQUE (iconID, width, height)
);

CREATE TABLE AR_ECDs (
  ID_ {type BIGINT} NOT NULL,
  name {type VARCHAR(255)} NOT NULL,
  revision {type BIGINT} NOT NULL,
  branch {type BIGINT},
  state {type TINYINT} NOT NULL,
  devDescription {type LONGVARCHAR},
  implementationClass {type VARCHAR(1000)},
  classPath {type LONGVARCHAR},
  classLoaderUsage {type TINYINT},
  sysCompSignature {type BLOB},
  guiContextID {type VARCHAR(255)},
  executionControlProperties {type TINYINT},
  iconID_hi {type BIGINT},
  iconID_lo {type BIGINT},
  licence {type LONGVARCHAR},
  configurationDescription {type BLOB},
  pluginData {type BLOB},
  userAttributes {type BLOB},
  CONSTRAINT AR_ECDs_PK PRIMARY KEY (ID_)
);

CREATE TABLE AR_Operations (
  ID_ {type BIGINT} NOT NULL,
  ecName {type VARCHAR(255)} NOT NULL,
  name {type VARCHAR(255)} NOT NULL,
  revision {type BIGINT} NOT NULL,
  branch {type BIGINT},
  state {type TINYINT} NOT NULL,
  description {type LONGVARCHAR},
  devDescription {type LONGVARCHAR},
  implementationClass {type VARCHAR(1000)},
  classPath {type LONGVARCHAR},
  classLoaderUsage {type TINYINT},
  sysCompSignature {type BLOB},
  guiContextID {type VARCHAR(255)},
  executionControlProperties {type TINYINT},
  supportsViewOnly {type BOOLEAN} NOT NULL,
  supportsTestExecution {type BOOLEAN} NOT NULL,
  iconID_hi {type BIGINT},
  iconID_lo {type BIGINT},
  licence {type LONGVARCHAR},
  configurationDescription {type BLOB},
  configuration {type BLOB},
  testConfiguration {type BLOB},
  parameterChangePolicy {type TINYINT},
  staffAssignmentRule {type LONGVARCHAR},
  pluginData {type BLOB},
  userAttributes {type BLOB},
  CONSTRAINT AR_Ops_PK PRIMARY KEY (ID_)
);

CREATE TABLE AR_CSs (
  ID_ {type BIGINT} NOT NULL,
  name {type VARCHAR(255)} NOT NULL,
  revision {type BIGINT} NOT NULL,
  branch {type BIGINT},
  state {type TINYINT} NOT NULL,
  devDescription {type LONGVARCHAR},
  operationNames {type LONGVARCHAR},
  pluginData {type BLOB},
  userAttributes {type BLOB},
  CONSTRAINT AR_CSs_PK PRIMARY KEY (ID_)
);

CREATE TABLE AR_CSs_Entries (
  ID_ {type BIGINT} NOT NULL,
  csID {type BIGINT} NOT NULL,
  ecName {type VARCHAR(255)} NOT NULL,
  opName {type VARCHAR(255)} NOT NULL,
  configurationDescription {type BLOB},
  configuration {type BLOB},
  testConfiguration {type BLOB},
  staffAssignmentRule {type LONGVARCHAR},
  CONSTRAINT AR_CSsEntr_PK PRIMARY KEY (ID_),
  CONSTRAINT AR_CSsEntr_UQ UNIQUE (csID, ecName, opName)
);

CREATE TABLE AR_ATDs (
  ID_ {type BIGINT} NOT NULL,
  ecName {type VARCHAR(255)} NOT NULL,
  opName {type VARCHAR(255)} NOT NULL,
  configurationSetName {type VARCHAR(255)},
  id_hi {type BIGINT} NOT NULL,
  id_lo {type BIGINT} NOT NULL,
  name {type VARCHAR(255)} NOT NULL,
  description {type LONGVARCHAR},
  devDescription {type LONGVARCHAR},
  revision {type BIGINT} NOT NULL,
  branch {type BIGINT},
  state {type TINYINT} NOT NULL,
  implementationClass {type VARCHAR(1000)},
  classPath {type LONGVARCHAR},
  classLoaderUsage {type TINYINT},
  sysCompSignature {type BLOB},
  guiContextID {type VARCHAR(255)},
  executionControlProperties {type TINYINT},
  supportsViewOnly {type BOOLEAN},
  supportsTestExecution {type BOOLEAN},
  iconID_hi {type BIGINT},
  iconID_lo {type BIGINT},
  licence {type LONGVARCHAR},
  configurationDescription {type BLOB},
  configuration {type BLOB},
  testConfiguration {type BLOB},
  parameterChangePolicy {type TINYINT},
  staffAssignmentRule {type LONGVARCHAR},
  pluginData {type BLOB},
  userAttributes {type BLOB},
  CONSTRAINT AR_ATDs_PK PRIMARY KEY (ID_)
);

CREATE TABLE AR_Parameters (
  ID_ {type BIGINT} NOT NULL,
  opID {type BIGINT},
  atdID {type BIGINT},
  accessType {type TINYINT} NOT NULL,
  name {type VARCHAR(255)} NOT NULL,
  removed {type BOOLEAN} NOT NULL,
  description {type LONGVARCHAR},
  devDescription {type LONGVARCHAR},
  dataType {type TINYINT},
  udtName {type VARCHAR(255)},
  identifierID_hi {type BIGINT},
  identifierID_lo {type BIGINT},
  isOptional {type BOOLEAN},
  isVirtual {type BOOLEAN},
  isFailure {type BOOLEAN},
  defaultValue {type LONGVARCHAR},
  configurationDescription {type BLOB},
  configuration {type BLOB},
  pluginData {type BLOB},
  userAttributes {type BLOB},
  CONSTRAINT AR_Param_PK PRIMARY KEY (ID_),
  CONSTRAINT AR_Param_UQ UNIQUE (opID, atdID, accessType, name)
);

CREATE TABLE AR_ParameterTemplates (
  ID_ {type BIGINT} NOT NULL,
  ecdID {type BIGINT},
  opID {type BIGINT},
  csID {type BIGINT},
  csECName {type VARCHAR(255)},
  csOpName {type VARCHAR(255)},
  atdID {type BIGINT},
  templateName {type VARCHAR(255)} NOT NULL,
  removed {type BOOLEAN} NOT NULL,
  templateDescription {type LONGVARCHAR},
  accessType {type TINYINT},
  name {type LONGVARCHAR},
  description {type LONGVARCHAR},
  dataType {type TINYINT},
  udtName {type VARCHAR(255)},
  identifierID_hi {type BIGINT},
  identifierID_lo {type BIGINT},
  isOptional {type BOOLEAN},
  isVirtual {type BOOLEAN},
  isFailure {type BOOLEAN},
  defaultValue {type LONGVARCHAR},
  configurationDescription {type BLOB},
  configuration {type BLOB},
  pluginData {type BLOB},
  userAttributes {type BLOB},
  CONSTRAINT AR_ParTemp_PK PRIMARY KEY (ID_),
  CONSTRAINT AR_ParTemp_UQ UNIQUE (ecdID, opID, csID, csECName, csOpName, atdID, templateName)
);

{createSeq "AR_BranchNo" start=1 inc=1};
{createSeq "AR_IdID" start=1 inc=1};
{createSeq "AR_ResID" start=1 inc=1};
{createSeq "AR_IconID" start=1 inc=1};
{createSeq "AR_IcDaID" start=1 inc=1};
{createSeq "AR_ECDID" start=1 inc=1};
{createSeq "AR_OpID" start=1 inc=1};
{createSeq "AR_CSID" start=1 inc=1};
{createSeq "AR_CSEntrID" start=1 inc=1};
{createSeq "AR_AtdID" start=1 inc=1};
{createSeq "AR_ParamID" start=1 inc=1};
{createSeq "AR_ParTempID" start=1 inc=1};
