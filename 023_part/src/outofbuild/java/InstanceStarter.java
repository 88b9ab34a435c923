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
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.UUID;

public class InstanceStarter {

	private static final String INSTANCE_NAME = "/InstanceStarter/InstanceStarter";

	public static void main(String[] args) throws AbortServiceException {

		/*
		 * Creates and starts an instance of an existing template. The UUID of the template must be passed as first
		 * argument: java InstanceStarter <templateId>
		 */

		UUID templateID;

		// Check if a parameter has been specified.
		if (args.length != 1) {
			System.out.println("You need to specify the UUID of the template as parameter!");
			// Without exiting here, args[0] would throw when no argument is given.
			System.exit(1);
		}

		// Check if the parameter is a legal UUID string representation.
		String templateIDString = args[0];
		try {
			templateID = UUID.fromString(templateIDString);
		} catch (IllegalArgumentException e) {
			System.out.println("The parameter is not a legal string repsresentation of a UUID!");
			System.exit(1);
			// The return is never reached after System.exit, but it lets the compiler treat
			// templateID as definitely assigned below.
			return;
		}

		BelleRoPlatform platform;
		WorklistClientService service;

		// Only these two exceptions end the program here; any other exception propagates out of
		// main.
		try {
			// Get access to the platform
			platform = new BelleRoPlatform();

			// Get access to worklist management service
			service = (WorklistClientService) platform.getClientService();

			// Authenticate the client
			ClientSessionFactory csf = service.getAuthentication().authenticate("automaticclient", 9L, "password");

			// Register the local URI for client callbacks
			csf.setClientURIs(new URI[] { URI.create("local:/") });

			// Authenticate the client agent
			service.setAuthenticatedAgents(new ClientSessionFactory[] { csf });

		} catch (AuthenticationException e) {
			System.out.println("Log-in to the BelleRo server failed, due to invalid credentials!");
			System.exit(1);
			// As above, the return lets the compiler accept platform and service as assigned after
			// the try block.
			return;
		} catch (DataSourceException e) {
			System.out.println("Log-in to the BelleRo server failed, due to a data source problem on the server!");
			System.exit(1);
			return;
		}

		// Get the session token used for the later calls.
		SessionToken session = service.getSessionToken();

		// Create an instance data container, which will be used for the start of the new instance.
		InstanceDataContainer dataContainer = service.getInstanceControl().createInstanceDataContainer(session,
				templateID);

		// Assign a value to the start parameter 'TestInput'.
		try {
			// A wrong type or missing parameter is only printed, and the instance is still started
			// with the container as it stands.
			dataContainer.setString("TestInput", "Your process instance has been successfully started!");
		} catch (InvalidDataTypeException e) {
			e.printStackTrace();
		} catch (NoSuchParameterException e) {
			e.printStackTrace();
		}

		// Determine the context of the given qualified agent, which will execute the new instance.
		ExecutionContext executionContext = service.getExecutionFactory().getExecutionContext(
				service.getActiveAgent().getQualifiedAgent(), null, dataContainer, ProcessConstants.ExecutionMode.PRODUCTION,
				false, null, null, null, null, null);

		// Start the process instance by passing the given data container, as well as the qualified agent to execute.
		try {
			// The raw Pair cast leaves both elements typed as Object, hence the UUID casts; the
			// first element serves as the instance ID.
			Pair<UUID, UUID> instId = (Pair) service.getInstanceControl().startInstance(session, templateID, executionContext, null, null);
			service.getProcessManager((UUID) instId.getFirst()).getInstanceManager().getInstance(session, (UUID) instId.getFirst());
		} catch (InvalidTemplateStateException e1) {
			e1.printStackTrace();
		} catch (InvalidDataContainerException e1) {
			e1.printStackTrace();
		}

		// Reached even when starting fails, because those exceptions are only printed, so the
		// platform is terminated in those cases too.
		platform.terminate();

	}
}
