-- omm-testdata.sql
-- A small test organisation, created by DefaultOrgModelInitialiser on the first boot when CreateTestData
-- is set: the org units 'Company' (1) and 'Sales' (2, below 'Company', managed by the org position 1),
-- the roles 'Clerk' (1) and 'Sales Manager' (2, a specialisation of 'Clerk'), the org positions
-- 'Head of Sales' (1, Sales Manager) and 'Sales Clerk' (2, Clerk) in 'Sales' and 'Accountant' (3, Clerk)
-- in 'Company', and the agents 'meier' (1, Head of Sales) and 'schulze' (2, Sales Clerk and Accountant).
-- The IDs are drawn from the entity sequences, which start at 1 in a new org model. The agents have no
-- password; one is set through the ModelChangeOperations, which hash it.

INSERT INTO OM_OrgUnit (id, name, supId, managerId, enabled) VALUES ({nextID "OM_OrgUnitID"}, 'Company', NULL, NULL, 1);
INSERT INTO OM_OrgUnit (id, name, supId, managerId, enabled) VALUES ({nextID "OM_OrgUnitID"}, 'Sales', 1, 1, 1);

INSERT INTO OM_Role (id, name, supId, enabled) VALUES ({nextID "OM_RoleID"}, 'Clerk', NULL, 1);
INSERT INTO OM_Role (id, name, supId, enabled) VALUES ({nextID "OM_RoleID"}, 'Sales Manager', 1, 1);

INSERT INTO OM_OrgPosition (id, name, orgUnitId, enabled) VALUES ({nextID "OM_OrgPositionID"}, 'Head of Sales', 2, 1);
INSERT INTO OM_OrgPosition (id, name, orgUnitId, enabled) VALUES ({nextID "OM_OrgPositionID"}, 'Sales Clerk', 2, 1);
INSERT INTO OM_OrgPosition (id, name, orgUnitId, enabled) VALUES ({nextID "OM_OrgPositionID"}, 'Accountant', 1, 1);

INSERT INTO OM_Agent (id, userName, firstName, lastName, enabled) VALUES ({nextID "OM_AgentID"}, 'meier', 'Anna', 'Meier', 1);
INSERT INTO OM_Agent (id, userName, firstName, lastName, enabled) VALUES ({nextID "OM_AgentID"}, 'schulze', 'Bernd', 'Schulze', 1);

INSERT INTO OM_OrgPositionOccupation (orgPositionId, agentId) VALUES (1, 1);
INSERT INTO OM_OrgPositionOccupation (orgPositionId, agentId) VALUES (2, 2);
INSERT INTO OM_OrgPositionOccupation (orgPositionId, agentId) VALUES (3, 2);

INSERT INTO OM_OrgPositionDescription (orgPositionId, roleId) VALUES (1, 2);
INSERT INTO OM_OrgPositionDescription (orgPositionId, roleId) VALUES (2, 1);
INSERT INTO OM_OrgPositionDescription (orgPositionId, roleId) VALUES (3, 1);
