package de.bellero.adept2.extensions.sqlsupport.common;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.core.eventmanager.dbevents.MemoryResultSetImpl;
import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.exesupport.environments.GenericExeExecutionEnvironmentTest;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * The rows of a memory result set (as a database event delivers it) written to the output parameters of an activity.
 */
class DatabaseComponentHelpersTest
{
	static ProcessModelParameter list(String name, String udt, String column)
	{
		return ChangeableTemplateTest.PMF.createProcessModelParameter(name, "", AdeptDataType.USERDEFINED, udt, null, false, false, false,
				null, conf("ColumnName", column), null, null);
	}

	static Object read(SettableDataContext dc, String name) throws Exception
	{
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(dc.storedUDTParameterValue(name).getValueAsArray())))
		{
			return in.readObject();
		}
	}

	/** Runs an activity with the given output parameters that writes the memory result set to them, as a database event does. */
	static SettableDataContext process(MemoryResultSetImpl mrs, ProcessModelParameter... outputs) throws Exception
	{
		return GenericExeExecutionEnvironmentTest.run(ai -> new ExecutionEnvironment(ai)
		{
			@Override
			public void run()
			{
				DatabaseComponentHelpers.processMemoryResultSet(mrs, this.actData, "event activity", this.logger);
				this.sessionContext.getRuntimeEnvironment().applicationClosed();
			}
		}, "de.bellero.db.SQL", "executeStatements", conf(), Map.of(), List.of(outputs), new AtomicBoolean(), null);
	}

	/** A list output collects its column from every row of the memory result set, as elements of its inner type. */
	@Test
	void listOutputCollectsEveryRowOfAMemoryResultSet() throws Exception
	{
		MemoryResultSetImpl mrs = new MemoryResultSetImpl(new String[] { "ID", "NAME" },
				new AdeptDataType[] { AdeptDataType.INTEGER, AdeptDataType.STRING });
		mrs.addValues(new Serializable[] { 1L, "Gretchen" });
		mrs.addValues(new Serializable[] { 2L, "Valentin" });
		SettableDataContext dc = process(mrs, list("ids", "java.util.List<INTEGER>", "ID"), list("names", "java.util.List<STRING>", "NAME"));
		assertEquals(List.of(1L, 2L), read(dc, "ids"));
		assertEquals(List.of("Gretchen", "Valentin"), read(dc, "names"));
	}

	/** An output parameter without column index or name is not read, even after one that has a column. */
	@Test
	void aParameterWithoutColumnIsNotFilledFromThePreviousColumn() throws Exception
	{
		MemoryResultSetImpl mrs = new MemoryResultSetImpl(new String[] { "NAME" }, new AdeptDataType[] { AdeptDataType.STRING });
		mrs.addValues(new Serializable[] { "Gretchen" });
		SettableDataContext dc = process(mrs, param("name", AdeptDataType.STRING, conf("ColumnName", "NAME")), param("note", AdeptDataType.STRING, null));
		assertEquals("Gretchen", dc.getValues().get("name"));
		assertNull(dc.getValues().get("note"));
	}
}
