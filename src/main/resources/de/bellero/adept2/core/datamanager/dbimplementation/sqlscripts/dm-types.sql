-- dm-types.sql
-- The built-in data types of the data manager: one row per type name that
-- DbDataAccess.getTypeRepresentation gives (user-defined types are added by DbUDTManager with
-- isUserDefined = 1). Executed through SQLTools.runSQLScript after dm-create.sql.

INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('Integer', 0);
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('Float', 0);
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('String', 0);
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('Boolean', 0);
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('Date', 0);
INSERT INTO dataTypes (dataType, isUserDefined) VALUES ('URI', 0);
