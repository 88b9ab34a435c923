/*
 * Checks PrepDB against its shipped files. It reads the script collections from tools/prepdb
 * relative to the working directory and asserts that every script named by every unit of every
 * group is an existing file. It then runs the Create unit of the WorklistManager group on an
 * in-memory H2 database and checks that two of its tables exist.
 */
package de.bellero.adept2.tools.prepdb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;

import java.io.File;
import java.sql.DriverManager;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The script collections that ship in PrepDB's directory (tools/prepdb) name only scripts that exist, and a service's
 * create unit creates its tables on H2, read and run as PrepDB does.
 */
class PrepDBTest
{
	@Test
	void shippedCollectionsCreateTheTablesOfAService() throws Exception
	{
		PrepDB prepDB = new PrepDB();
		// The path is relative, so the test must run from the directory that holds tools/prepdb.
		prepDB.readScriptCollections(new File("tools/prepdb"));

		// Without this an empty read would pass the loops below without checking a single file.
		assertFalse(prepDB.groups.isEmpty());
		for (ScriptGroup group : prepDB.groups.values())
		{
			for (ScriptUnit unit : group.getUnits())
			{
				for (File script : unit.getScriptFiles())
				{
					// The message names the script that is missing.
					assertTrue(script.isFile(), script.toString());
				}
			}
		}

		// An in-memory H2 database named prepdb; it lasts while this connection is open, and the
		// try closes the connection.
		try (ExtendedConnection con = new DefaultExtendedConnection(DriverManager.getConnection("jdbc:h2:mem:prepdb"), new H2AccessProvider(),
				100000, 1000, 1000, Logger.getLogger("test")))
		{
			// Autocommit keeps each script's statements in effect without a commit call.
			con.setAutoCommit(true);
			PrepDB.runScripts(con, prepDB.groups.get("WorklistManager").getUnit("Create").getScriptFiles().toArray(new File[0]), false, null);
			assertTrue(con.tableExists("wl_iwl"));
			assertTrue(con.tableExists("wl_iwli"));
		}
	}
}
