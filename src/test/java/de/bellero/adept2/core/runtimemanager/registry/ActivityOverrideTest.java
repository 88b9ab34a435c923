/*
 * Builds a RuntimeRegistry without starting a platform. A UrlConfigurationManager reads an
 * ADEPT2.properties file that the test writes into a temporary directory. Dynamic proxies
 * implement the session token, session factory, security manager and registry, answering only the
 * calls the registry makes on them. A BaseConfiguration supplies the settings its constructor
 * reads. activity creates bare activity instances of component "Mail", operation "send", with
 * implementation class de.example.Original, so any other class returned shows that an override was
 * applied.
 */
package de.bellero.adept2.core.runtimemanager.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runtime registry overrides an activity's implementation class from the local configuration: the override of
 * the activity itself beats the one of its executable component, which still applies to the component's other
 * activities; in a test run the test override comes first.
 */
class ActivityOverrideTest
{
	/**
	 * Creates a dynamic proxy in the test's class loader that implements only type, and casts it
	 * to that type so callers get a typed instance.
	 */
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(ActivityOverrideTest.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	static ActivityInstance activity(String name)
	{
		// Every locally overrideable attribute is marked as coming from the ATD entity type, and
		// every entity type gets its own empty class path list.
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = new EnumMap<>(LocallyOverrideableActivityAttribute.class);
		for (LocallyOverrideableActivityAttribute attribute : LocallyOverrideableActivityAttribute.values())
		{
			origins.put(attribute, ActivityModelEntityType.ATD);
		}
		Map<ActivityModelEntityType, List<String>> classPaths = new EnumMap<>(ActivityModelEntityType.class);
		for (ActivityModelEntityType type : ActivityModelEntityType.values())
		{
			classPaths.put(type, new ArrayList<>());
		}
		// Only name changes between calls; "Mail", "send" and name are what the property keys
		// Mail$send$<name># and Mail# written by the test refer to.
		return new DefaultExecutionFactory().createActivityInstance(UUID.randomUUID(), "type", "1", "template", "inst", "Mail", "send", null,
				name, name, "", "de.example.Original", classPaths, ClassLoaderUsage.NON_SHARED, null, "NullContext",
				new ExecutionControlProperties(false, false, false), false, null, origins, null, new HashSet<>(), new HashSet<>(),
				new DefaultParameterDataContext(new HashMap<>(), new HashMap<>()), null, null, null, null);
	}

	@Test
	void activityOverrideBeatsComponentOverride(@TempDir Path dir) throws Exception
	{
		// The file holds three keys: an activity override for invite, a component override for
		// Mail, and a test override for invite. It is written in ISO-8859-1, the encoding of Java
		// properties files.
		Files.write(dir.resolve("ADEPT2.properties"), String.join("\n", "RT.ActivityOverride.Mail$send$invite#.ImplementationClass = de.example.Invite",
				"RT.ActivityOverride.Mail#.ImplementationClass = de.example.Mail",
				"RT.ActivityTestOverride.Mail$send$invite#.ImplementationClass = de.example.InviteTest").getBytes(StandardCharsets.ISO_8859_1));
		Files.createDirectories(dir.resolve("lib").resolve("shared"));
		Map<String, String> properties = new HashMap<>();
		// arflow.confdir, handed over through the SystemPropertyProvider, points the configuration
		// manager at dir, where ADEPT2.properties was just written.
		properties.put("arflow.confdir", dir.toString());
		UrlConfigurationManager confMgr = new UrlConfigurationManager("ADEPT2.properties", null, false, new SystemPropertyProvider(properties),
				null);

		UUID sessionID = UUID.randomUUID();
		// getSessionID always returns the same id, hashCode is the constant 3, and equals compares
		// identity. Every other method returns null.
		SessionToken session = proxy(SessionToken.class, (p, m, a) -> m.getName().equals("getSessionID") ? sessionID
				: m.getName().equals("hashCode") ? 3 : m.getName().equals("equals") ? p == a[0] : null);
		// Any method whose return type is SessionToken returns the one token above, and all other
		// methods return null; the security manager proxy below answers the same way for
		// SessionFactory.
		SessionFactory sessions = proxy(SessionFactory.class, (p, m, a) -> m.getReturnType() == SessionToken.class ? session : null);
		SecurityManager security = proxy(SecurityManager.class, (p, m, a) -> m.getReturnType() == SessionFactory.class ? sessions : null);
		// The registry answers only for its names, its model factories, its security manager and
		// its instance name "RT"; every other call yields null.
		Registry registry = proxy(Registry.class, (p, m, a) -> {
			switch (m.getName())
			{
				case "getNames":
					return new Pair<>("RuntimeRegistry", "RT");
				case "getModelFactory":
					// A request for "ExecutionFactory" gets a DefaultExecutionFactory, and a
					// request for any other factory gets ChangeableTemplateTest.PMF.
					return a[0].equals("ExecutionFactory") ? new DefaultExecutionFactory() : ChangeableTemplateTest.PMF;
				case "getSecurityManager":
					return security;
				case "getInstanceName":
					return "RT";
				default:
					return null;
			}
		});
		BaseConfiguration conf = new BaseConfiguration();
		// The comma delimiter lets comma-separated values, such as the ExecutionControlProperties
		// entry "false, false, false", be read as lists.
		conf.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		conf.addProperty(RuntimeRegistry.CONF_LOG_ACTIVITY_CONFIGURATIONS, false);
		conf.addProperty(RuntimeRegistry.CONF_LIB_DIRECTORY, dir.resolve("lib").toString());
		conf.addProperty(RuntimeRegistry.CONF_DATA_DIRECTORY, dir.resolve("data").toString());
		conf.addProperty(RuntimeRegistry.CONF_LOG_DIRECTORY, dir.resolve("log").toString());
		conf.addProperty(RuntimeRegistry.CONF_LOG_FILE_SIZE, 100000);
		conf.addProperty(RuntimeRegistry.CONF_LOG_FILE_COUNT, 1);
		conf.addProperty(RuntimeRegistry.CONF_LOG_LEVEL, "INFO");
		conf.addProperty(RuntimeRegistry.CONF_OPEN_CLASSSLOADER, false);
		conf.addProperty("TestEnv.ImplementationClass", "de.example.TestEnvironment");
		conf.addProperty("TestEnv.ClassPath", "");
		conf.addProperty("TestEnv.ClassLoaderUsage", "NON_SHARED");
		conf.addProperty("TestEnv.ExecutionControlProperties", "false, false, false");
		conf.addProperty("TestEnv.SupportsViewOnly", false);
		RuntimeRegistry runtime = new RuntimeRegistry(confMgr, conf, registry);

		// The invite activity has its own override, so de.example.Invite wins over the component's
		// de.example.Mail.
		assertEquals("de.example.Invite", runtime.getOverridenActivityInstance(session, activity("invite"), false).getImplementationClass());
		// There is no activity override for remind, so the component override Mail# applies to it.
		assertEquals("de.example.Mail", runtime.getOverridenActivityInstance(session, activity("remind"), false).getImplementationClass());
		// With the test flag set to true, the test override is checked first.
		assertEquals("de.example.InviteTest", runtime.getOverridenActivityInstance(session, activity("invite"), true).getImplementationClass());
	}
}
