-- omm-defaultattributes.sql
-- The attribute meta data of the entity types: the mandatory attributes of EntityType (not the hidden
-- internal_hashalg of agents, a column of OM_Agent only), the names the org model manager sets on its
-- system entities (name, firstName, lastName) and the name of the other entity types. dataType is the
-- name of a DataType constant; readOnly follows EntityType.hasReadOnlyAttribute. The IDs stay below 20,
-- where the OM_<entity>MetaID sequences start.

INSERT INTO OM_AgentMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (1, 'id', 'INTEGER', 0, {true});
INSERT INTO OM_AgentMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (2, 'userName', 'STRING', 254, {false});
INSERT INTO OM_AgentMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (3, 'password', 'STRING', 254, {false});
INSERT INTO OM_AgentMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (5, 'firstName', 'STRING', 254, {false});
INSERT INTO OM_AgentMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (6, 'lastName', 'STRING', 254, {false});
INSERT INTO OM_AgentMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (7, 'email', 'STRING', 150, {false});
INSERT INTO OM_AgentMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (8, 'locale', 'STRING', 30, {false});
INSERT INTO OM_AgentMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (9, 'enabled', 'INTEGER', 0, {false});

INSERT INTO OM_OrgPositionMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (1, 'id', 'INTEGER', 0, {true});
INSERT INTO OM_OrgPositionMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (2, 'name', 'STRING', 254, {false});
INSERT INTO OM_OrgPositionMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (3, 'orgUnitId', 'INTEGER', 0, {true});
INSERT INTO OM_OrgPositionMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (4, 'enabled', 'INTEGER', 0, {false});

INSERT INTO OM_OrgUnitMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (1, 'id', 'INTEGER', 0, {true});
INSERT INTO OM_OrgUnitMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (2, 'name', 'STRING', 254, {false});
INSERT INTO OM_OrgUnitMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (3, 'supId', 'INTEGER', 0, {true});
INSERT INTO OM_OrgUnitMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (4, 'managerId', 'INTEGER', 0, {true});
INSERT INTO OM_OrgUnitMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (5, 'enabled', 'INTEGER', 0, {false});

INSERT INTO OM_OrgGroupMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (1, 'id', 'INTEGER', 0, {true});
INSERT INTO OM_OrgGroupMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (2, 'name', 'STRING', 254, {false});
INSERT INTO OM_OrgGroupMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (3, 'managerId', 'INTEGER', 0, {true});
INSERT INTO OM_OrgGroupMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (4, 'enabled', 'INTEGER', 0, {false});

INSERT INTO OM_ProjectGroupMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (1, 'id', 'INTEGER', 0, {true});
INSERT INTO OM_ProjectGroupMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (2, 'name', 'STRING', 254, {false});
INSERT INTO OM_ProjectGroupMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (3, 'supId', 'INTEGER', 0, {true});
INSERT INTO OM_ProjectGroupMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (4, 'managerId', 'INTEGER', 0, {true});
INSERT INTO OM_ProjectGroupMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (5, 'enabled', 'INTEGER', 0, {false});

INSERT INTO OM_AbilityMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (1, 'id', 'INTEGER', 0, {true});
INSERT INTO OM_AbilityMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (2, 'name', 'STRING', 254, {false});
INSERT INTO OM_AbilityMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (3, 'enabled', 'INTEGER', 0, {false});

INSERT INTO OM_RoleMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (1, 'id', 'INTEGER', 0, {true});
INSERT INTO OM_RoleMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (2, 'name', 'STRING', 254, {false});
INSERT INTO OM_RoleMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (3, 'supId', 'INTEGER', 0, {true});
INSERT INTO OM_RoleMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (4, 'enabled', 'INTEGER', 0, {false});

INSERT INTO OM_SubstitutionRuleMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (1, 'id', 'INTEGER', 0, {true});
INSERT INTO OM_SubstitutionRuleMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (2, 'orgPositionId', 'INTEGER', 0, {true});
INSERT INTO OM_SubstitutionRuleMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (3, 'substituteId', 'INTEGER', 0, {true});
INSERT INTO OM_SubstitutionRuleMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (4, 'roleId', 'INTEGER', 0, {true});
INSERT INTO OM_SubstitutionRuleMeta (id_, attrName, dataType, sizeHint, readOnly) VALUES (5, 'enabled', 'INTEGER', 0, {false});
