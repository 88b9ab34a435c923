/*
 * Drives the runtime manager directly, without a running instance. The test authenticates as the
 * configured service user, fetches the DefaultRuntimeManager and starts activities through a
 * helper that builds the activity instance and reference by hand, as an execution manager would. A
 * loadable component is awaited until it is closed and then found pending termination, because its
 * reference names an execution manager address that nothing serves. A component whose class is
 * missing leaves no activity state at all. The platform setting overrides the wait component's
 * Duration with 0.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultEBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState.TerminatedState;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check, the shipped runtime manager executes the component of an activity started on it: the
 * runtime registry loads the component with the configuration it overrides for the activity's executable component,
 * the component runs on its executor and closes, and the runtime manager records the end; the start of a component
 * whose class cannot be loaded ends its activity at once. An end that cannot be reported to the execution manager is kept
 * and its activity is pending termination.
 */
class RuntimeManagerTest
{
	@TempDir
	Path dir;

	@Test
	void componentsRunToTheirEndOrFailToLoad() throws Exception
	{
		// The key overrides the Duration attribute of de.bellero.tools.Wait with 0, so the wait
		// component does not hold up the test.
		try (TestPlatform platform = TestPlatform.start(dir, Map.of("RuntimeRegistry.ActivityConfiguration.$de.bellero.tools.Wait#.Duration", "0")))
		{
			AdministrationService service = (AdministrationService) platform.getClientService();
			Configuration configuration = platform.getRootConfiguration();
			// The service account's name, org position and password come from the root
			// configuration; later lookups need these authenticated agents.
			service.setAuthenticatedAgents(service.getAuthentication().authenticate(configuration.getString("ServiceAuthUserName"),
					configuration.getLong("ServiceAuthOrgPosID"), ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword")));
			// The cast gives access to createSession, getExecutionControlManager and
			// getTopLevelAgent, which are used below.
			DefaultRuntimeManager runtimeManager = (DefaultRuntimeManager) ((ServiceAccess) service).getServiceOfType(service.getSessionToken(),
					"RuntimeManager", RuntimeManager.class);

			EBPInstanceReference wait = start(runtimeManager, "de.bellero.adept2.extensions.tools.environments.WaitComponent");
			// Waits up to 120000 ms for termination, and the terminated state must be CLOSED.
			ActivityState closed = runtimeManager.getExecutionControlManager().waitForTermination(runtimeManager.createSession(), wait, 120000);
			assertEquals(TerminatedState.CLOSED, ((TerminatedActivityState) closed).getTerminatedState());
			// its end could not be reported (no execution manager at its address) and is kept: the activity is pending
			SessionToken session = runtimeManager.createSession();
			assertEquals(ActivityState.State.TERMINATED_PENDING, runtimeManager.getExecutionControlManager().getActivityState(session, wait).getState());
			// The pending set must contain exactly this one activity.
			assertEquals(Set.of(wait), runtimeManager.getExecutionControlManager().getAllActivities(session, ActivityState.State.TERMINATED_PENDING).keySet());

			// the start of a component that cannot be loaded ends the activity at once (and fails it at the execution manager)
			EBPInstanceReference missing = start(runtimeManager, "de.example.Missing");
			// A null state shows that nothing is kept for an activity whose component class could
			// not be loaded.
			assertNull(runtimeManager.getExecutionControlManager().getActivityState(runtimeManager.createSession(), missing));
		}
	}

	/**
	 * Starts an activity of the shipped executable component "de.bellero.tools.Wait" with the given implementation
	 * class on the runtime manager, as the execution manager does.
	 */
	static EBPInstanceReference start(DefaultRuntimeManager runtimeManager, String implementationClass) throws Exception
	{
		// Every locally overrideable attribute is recorded as originating from the ECD entity
		// type.
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = new EnumMap<>(LocallyOverrideableActivityAttribute.class);
		for (LocallyOverrideableActivityAttribute attribute : LocallyOverrideableActivityAttribute.values())
		{
			origins.put(attribute, ActivityModelEntityType.ECD);
		}
		// Every entity type gets an empty class path list, so the map holds an entry for each
		// type.
		Map<ActivityModelEntityType, List<String>> classPaths = new EnumMap<>(ActivityModelEntityType.class);
		for (ActivityModelEntityType type : ActivityModelEntityType.values())
		{
			classPaths.put(type, new ArrayList<>());
		}
		DefaultExecutionFactory factory = new DefaultExecutionFactory();
		// The executable component name matches the override key in the platform settings, so
		// Duration 0 applies. The passed implementation class decides between a loadable component
		// and a missing one.
		ActivityInstance activity = factory.createActivityInstance(UUID.randomUUID(), "type", "1", "template", "instance", "de.bellero.tools.Wait",
				"Wait", null, "Wait", "wait", "", implementationClass, classPaths, ClassLoaderUsage.PLATFORM, null, "NullContext",
				new ExecutionControlProperties(false, false, false), false, null, origins, null, new HashSet<>(), new HashSet<>(),
				new DefaultParameterDataContext(new HashMap<>(), new HashMap<>()), null, null, null, null);
		// Random IDs keep each reference distinct. The single execution manager URI has nothing
		// behind it in this test, which is why the end of a run cannot be reported.
		EBPInstanceReference ref = new DefaultEBPInstanceReference(EBPType.ACTIVITY, UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 2, 0,
				new URI[] { URI.create("arflow://test/ExecutionManager") });
		SessionToken session = runtimeManager.createSession();
		// The execution context is built for the runtime manager's top-level agent in production
		// mode; the reference is returned so the caller can query the activity's state.
		runtimeManager.startActivity(session, ref, factory.getExecutionContext(runtimeManager.getTopLevelAgent(session), activity, null,
				ExecutionMode.PRODUCTION, false, null, null, null, null, null));
		return ref;
	}
}
