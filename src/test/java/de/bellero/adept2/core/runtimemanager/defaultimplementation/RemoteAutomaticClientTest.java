/*
 * Starts a server platform and a client platform from the shipped client configuration, connected
 * on one free port. It then builds and starts a one-node scripting template on the server. The
 * client's automatic client is expected to execute the script, so the test waits for the end node
 * and checks the string the script produced.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The automatic client of a client platform started from the shipped client configuration (<code>conf/client</code>)
 * behind its licence check executes the scripting activity of an instance on a server started behind its own: it
 * takes the work item of its agent, and the server's execution manager starts the activity on the client's runtime
 * manager, exported over the netty connection; the output lands in the instance's data and the instance ends.
 */
class RemoteAutomaticClientTest
{
	@TempDir
	Path dir;

	@Test
	void theAutomaticClientOfAClientPlatformExecutesAnActivityOfTheServer() throws Exception
	{
		// Binding port 0 makes the system pick a free port, which is released at once so the
		// server can bind it; it is not reserved in between.
		String port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = String.valueOf(socket.getLocalPort());
		}
		// The same port is the server's netty port and the client's server port, which is how the
		// client reaches the server; the platforms close in reverse order, client first.
		try (TestPlatform server = TestPlatform.start(dir.resolve("server"), Map.of("ConfigurationManager.confVar.NettyPort", port));
				TestPlatform client = TestPlatform.start(Paths.get("conf", "client", "ADEPT2.properties"), dir.resolve("client"),
						Map.of("ConfigurationManager.confVar.ServerPort", port)))
		{
			AdministrationService service = TestTemplates.logIn(server);
			SessionToken session = service.getSessionToken();
			ActivityRepository ar = ((ServiceAccess) service).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
			ProcessModelFactory pmf = service.getProcessModelFactory();
			ChangeableTemplate t = InstanceExecutionTest.template(service, "remote");
			int xml = InstanceExecutionTest.data(session, pmf, t, "xml", AdeptDataType.STRING);
			Node script = InsertNode.performOperation(session, t, InstanceExecutionTest.node(pmf, Integer.MIN_VALUE, "script"), t.getStartNode(),
					t.getEndNode(), null);
			// The script assigns $xml, which is bound to the output parameter xml; 6 * 7 gives 42,
			// hence the expected <remote>42</remote>.
			InstanceExecutionTest.assign(session, t, script, InstanceExecutionTest.activity(pmf, ar, session, "de.bellero.tools.Scripting",
					"Scripting", conf("ScriptEngine", "javascript", "Script", "$xml = '<remote>' + (6 * 7) + '</remote>';"), Map.of(),
					Map.of(InstanceExecutionTest.param(pmf, "xml", AdeptDataType.STRING, null), xml)));
			UUID instanceID = TestTemplates.start(service, t);
			// Waiting on the end node means the script node has completed as well.
			InstanceExecutionTest.await(service, instanceID, t.getEndNode().getID(), NodeState.NS_COMPLETED);
			assertEquals("<remote>42</remote>", InstanceExecutionTest.data(service).retrieveLatestStringValue(session, instanceID, xml));
		}
	}
}
