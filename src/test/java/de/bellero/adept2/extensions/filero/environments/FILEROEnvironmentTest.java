/*
 * Runs FILEROEnvironment through the EXE test harness against a temporary folder prepared as its
 * backend. The first run creates a record, and the second reads it back by the id the first run
 * returned. The folder holds a principals file with the user name and the SHA-256 hash of the
 * password, an archive mapping, and a class file listing the record's attributes. connection()
 * adds endpoint and credentials to each configuration, and run() passes a fresh activity reference
 * and requires the application to be reported closed.
 */
package de.bellero.adept2.extensions.filero.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.exesupport.environments.GenericExeExecutionEnvironmentTest;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultEBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FILERO activity against a FILERO folder: a new record is filled from the inputs of the same name and filed in
 * the configured archive; reading it back by its FID writes its attributes to the outputs.
 */
class FILEROEnvironmentTest
{
	/**
	 * The operation name is taken from the configuration's "Operation" entry. Each call gets a new
	 * ACTIVITY reference with random ids, since the harness's short run() would pass none.
	 */
	static SettableDataContext run(ChangeableActivityConfiguration conf, Map<ProcessModelParameter, Serializable> in,
			ProcessModelParameter... out)
	{
		AtomicBoolean closed = new AtomicBoolean();
		SettableDataContext dc = GenericExeExecutionEnvironmentTest.run(FILEROEnvironment::new, FILEROEnvironment.EC_NAME,
				conf.getString("Operation"), conf, in, List.of(out), closed, null, null,
				new DefaultEBPInstanceReference(EBPType.ACTIVITY, UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 4, 0, null));
		assertTrue(closed.get());
		return dc;
	}

	/**
	 * more holds key/value pairs for conf. The endpoint is the folder path, and the user name must
	 * match the one in the principals file.
	 */
	static ChangeableActivityConfiguration connection(Path folder, String... more)
	{
		ChangeableActivityConfiguration c = conf(more);
		c.setString("Endpoint", folder.toString());
		c.setString("Username", "clerk");
		// an empty password is the one a plain configuration can hold here: any other is first decrypted with the
		// product's password key
		c.setString("Password", "");
		return c;
	}

	@Test
	void newRecordIsFiledAndReadBackByItsFid(@TempDir Path folder) throws Exception
	{
		// The hash is the hex SHA-256 of the same password that connection() configures. %064x
		// pads it to 64 digits because BigInteger drops leading zeros.
		String hash = String.format("%064x",
				new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("".getBytes(StandardCharsets.UTF_8))));
		Files.writeString(folder.resolve("principals.properties"), "user.1.userName=clerk\nuser.1.passwordSha256=" + hash + "\n");
		// The archive, class and principals files must exist before the first run. The class file
		// declares Name and City as STRING attributes, which the inputs of the same names fill.
		Files.writeString(folder.resolve("archive.properties"), "0=\n3=.Customers\n");
		Files.createDirectories(folder.resolve("classes"));
		Files.writeString(folder.resolve("classes/Customer.properties"), "Name=STRING\nCity=STRING\n");

		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(param("Name", AdeptDataType.STRING, null), "Faust");
		in.put(param("City", AdeptDataType.STRING, null), "Leipzig");
		// newRecord files the record under parent 0 in the archive ".Customers", and the new
		// record's id comes back in the INTEGER output FileroID.
		SettableDataContext created = run(connection(folder, "Operation", "newRecord", "ClassName", "Customer", "ParentID", "0",
				"ArchiveName", ".Customers"), in, param("FileroID", AdeptDataType.INTEGER, null));
		long fid = created.storedIntegerParameterValue("FileroID");

		// getRecord needs only the id as input. The outputs named like the attributes, plus
		// ArchiveName, receive the stored values.
		SettableDataContext read = run(connection(folder, "Operation", "getRecord"),
				Map.of(param("FileroID", AdeptDataType.INTEGER, null), fid), param("Name", AdeptDataType.STRING, null),
				param("City", AdeptDataType.STRING, null), param("ArchiveName", AdeptDataType.STRING, null));
		assertEquals("Faust", read.storedStringParameterValue("Name"));
		assertEquals("Leipzig", read.storedStringParameterValue("City"));
		assertEquals(".Customers", read.storedStringParameterValue("ArchiveName"));
	}
}
