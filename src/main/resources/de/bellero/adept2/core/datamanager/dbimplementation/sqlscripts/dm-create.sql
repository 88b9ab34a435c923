-- dm-create.sql
-- Creates the tables of the database data manager in their latest version.
-- Executed through SQLTools.runSQLScript, which replaces the {type ...} and {createSeq ...} escapes.
-- UUIDs are stored as <name>_hi, <name>_lo. The BLOB pool row with ID 0 (the empty BLOB) is inserted
-- by DbDataManager.createDb after the scripts.

CREATE TABLE instanceIDMapping (
  instanceID_hi {type BIGINT} NOT NULL,
  instanceID_lo {type BIGINT} NOT NULL,
  instanceLogID_hi {type BIGINT} NOT NULL,
  instanceLogID_lo {type BIGINT} NOT NULL,
  CONSTRAINT instanceIDMapping_PK PRIMARY KEY (instanceLogID_hi, instanceLogID_lo)
);

CREATE TABLE dataTypes (
  dataType {type VARCHAR(255)} NOT NULL,
  isUserDefined {type TINYINT} NOT NULL,
  CONSTRAINT dataTypes_PK PRIMARY KEY (dataType)
);

CREATE TABLE dataElements (
  instanceID_hi {type BIGINT} NOT NULL,
  instanceID_lo {type BIGINT} NOT NULL,
  dataElementID {type INTEGER} NOT NULL,
  dataType {type INTEGER} NOT NULL,
  udtName {type VARCHAR(255)},
  CONSTRAINT dataElements_PK PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID)
);

CREATE TABLE DM_BlobPool (
  ID_ {type BIGINT} NOT NULL,
  hash {type BINARY(64)} NOT NULL,
  lastStored {type TIMESTAMP} NOT NULL,
  blob {type BLOB},
  CONSTRAINT DM_BlobPool_PK PRIMARY KEY (ID_),
  CONSTRAINT DM_BlobPool_hash_UNI UNIQUE (hash)
);

CREATE TABLE DM_Savepoint (
  ID_ {type BIGINT} NOT NULL,
  instanceID_hi {type BIGINT} NOT NULL,
  instanceID_lo {type BIGINT} NOT NULL,
  nodeID {type INTEGER} NOT NULL,
  iteration {type INTEGER} NOT NULL,
  createTime {type TIMESTAMP} NOT NULL,
  agent {type BIGINT},
  orgPosition {type BIGINT},
  savepointName {type VARCHAR(255)},
  valid {type TINYINT} NOT NULL,
  CONSTRAINT DM_Savepoint_PK PRIMARY KEY (ID_)
);

CREATE TABLE DM_DataValue (
  savepoint_ID {type BIGINT} NOT NULL,
  dataElementID {type INTEGER} NOT NULL,
  isNull_ {type BOOLEAN} NOT NULL,
  BooleanValue {type BOOLEAN},
  IntegerValue {type BIGINT},
  FloatValue {type DOUBLE},
  StringValue {type LONGVARCHAR},
  uriValue {type BLOB},
  blob_ID {type BIGINT},
  CONSTRAINT DM_DataValue_PK PRIMARY KEY (savepoint_ID, dataElementID),
  CONSTRAINT DM_DataValue_Sp_FK FOREIGN KEY (savepoint_ID) REFERENCES DM_Savepoint (ID_) ON DELETE CASCADE,
  CONSTRAINT DM_DataValue_Blob_FK FOREIGN KEY (blob_ID) REFERENCES DM_BlobPool (ID_)
);

CREATE TABLE externalDataValues (
  instanceID_hi {type BIGINT} NOT NULL,
  instanceID_lo {type BIGINT} NOT NULL,
  dataElementID {type INTEGER} NOT NULL,
  createTime {type TIMESTAMP} NOT NULL,
  agent {type BIGINT},
  orgPosition {type BIGINT},
  isNull_ {type BOOLEAN} NOT NULL,
  BooleanValue {type BOOLEAN},
  IntegerValue {type BIGINT},
  FloatValue {type DOUBLE},
  StringValue {type LONGVARCHAR},
  uriValue {type BLOB},
  blob_ID {type BIGINT},
  CONSTRAINT externalDataValues_PK PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID, createTime),
  CONSTRAINT extDataValues_Blob_FK FOREIGN KEY (blob_ID) REFERENCES DM_BlobPool (ID_)
);

CREATE TABLE DM_SessionState (
  savepoint_ID {type BIGINT} NOT NULL,
  sessionState {type BLOB},
  blob_ID {type BIGINT},
  CONSTRAINT DM_SessionState_PK PRIMARY KEY (savepoint_ID),
  CONSTRAINT DM_SessState_Sp_FK FOREIGN KEY (savepoint_ID) REFERENCES DM_Savepoint (ID_) ON DELETE CASCADE,
  CONSTRAINT DM_SessState_Blob_FK FOREIGN KEY (blob_ID) REFERENCES DM_BlobPool (ID_)
);

CREATE TABLE DM_InstanceDataContainer (
  ID_ {type BIGINT} NOT NULL,
  instanceLogId_hi {type BIGINT} NOT NULL,
  instanceLogId_lo {type BIGINT} NOT NULL,
  instanceId_hi {type BIGINT},
  instanceId_lo {type BIGINT},
  nodeId {type INTEGER},
  nodeIteration {type INTEGER},
  readOnly {type BOOLEAN},
  isIdc {type BOOLEAN},
  CONSTRAINT DM_InstanceDataContainer_PK PRIMARY KEY (ID_)
);

CREATE TABLE DM_IdcParameter (
  idc_ID {type BIGINT} NOT NULL,
  paramName {type VARCHAR(255)} NOT NULL,
  inputParam {type BOOLEAN} NOT NULL,
  dataType {type INTEGER},
  BooleanValue {type BOOLEAN},
  IntegerValue {type BIGINT},
  FloatValue {type DOUBLE},
  StringValue {type LONGVARCHAR},
  uriValue {type BLOB},
  blob_ID {type BIGINT},
  udtType {type VARCHAR(255)},
  CONSTRAINT DM_IdcParameter_PK PRIMARY KEY (idc_ID, paramName, inputParam),
  CONSTRAINT DM_IdcParam_Idc_FK FOREIGN KEY (idc_ID) REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE,
  CONSTRAINT DM_IdcParam_Blob_FK FOREIGN KEY (blob_ID) REFERENCES DM_BlobPool (ID_)
);

CREATE TABLE DM_IdcUserAttribute (
  idc_ID {type BIGINT} NOT NULL,
  uaKey {type VARCHAR(255)} NOT NULL,
  uaValue {type LONGVARCHAR},
  CONSTRAINT DM_IdcUserAttribute_PK PRIMARY KEY (idc_ID, uaKey),
  CONSTRAINT DM_IdcUA_Idc_FK FOREIGN KEY (idc_ID) REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE
);

CREATE TABLE DM_IdcPlugin (
  idc_ID {type BIGINT} NOT NULL,
  pluginID {type VARCHAR(255)} NOT NULL,
  pluginExtensionPointID {type VARCHAR(255)} NOT NULL,
  dataKey {type VARCHAR(255)},
  dataValue {type LONGVARCHAR},
  CONSTRAINT DM_IdcPlugin_Idc_FK FOREIGN KEY (idc_ID) REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE
);

CREATE TABLE DM_IdcSavepoint (
  ID_ {type BIGINT} NOT NULL,
  idc_ID {type BIGINT} NOT NULL,
  savepointName {type VARCHAR(255)},
  sessionState {type BLOB},
  blob_ID {type BIGINT},
  CONSTRAINT DM_IdcSavepoint_PK PRIMARY KEY (ID_),
  CONSTRAINT DM_IdcSp_Idc_FK FOREIGN KEY (idc_ID) REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE,
  CONSTRAINT DM_IdcSp_Blob_FK FOREIGN KEY (blob_ID) REFERENCES DM_BlobPool (ID_)
);

CREATE TABLE DM_IdcSpParameter (
  sp_ID {type BIGINT} NOT NULL,
  paramName {type VARCHAR(255)} NOT NULL,
  dataType {type INTEGER},
  BooleanValue {type BOOLEAN},
  IntegerValue {type BIGINT},
  FloatValue {type DOUBLE},
  StringValue {type LONGVARCHAR},
  uriValue {type BLOB},
  blob_ID {type BIGINT},
  udtType {type VARCHAR(255)},
  CONSTRAINT DM_IdcSpParameter_PK PRIMARY KEY (sp_ID, paramName),
  CONSTRAINT DM_IdcSpParam_Sp_FK FOREIGN KEY (sp_ID) REFERENCES DM_IdcSavepoint (ID_) ON DELETE CASCADE,
  CONSTRAINT DM_IdcSpParam_Blob_FK FOREIGN KEY (blob_ID) REFERENCES DM_BlobPool (ID_)
);

CREATE TABLE userDefinedFunctions (
  userDefinedtype {type VARCHAR(255)} NOT NULL,
  functionName {type VARCHAR(255)} NOT NULL,
  returnType {type VARCHAR(255)},
  body {type CLOB},
  implLang {type VARCHAR(255)},
  CONSTRAINT userDefinedFunctions_PK PRIMARY KEY (userDefinedtype, functionName)
);

CREATE INDEX DM_DataElementsType_IDX ON dataElements (dataType);

CREATE INDEX DM_Savepoint_InstTime_IDX ON DM_Savepoint (instanceID_hi, instanceID_lo, createTime);

CREATE INDEX DM_DataValueBlob_IDX ON DM_DataValue (blob_ID);

CREATE INDEX DM_ExtDataValueBlob_IDX ON externalDataValues (blob_ID);

CREATE INDEX DM_SessStateBlob_IDX ON DM_SessionState (blob_ID);

CREATE INDEX DM_IdcParameterBlob_IDX ON DM_IdcParameter (blob_ID);

CREATE INDEX DM_IdcSpBlob_IDX ON DM_IdcSavepoint (blob_ID);

CREATE INDEX DM_IdcSpParamBlob_IDX ON DM_IdcSpParameter (blob_ID);

{createSeq "DM_BlobId" start=1 inc=1};
{createSeq "DM_SavepointId" start=1 inc=1};
{createSeq "DM_InstDataContId" start=1 inc=1};
{createSeq "DM_IdcSpId" start=1 inc=1};
