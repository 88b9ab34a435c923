-- rmm-create.sql
-- Creates the table of the default resource model manager in its latest version.
-- Executed through SQLTools.runSQLScript, which replaces the {type ...} escapes.
-- The resource model is kept as XML in the single row with ID 1, which DefaultResModelManager.loadXml
-- inserts (ID, ResModel) when it is missing.

CREATE TABLE RMM_ResourceModel (
  ID {type INTEGER} NOT NULL,
  ResModel {type SQLXML},
  CONSTRAINT RMM_ResourceModel_PK PRIMARY KEY (ID)
);
