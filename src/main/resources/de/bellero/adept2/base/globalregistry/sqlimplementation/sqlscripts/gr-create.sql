-- gr-create.sql
-- Creates the tables and the sequence of the SQL global registry in their latest version.
-- Executed through SQLTools.runSQLScript, which replaces the {type ...} and {createSeq ...} escapes.
-- GR_Services is written positionally by SqlGlobalRegistry.writeService, so its column order is fixed:
-- ID, cluster, type, name, agent ID and name, org position ID and name, publishing time (milliseconds).
-- The URI lists hold one row per URI (ServiceID_, Position, URI), also written positionally; they are
-- removed with their service.

CREATE TABLE GR_Services (
  ServiceID_ {type BIGINT} NOT NULL,
  ClusterName {type VARCHAR(254)} NOT NULL,
  ServiceType {type VARCHAR(254)} NOT NULL,
  ServiceName {type VARCHAR(254)} NOT NULL,
  PublAgentID {type BIGINT},
  PublAgentName {type VARCHAR(254)},
  PublOrgPosID {type BIGINT},
  PublOrgPosName {type VARCHAR(254)},
  PublishTime {type BIGINT} NOT NULL,
  CONSTRAINT GR_Services_PK PRIMARY KEY (ServiceID_)
);

CREATE TABLE GR_PublishComp (
  ServiceID_ {type BIGINT} NOT NULL,
  Position {type INTEGER} NOT NULL,
  URI {type VARCHAR(2000)} NOT NULL,
  CONSTRAINT GR_PublishComp_PK PRIMARY KEY (ServiceID_, Position),
  CONSTRAINT GR_PublishComp_FK FOREIGN KEY (ServiceID_) REFERENCES GR_Services (ServiceID_) ON DELETE CASCADE
);

CREATE TABLE GR_LocURIList (
  ServiceID_ {type BIGINT} NOT NULL,
  Position {type INTEGER} NOT NULL,
  URI {type VARCHAR(2000)} NOT NULL,
  CONSTRAINT GR_LocURIList_PK PRIMARY KEY (ServiceID_, Position),
  CONSTRAINT GR_LocURIList_FK FOREIGN KEY (ServiceID_) REFERENCES GR_Services (ServiceID_) ON DELETE CASCADE
);

CREATE TABLE GR_GlobURIList (
  ServiceID_ {type BIGINT} NOT NULL,
  Position {type INTEGER} NOT NULL,
  URI {type VARCHAR(2000)} NOT NULL,
  CONSTRAINT GR_GlobURIList_PK PRIMARY KEY (ServiceID_, Position),
  CONSTRAINT GR_GlobURIList_FK FOREIGN KEY (ServiceID_) REFERENCES GR_Services (ServiceID_) ON DELETE CASCADE
);

{createSeq "GR_ServiceID" start=1 inc=1};
