/*
 * Evaluates a FILERO org policy against a temporary folder holding one class definition and one
 * record whose owner is o'brien. The data source proxy opens a FileroConnection on that folder,
 * and the registry hands that data source to every typed lookup. The script "class=Order | owner"
 * selects records of class Order and follows their owner attribute. The result must be a single
 * Agent selection with the apostrophe doubled inside the quoted user name, and the org policy
 * parser must accept it without report entries.
 */
package de.bellero.adept2.core.orgmodelmanager.scripthandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.filero.datasource.FileroConnection;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FILERO org policies evaluated against a local FILERO folder: the user names found along the attribute paths become
 * the selection expression.
 */
class FileroOrgPolicyScriptHandlerTest
{
	@Test
	void aUserNameWithAnApostropheSelectsOnlyThatAgent(@TempDir Path root) throws Exception
	{
		// The classes folder declares each class with its attribute types; the records folder
		// holds instances.
		Files.createDirectories(root.resolve("classes"));
		Files.createDirectories(root.resolve("records"));
		Files.writeString(root.resolve("classes/Order.properties"), "owner=STRING\n");
		// The record belongs to class Order and holds o'brien as its owner, so its single quote
		// must be escaped in the expression.
		Files.writeString(root.resolve("records/1.properties"), "_class=Order\nv.owner=o'brien\n");

		// Each getConnection call opens a new connection on the temporary root; all other methods
		// return null.
		FileroDataSource dataSource = (FileroDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { FileroDataSource.class },
				(p, m, a) -> "getConnection".equals(m.getName()) ? new FileroConnection(root, "test", "test", null, null) : null);
		// Every getServiceOfType lookup yields the data source, whatever type is asked for.
		Registry registry = (Registry) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Registry.class },
				(p, m, a) -> "getServiceOfType".equals(m.getName()) ? dataSource : null);
		// createSession is overridden to return null, so the manager hands out no session here.
		DefaultOrgModelManager orgModelManager = new DefaultOrgModelManager(new BaseConfiguration(), registry)
		{
			@Override
			public SessionToken createSession()
			{
				return null;
			}
		};

		FileroOrgPolicyScriptHandler handler = new FileroOrgPolicyScriptHandler(new BaseConfiguration(), orgModelManager, registry);
		// The script gets the handler's type, the name "owners", no parameters and the text that
		// selects class Order and then reads owner.
		String sar = handler.evaluateScript(null,
				new Script(FileroOrgPolicyScriptHandler.SCRIPT_TYPE, "owners", new LinkedHashMap<String, String>(), null, "class=Order | owner"));

		OrgPolicyReport report = new OrgPolicyReport();
		// An empty report means the parser found nothing to complain about in the produced
		// expression.
		OrgPolicyParser.getInstance().parse(sar, report, null);
		assertEquals(0, report.getEntryCount());
		// The apostrophe is doubled inside the single-quoted name: o'brien becomes 'o''brien'.
		assertEquals("Agent(username='o''brien')", sar);
	}
}
