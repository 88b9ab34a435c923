-- omm-create.sql
-- Creates the tables and sequences of the default org model manager in their latest version.
-- Executed through SQLTools.runSQLScript, which replaces the {type ...}, {false} and {createSeq ...} escapes.
-- Entity tables (SQLTableNames.getTableNameFor) hold one column per attribute of their meta table
-- (OM_<entity>Meta: id_, attrName, dataType, sizeHint, readOnly); the mapping tables (OM_..MetaMapTo)
-- map attributes to org model extensions. 1:m relations are reference columns of the entity tables
-- (RelationType.oneToMReferenceAttribute), m:n relations have their own tables with the columns of
-- OmmDefImplTools.getColumnNameInNMRelation. The OMMRT_ tables are the recursion tables that
-- DefaultPolicyResolution fills for transitive navigation. The system entities (negative IDs) are
-- created by DefaultOrgModelManager itself after this script and omm-defaultattributes.sql.

CREATE TABLE OM_Agent (
  id {type BIGINT} NOT NULL,
  userName {type VARCHAR(254)} NOT NULL,
  password {type VARCHAR(254)},
  internal_hashalg {type VARCHAR(30)},
  firstName {type VARCHAR(254)},
  lastName {type VARCHAR(254)},
  email {type VARCHAR(150)},
  locale {type VARCHAR(30)},
  enabled {type BIGINT} NOT NULL,
  CONSTRAINT OM_Agent_PK PRIMARY KEY (id),
  CONSTRAINT OM_Agent_UNI UNIQUE (userName)
);

CREATE TABLE OM_OrgPosition (
  id {type BIGINT} NOT NULL,
  name {type VARCHAR(254)},
  orgUnitId {type BIGINT},
  enabled {type BIGINT} NOT NULL,
  CONSTRAINT OM_OrgPosition_PK PRIMARY KEY (id)
);

CREATE TABLE OM_OrgUnit (
  id {type BIGINT} NOT NULL,
  name {type VARCHAR(254)},
  supId {type BIGINT},
  managerId {type BIGINT},
  enabled {type BIGINT} NOT NULL,
  CONSTRAINT OM_OrgUnit_PK PRIMARY KEY (id)
);

CREATE TABLE OM_OrgGroup (
  id {type BIGINT} NOT NULL,
  name {type VARCHAR(254)},
  managerId {type BIGINT},
  enabled {type BIGINT} NOT NULL,
  CONSTRAINT OM_OrgGroup_PK PRIMARY KEY (id)
);

CREATE TABLE OM_ProjectGroup (
  id {type BIGINT} NOT NULL,
  name {type VARCHAR(254)},
  supId {type BIGINT},
  managerId {type BIGINT},
  enabled {type BIGINT} NOT NULL,
  CONSTRAINT OM_ProjectGroup_PK PRIMARY KEY (id)
);

CREATE TABLE OM_Ability (
  id {type BIGINT} NOT NULL,
  name {type VARCHAR(254)},
  enabled {type BIGINT} NOT NULL,
  CONSTRAINT OM_Ability_PK PRIMARY KEY (id)
);

CREATE TABLE OM_Role (
  id {type BIGINT} NOT NULL,
  name {type VARCHAR(254)},
  supId {type BIGINT},
  enabled {type BIGINT} NOT NULL,
  CONSTRAINT OM_Role_PK PRIMARY KEY (id)
);

CREATE TABLE OM_SubstitutionRule (
  id {type BIGINT} NOT NULL,
  orgPositionId {type BIGINT},
  substituteId {type BIGINT},
  roleId {type BIGINT},
  enabled {type BIGINT} NOT NULL,
  CONSTRAINT OM_SubstitutionRule_PK PRIMARY KEY (id)
);

CREATE TABLE OM_AgentMeta (
  id_ {type BIGINT} NOT NULL,
  attrName {type VARCHAR(254)} NOT NULL,
  dataType {type VARCHAR(30)} NOT NULL,
  sizeHint {type INTEGER},
  readOnly {type BOOLEAN},
  CONSTRAINT OM_AgentMeta_PK PRIMARY KEY (id_),
  CONSTRAINT OM_AgentMeta_UNI UNIQUE (attrName)
);

CREATE TABLE OM_AgMetaMapTo (
  id_ {type BIGINT} NOT NULL,
  omExtension {type VARCHAR(254)} NOT NULL,
  mappedTo {type VARCHAR(254)} NOT NULL,
  priority {type INTEGER} NOT NULL,
  writeBack {type BOOLEAN} DEFAULT {false},
  CONSTRAINT OM_AgMetaMapTo_PK PRIMARY KEY (id_, omExtension),
  CONSTRAINT OM_AgMetaMapTo_UNI UNIQUE (id_, priority),
  CONSTRAINT OM_AgentMeta_FK FOREIGN KEY (id_) REFERENCES OM_AgentMeta (id_) ON DELETE CASCADE
);

CREATE TABLE OM_OrgPositionMeta (
  id_ {type BIGINT} NOT NULL,
  attrName {type VARCHAR(254)} NOT NULL,
  dataType {type VARCHAR(30)} NOT NULL,
  sizeHint {type INTEGER},
  readOnly {type BOOLEAN},
  CONSTRAINT OM_OrgPositionMeta_PK PRIMARY KEY (id_),
  CONSTRAINT OM_OrgPositionMeta_UNI UNIQUE (attrName)
);

CREATE TABLE OM_OPMetaMapTo (
  id_ {type BIGINT} NOT NULL,
  omExtension {type VARCHAR(254)} NOT NULL,
  mappedTo {type VARCHAR(254)} NOT NULL,
  priority {type INTEGER} NOT NULL,
  writeBack {type BOOLEAN} DEFAULT {false},
  CONSTRAINT OM_OPMetaMapTo_PK PRIMARY KEY (id_, omExtension),
  CONSTRAINT OM_OPMetaMapTo_UNI UNIQUE (id_, priority),
  CONSTRAINT OM_OrgPositionMeta_FK FOREIGN KEY (id_) REFERENCES OM_OrgPositionMeta (id_) ON DELETE CASCADE
);

CREATE TABLE OM_OrgUnitMeta (
  id_ {type BIGINT} NOT NULL,
  attrName {type VARCHAR(254)} NOT NULL,
  dataType {type VARCHAR(30)} NOT NULL,
  sizeHint {type INTEGER},
  readOnly {type BOOLEAN},
  CONSTRAINT OM_OrgUnitMeta_PK PRIMARY KEY (id_),
  CONSTRAINT OM_OrgUnitMeta_UNI UNIQUE (attrName)
);

CREATE TABLE OM_OUMetaMapTo (
  id_ {type BIGINT} NOT NULL,
  omExtension {type VARCHAR(254)} NOT NULL,
  mappedTo {type VARCHAR(254)} NOT NULL,
  priority {type INTEGER} NOT NULL,
  writeBack {type BOOLEAN} DEFAULT {false},
  CONSTRAINT OM_OUMetaMapTo_PK PRIMARY KEY (id_, omExtension),
  CONSTRAINT OM_OUMetaMapTo_UNI UNIQUE (id_, priority),
  CONSTRAINT OM_OrgUnitMeta_FK FOREIGN KEY (id_) REFERENCES OM_OrgUnitMeta (id_) ON DELETE CASCADE
);

CREATE TABLE OM_OrgGroupMeta (
  id_ {type BIGINT} NOT NULL,
  attrName {type VARCHAR(254)} NOT NULL,
  dataType {type VARCHAR(30)} NOT NULL,
  sizeHint {type INTEGER},
  readOnly {type BOOLEAN},
  CONSTRAINT OM_OrgGroupMeta_PK PRIMARY KEY (id_),
  CONSTRAINT OM_OrgGroupMeta_UNI UNIQUE (attrName)
);

CREATE TABLE OM_OGMetaMapTo (
  id_ {type BIGINT} NOT NULL,
  omExtension {type VARCHAR(254)} NOT NULL,
  mappedTo {type VARCHAR(254)} NOT NULL,
  priority {type INTEGER} NOT NULL,
  writeBack {type BOOLEAN} DEFAULT {false},
  CONSTRAINT OM_OGMetaMapTo_PK PRIMARY KEY (id_, omExtension),
  CONSTRAINT OM_OGMetaMapTo_UNI UNIQUE (id_, priority),
  CONSTRAINT OM_OrgGroupMeta_FK FOREIGN KEY (id_) REFERENCES OM_OrgGroupMeta (id_) ON DELETE CASCADE
);

CREATE TABLE OM_ProjectGroupMeta (
  id_ {type BIGINT} NOT NULL,
  attrName {type VARCHAR(254)} NOT NULL,
  dataType {type VARCHAR(30)} NOT NULL,
  sizeHint {type INTEGER},
  readOnly {type BOOLEAN},
  CONSTRAINT OM_ProjectGroupMeta_PK PRIMARY KEY (id_),
  CONSTRAINT OM_ProjectGroupMeta_UNI UNIQUE (attrName)
);

CREATE TABLE OM_PGMetaMapTo (
  id_ {type BIGINT} NOT NULL,
  omExtension {type VARCHAR(254)} NOT NULL,
  mappedTo {type VARCHAR(254)} NOT NULL,
  priority {type INTEGER} NOT NULL,
  writeBack {type BOOLEAN} DEFAULT {false},
  CONSTRAINT OM_PGMetaMapTo_PK PRIMARY KEY (id_, omExtension),
  CONSTRAINT OM_PGMetaMapTo_UNI UNIQUE (id_, priority),
  CONSTRAINT OM_ProjectGroupMeta_FK FOREIGN KEY (id_) REFERENCES OM_ProjectGroupMeta (id_) ON DELETE CASCADE
);

CREATE TABLE OM_AbilityMeta (
  id_ {type BIGINT} NOT NULL,
  attrName {type VARCHAR(254)} NOT NULL,
  dataType {type VARCHAR(30)} NOT NULL,
  sizeHint {type INTEGER},
  readOnly {type BOOLEAN},
  CONSTRAINT OM_AbilityMeta_PK PRIMARY KEY (id_),
  CONSTRAINT OM_AbilityMeta_UNI UNIQUE (attrName)
);

CREATE TABLE OM_AbMetaMapTo (
  id_ {type BIGINT} NOT NULL,
  omExtension {type VARCHAR(254)} NOT NULL,
  mappedTo {type VARCHAR(254)} NOT NULL,
  priority {type INTEGER} NOT NULL,
  writeBack {type BOOLEAN} DEFAULT {false},
  CONSTRAINT OM_AbMetaMapTo_PK PRIMARY KEY (id_, omExtension),
  CONSTRAINT OM_AbMetaMapTo_UNI UNIQUE (id_, priority),
  CONSTRAINT OM_AbilityMeta_FK FOREIGN KEY (id_) REFERENCES OM_AbilityMeta (id_) ON DELETE CASCADE
);

CREATE TABLE OM_RoleMeta (
  id_ {type BIGINT} NOT NULL,
  attrName {type VARCHAR(254)} NOT NULL,
  dataType {type VARCHAR(30)} NOT NULL,
  sizeHint {type INTEGER},
  readOnly {type BOOLEAN},
  CONSTRAINT OM_RoleMeta_PK PRIMARY KEY (id_),
  CONSTRAINT OM_RoleMeta_UNI UNIQUE (attrName)
);

CREATE TABLE OM_RoMetaMapTo (
  id_ {type BIGINT} NOT NULL,
  omExtension {type VARCHAR(254)} NOT NULL,
  mappedTo {type VARCHAR(254)} NOT NULL,
  priority {type INTEGER} NOT NULL,
  writeBack {type BOOLEAN} DEFAULT {false},
  CONSTRAINT OM_RoMetaMapTo_PK PRIMARY KEY (id_, omExtension),
  CONSTRAINT OM_RoMetaMapTo_UNI UNIQUE (id_, priority),
  CONSTRAINT OM_RoleMeta_FK FOREIGN KEY (id_) REFERENCES OM_RoleMeta (id_) ON DELETE CASCADE
);

CREATE TABLE OM_SubstitutionRuleMeta (
  id_ {type BIGINT} NOT NULL,
  attrName {type VARCHAR(254)} NOT NULL,
  dataType {type VARCHAR(30)} NOT NULL,
  sizeHint {type INTEGER},
  readOnly {type BOOLEAN},
  CONSTRAINT OM_SubstitutionRuleMeta_PK PRIMARY KEY (id_),
  CONSTRAINT OM_SubstitutionRuleMeta_UNI UNIQUE (attrName)
);

CREATE TABLE OM_SRMetaMapTo (
  id_ {type BIGINT} NOT NULL,
  omExtension {type VARCHAR(254)} NOT NULL,
  mappedTo {type VARCHAR(254)} NOT NULL,
  priority {type INTEGER} NOT NULL,
  writeBack {type BOOLEAN} DEFAULT {false},
  CONSTRAINT OM_SRMetaMapTo_PK PRIMARY KEY (id_, omExtension),
  CONSTRAINT OM_SRMetaMapTo_UNI UNIQUE (id_, priority),
  CONSTRAINT OM_SubstitutionRuleMeta_FK FOREIGN KEY (id_) REFERENCES OM_SubstitutionRuleMeta (id_) ON DELETE CASCADE
);

CREATE TABLE OM_OrgPositionOccupation (
  orgPositionId {type BIGINT} NOT NULL,
  agentId {type BIGINT} NOT NULL,
  CONSTRAINT OM_OrgPositionOccupation_PK PRIMARY KEY (orgPositionId, agentId)
);

CREATE TABLE OM_OrgPositionDescription (
  orgPositionId {type BIGINT} NOT NULL,
  roleId {type BIGINT} NOT NULL,
  CONSTRAINT OM_OrgPositionDescription_PK PRIMARY KEY (orgPositionId, roleId)
);

CREATE TABLE OM_OrgGroupInv (
  orgGroupId {type BIGINT} NOT NULL,
  orgUnitId {type BIGINT} NOT NULL,
  CONSTRAINT OM_OrgGroupInv_PK PRIMARY KEY (orgGroupId, orgUnitId)
);

CREATE TABLE OM_ProjectInvOrgPosition (
  projectGroupId {type BIGINT} NOT NULL,
  orgPositionId {type BIGINT} NOT NULL,
  CONSTRAINT OM_ProjectInvOrgPosition_PK PRIMARY KEY (projectGroupId, orgPositionId)
);

CREATE TABLE OM_ProjectInvOrgUnit (
  projectGroupId {type BIGINT} NOT NULL,
  orgUnitId {type BIGINT} NOT NULL,
  CONSTRAINT OM_ProjectInvOrgUnit_PK PRIMARY KEY (projectGroupId, orgUnitId)
);

CREATE TABLE OM_AgentAbility (
  agentId {type BIGINT} NOT NULL,
  abilityId {type BIGINT} NOT NULL,
  CONSTRAINT OM_AgentAbility_PK PRIMARY KEY (agentId, abilityId)
);

CREATE TABLE OM_RoleDescription (
  roleId {type BIGINT} NOT NULL,
  abilityId {type BIGINT} NOT NULL,
  CONSTRAINT OM_RoleDescription_PK PRIMARY KEY (roleId, abilityId)
);

CREATE TABLE OMMRT_Org_Unit_Subordinati_ltr (
  depth {type INTEGER} NOT NULL,
  origin {type BIGINT} NOT NULL,
  id {type BIGINT} NOT NULL,
  enabled {type BIGINT},
  CONSTRAINT OMMRT_Org_Unit_ltr_PK PRIMARY KEY (origin, id)
);

CREATE TABLE OMMRT_Org_Unit_Subordinati_rtl (
  depth {type INTEGER} NOT NULL,
  origin {type BIGINT} NOT NULL,
  id {type BIGINT} NOT NULL,
  enabled {type BIGINT},
  CONSTRAINT OMMRT_Org_Unit_rtl_PK PRIMARY KEY (origin, id)
);

CREATE TABLE OMMRT_Project_Group_Subord_ltr (
  depth {type INTEGER} NOT NULL,
  origin {type BIGINT} NOT NULL,
  id {type BIGINT} NOT NULL,
  enabled {type BIGINT},
  CONSTRAINT OMMRT_Proj_Group_ltr_PK PRIMARY KEY (origin, id)
);

CREATE TABLE OMMRT_Project_Group_Subord_rtl (
  depth {type INTEGER} NOT NULL,
  origin {type BIGINT} NOT NULL,
  id {type BIGINT} NOT NULL,
  enabled {type BIGINT},
  CONSTRAINT OMMRT_Proj_Group_rtl_PK PRIMARY KEY (origin, id)
);

CREATE TABLE OMMRT_Role_Specialisation_ltr (
  depth {type INTEGER} NOT NULL,
  origin {type BIGINT} NOT NULL,
  id {type BIGINT} NOT NULL,
  enabled {type BIGINT},
  CONSTRAINT OMMRT_Role_Spec_ltr_PK PRIMARY KEY (origin, id)
);

CREATE TABLE OMMRT_Role_Specialisation_rtl (
  depth {type INTEGER} NOT NULL,
  origin {type BIGINT} NOT NULL,
  id {type BIGINT} NOT NULL,
  enabled {type BIGINT},
  CONSTRAINT OMMRT_Role_Spec_rtl_PK PRIMARY KEY (origin, id)
);

CREATE TABLE OM_DynScriptService (
  scriptType {type VARCHAR(254)} NOT NULL,
  ind {type INTEGER} NOT NULL,
  serviceUris {type LONGVARCHAR},
  contactTime {type BIGINT},
  CONSTRAINT OM_DynScriptService_PK PRIMARY KEY (scriptType, ind)
);

{createSeq "OM_AgentID" start=1 inc=1};
{createSeq "OM_OrgPositionID" start=1 inc=1};
{createSeq "OM_OrgUnitID" start=1 inc=1};
{createSeq "OM_OrgGroupID" start=1 inc=1};
{createSeq "OM_ProjectGroupID" start=1 inc=1};
{createSeq "OM_AbilityID" start=1 inc=1};
{createSeq "OM_RoleID" start=1 inc=1};
{createSeq "OM_SubstitutionRuleID" start=1 inc=1};

{createSeq "OM_AgentMetaID" start=20 inc=1};
{createSeq "OM_OrgPositionMetaID" start=20 inc=1};
{createSeq "OM_OrgUnitMetaID" start=20 inc=1};
{createSeq "OM_OrgGroupMetaID" start=20 inc=1};
{createSeq "OM_ProjectGroupMetaID" start=20 inc=1};
{createSeq "OM_AbilityMetaID" start=20 inc=1};
{createSeq "OM_RoleMetaID" start=20 inc=1};
{createSeq "OM_SubstitutionRuleMetaID" start=20 inc=1};
{createSeq "OM_SyncRunID" start=20 inc=1};
