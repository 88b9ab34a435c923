/*
 * A command-line program takes a template UUID, boots the platform, and logs in a fixed user for a
 * single org position. It then fills the template's data container, creates and starts one
 * instance, and terminates the platform. The steps depend on each other in order: the session
 * token exists only after login, the container and execution context need that token and the
 * active agent, and instance start needs all three. Bad arguments and failed logins end the JVM
 * with status 1.
 */
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.util.UUID;

/**
 * <p>
 * A simple class to demonstrate how process instances can be started from the API.<br>
 * The template UUID is to be specified via command line as parameter.
 */
public class InstanceStarter {

	private static final String INSTANCE_NAME = "/InstanceStarter/InstanceStarter";

	/**
	 * Creates and starts a process instance of the template given as parameter.
	 * 
	 * @param args the UUID of the template
	 * @throws AbortServiceException
	 */
	public static void main(String[] args) throws AbortServiceException {

		// Exactly one argument is accepted; zero or two both exit.
		if (args.length != 1) {
			System.out.println("You need to specify the UUID of the template as parameter!");
			System.exit(1);
		}

		String templateIDString = args[0];
		UUID templateID;
		try {
			templateID = UUID.fromString(templateIDString);
		} catch (IllegalArgumentException e) {
			System.out.println("The parameter is not a legal string repsresentation of a UUID!");
			System.exit(1);
			// The return after System.exit lets the compiler treat templateID as definitely
			// assigned below.
			return;
		}

		BelleRoPlatform platform;
		WorklistClientService service;
		try {
			// Boot BelleRo BPM
			platform = new BelleRoPlatform();
			service = (WorklistClientService) platform.getClientService();

			// Open a client session on behalf of an example user
			ClientSessionFactory csf = service.getAuthentication().authenticate("automaticclient", 9L, "password");
			csf.setClientURIs(new URI[] { URI.create("local:/") });
			service.setAuthenticatedAgents(new ClientSessionFactory[] { csf });

		} catch (AuthenticationException e) {
			System.out.println("Log-in to the BelleRo server failed, due to invalid credentials!");
			System.exit(1);
			// As above, these returns keep platform and service definitely assigned for the code
			// after the try.
			return;
		} catch (DataSourceException e) {
			System.out.println("Log-in to the BelleRo server failed, due to a data source problem on the server!");
			System.exit(1);
			return;
		}
		// This is valid only after setAuthenticatedAgents has run, so it stays after the login
		// block.
		SessionToken session = service.getSessionToken();

		InstanceDataContainer dataContainer = service.getInstanceControl().createInstanceDataContainer(session,
				templateID);

		try {
			// Failures here are only printed, so the instance is still started, just without this
			// value set.
			dataContainer.setString("TestInput", "Your process instance has been successfully started!");
		} catch (InvalidDataTypeException e) {
			e.printStackTrace();
		} catch (NoSuchParameterException e) {
			e.printStackTrace();
		}

		// The context uses the logged-in agent and production mode; every other optional argument
		// is left null or false.
		ExecutionContext executionContext = service.getExecutionFactory().getExecutionContext(
				service.getActiveAgent().getQualifiedAgent(), null, dataContainer,
				ProcessConstants.ExecutionMode.PRODUCTION, false, null, null, null, null, null);

		try {
			// This returns the new instance's ID, which the next line uses to fetch that same
			// instance.
			UUID instanceID = service.getInstanceControl().createAndStartInstance(session, templateID,
					executionContext, null, null);

			// get an api proxy for the created instance
			service.getProcessManager(instanceID).getInstanceManager().getInstance(session, instanceID);
		} catch (InvalidTemplateStateException e) {
			// After either failure no instance ID exists, and control falls through to platform
			// termination.
			e.printStackTrace();
		} catch (InvalidDataContainerException e) {
			e.printStackTrace();
		}

		// Unchecked exceptions and AbortServiceException leave main before this line, so the
		// platform is left running in those cases.
		platform.terminate();
	}
}
