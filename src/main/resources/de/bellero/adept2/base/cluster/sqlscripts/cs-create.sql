-- cs-create.sql
-- Creates the node table of the cluster service in its latest version.
-- Executed through SQLTools.runSQLScript, which replaces the {type ...} escapes.
-- One row per node of a cluster (SqlStatements, ClusterDbService). Status holds the code of
-- model.cluster.Status; GlobRegUris and InterNodeCommUris hold URI lists in the string form of UriTools.

CREATE TABLE CS_Nodes (
  ClusterName {type VARCHAR(254)} NOT NULL,
  NodeName {type VARCHAR(254)} NOT NULL,
  NodeAddress {type VARCHAR(254)},
  Status {type INTEGER} NOT NULL,
  LastOwnUpdate {type TIMESTAMP},
  LastForeignUpdate {type TIMESTAMP},
  RunningSince {type TIMESTAMP},
  GlobRegUris {type VARCHAR(2000)},
  InterNodeCommUris {type VARCHAR(2000)},
  ServerLostCommCount {type INTEGER} NOT NULL,
  CONSTRAINT CS_Nodes_PK PRIMARY KEY (ClusterName, NodeName)
);
