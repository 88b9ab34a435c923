-- omm-testdata.sql
-- A small test organisation, created by DefaultOrgModelInitialiser on the first boot when CreateTestData
-- is set: the org units 'Company' (1) and 'Sales' (2, below 'Company', managed by the org position 1),
-- the roles 'Clerk' (1) and 'Sales Manager' (2, a specialisation of 'Clerk'), the org positions
-- 'Head of Sales' (1, Sales Manager) and 'Sales Clerk' (2, Clerk) in 'Sales' and 'Accountant' (3, Clerk)
-- in 'Company', and the agents 'meier' (1, Head of Sales) and 'schulze' (2, Sales Clerk and Accountant).
-- The IDs are drawn from the entity sequences, which start at 1 in a new org model. The agents have no
-- password; one is set through the ModelChangeOperations, which hash it.
-- The agent the example programs log in with (InstanceStarter): 'automaticclient' (3, password
-- 'password', hashed as the org model manager hashes it: SHA-512 over the UTF-16 bytes and its salt) in the
-- org position 9 'Automatic Client' in 'Company'; the sequence of the org positions goes on after that ID.

INSERT INTO OM_OrgUnit (id, name, supId, managerId, enabled) VALUES ({nextID "OM_OrgUnitID"}, 'Company', NULL, NULL, 1);
INSERT INTO OM_OrgUnit (id, name, supId, managerId, enabled) VALUES ({nextID "OM_OrgUnitID"}, 'Sales', 1, 1, 1);

INSERT INTO OM_Role (id, name, supId, enabled) VALUES ({nextID "OM_RoleID"}, 'Clerk', NULL, 1);
INSERT INTO OM_Role (id, name, supId, enabled) VALUES ({nextID "OM_RoleID"}, 'Sales Manager', 1, 1);

INSERT INTO OM_OrgPosition (id, name, orgUnitId, enabled) VALUES ({nextID "OM_OrgPositionID"}, 'Head of Sales', 2, 1);
INSERT INTO OM_OrgPosition (id, name, orgUnitId, enabled) VALUES ({nextID "OM_OrgPositionID"}, 'Sales Clerk', 2, 1);
INSERT INTO OM_OrgPosition (id, name, orgUnitId, enabled) VALUES ({nextID "OM_OrgPositionID"}, 'Accountant', 1, 1);
INSERT INTO OM_OrgPosition (id, name, orgUnitId, enabled) VALUES (9, 'Automatic Client', 1, 1);
{dropSeq "OM_OrgPositionID"};
{createSeq "OM_OrgPositionID" start=10 inc=1};

INSERT INTO OM_Agent (id, userName, firstName, lastName, enabled) VALUES ({nextID "OM_AgentID"}, 'meier', 'Anna', 'Meier', 1);
INSERT INTO OM_Agent (id, userName, firstName, lastName, enabled) VALUES ({nextID "OM_AgentID"}, 'schulze', 'Bernd', 'Schulze', 1);
INSERT INTO OM_Agent (id, userName, password, internal_hashalg, firstName, lastName, enabled) VALUES ({nextID "OM_AgentID"}, 'automaticclient',
  'fd8d39441090b5a33c855b3e875f74c8c3169ffd1844e50a0d6d2713768fcde59cc2e3f1adba786f380d16debbf59155d5587b331c4ac78c27edae484e2b2667', 'SHA-512', 'Automatic', 'Client', 1);

INSERT INTO OM_OrgPositionOccupation (orgPositionId, agentId) VALUES (1, 1);
INSERT INTO OM_OrgPositionOccupation (orgPositionId, agentId) VALUES (2, 2);
INSERT INTO OM_OrgPositionOccupation (orgPositionId, agentId) VALUES (3, 2);
INSERT INTO OM_OrgPositionOccupation (orgPositionId, agentId) VALUES (9, 3);

INSERT INTO OM_OrgPositionDescription (orgPositionId, roleId) VALUES (1, 2);
INSERT INTO OM_OrgPositionDescription (orgPositionId, roleId) VALUES (2, 1);
INSERT INTO OM_OrgPositionDescription (orgPositionId, roleId) VALUES (3, 1);
