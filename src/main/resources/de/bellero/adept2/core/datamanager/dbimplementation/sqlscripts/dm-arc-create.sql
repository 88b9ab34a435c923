-- dm-arc-create.sql
-- Creates the archive tables of the database data manager (DbDataManagerArchive) in their latest
-- version. Executed through SQLTools.runSQLScript after dm-create.sql, which replaces the {type ...}
-- escapes. The archive BLOB pool row with ID 0 is inserted by DbDataManager.createDb.

CREATE TABLE DMArch_BlobPool (
  ID_ {type BIGINT} NOT NULL,
  hash {type BINARY(64)} NOT NULL,
  blob {type BLOB},
  CONSTRAINT DMArch_BlobPool_PK PRIMARY KEY (ID_),
  CONSTRAINT DMArch_BlobPool_hash_UNI UNIQUE (hash)
);

CREATE TABLE dataElementsArchive (
  instanceID_hi {type BIGINT} NOT NULL,
  instanceID_lo {type BIGINT} NOT NULL,
  dataElementID {type INTEGER} NOT NULL,
  dataType {type INTEGER} NOT NULL,
  udtType {type VARCHAR(255)},
  isNull_ {type BOOLEAN},
  latestNull {type BOOLEAN},
  latestIntegerValue {type BIGINT},
  latestFloatValue {type DOUBLE},
  latestBooleanValue {type BOOLEAN},
  latestStringValue {type LONGVARCHAR},
  latestUriValue {type BLOB},
  latestBlob_ID {type BIGINT},
  externalNull {type BOOLEAN},
  externalIntegerValue {type BIGINT},
  externalFloatValue {type DOUBLE},
  externalBooleanValue {type BOOLEAN},
  externalStringValue {type LONGVARCHAR},
  externalUriValue {type BLOB},
  externalBlob_ID {type BIGINT},
  CONSTRAINT dataElementsArchive_PK PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID),
  CONSTRAINT dataElemArch_Lat_Blob_FK FOREIGN KEY (latestBlob_ID) REFERENCES DMArch_BlobPool (ID_),
  CONSTRAINT dataElemArch_Ext_Blob_FK FOREIGN KEY (externalBlob_ID) REFERENCES DMArch_BlobPool (ID_)
);

CREATE TABLE dataValuesArchive (
  instanceID_hi {type BIGINT} NOT NULL,
  instanceID_lo {type BIGINT} NOT NULL,
  dataElementID {type INTEGER} NOT NULL,
  nodeID {type INTEGER} NOT NULL,
  iteration {type INTEGER} NOT NULL,
  createTime {type TIMESTAMP},
  agent {type BIGINT},
  orgPosition {type BIGINT},
  valid {type TINYINT},
  isNull_ {type BOOLEAN} NOT NULL,
  IntegerValue {type BIGINT},
  FloatValue {type DOUBLE},
  BooleanValue {type BOOLEAN},
  StringValue {type LONGVARCHAR},
  uriValue {type BLOB},
  blob_ID {type BIGINT},
  CONSTRAINT dataValArch_Blob_FK FOREIGN KEY (blob_ID) REFERENCES DMArch_BlobPool (ID_)
);

CREATE TABLE externalDataValuesArchive (
  instanceID_hi {type BIGINT} NOT NULL,
  instanceID_lo {type BIGINT} NOT NULL,
  dataElementID {type INTEGER} NOT NULL,
  createTime {type TIMESTAMP} NOT NULL,
  agent {type BIGINT},
  orgPosition {type BIGINT},
  isNull_ {type BOOLEAN} NOT NULL,
  IntegerValue {type BIGINT},
  FloatValue {type DOUBLE},
  BooleanValue {type BOOLEAN},
  StringValue {type LONGVARCHAR},
  uriValue {type BLOB},
  blob_ID {type BIGINT},
  CONSTRAINT extDataValuesArchive_PK PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID, createTime),
  CONSTRAINT extDataValArch_Blob_FK FOREIGN KEY (blob_ID) REFERENCES DMArch_BlobPool (ID_)
);
