/*
 * Resolves how an ActivityInstance is executed: it applies local attribute overrides and layered
 * configurations to the activity, then loads and instantiates its ExecutableComponent
 * implementation in a dedicated class loader. The public methods bracket each call with
 * sessionActive and sessionFinished. They then either merge configurations through
 * getConfiguredActivityInstance or build a component through loadComponent. Test execution
 * replaces or wraps the real activity with a test activity built from the TestEnv settings read in
 * the constructor. start() must run before these methods, because it sets gcProvider and
 * testEnvConfiguration. Singleton components are cached in maps that the monitor of
 * singletonCreationLock guards.
 */
package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.IllegalConfigurationDescriptionException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.SystemProperties;
import de.bellero.adept2.base.registry.AbstractRegistry;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalConfiguration;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.MergingConfiguration;
import de.bellero.adept2.model.common.i18n.LocalisationResolver;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.DecisionActivityInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.util.locking.ThreadLock;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConversionException;

/**
 * ADEPT2 service managing the runtime and test execution environment. It
 * allows global & local overriding of activity configurations.
 */
@ConfigurationDescription(properties = {
		@Property(name = RuntimeRegistry.CONF_LOG_ACTIVITY_CONFIGURATIONS, type = Property.Type.BOOLEAN,
				defaultValue = "false",
				description = "Whether to log the overriding activity configurations "
						+ "(default: false). They will be logged with FINE."),

		@Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + '.'
				+ RuntimeRegistry.ACTIVITY_ATTRIBUTE_IMPLEMENTATION_CLASS, isRequired = true,
				description = "The implementation class for the test execution environment."),
		@Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + '.' + RuntimeRegistry.ACTIVITY_ATTRIBUTE_CLASSPATH,
				isRequired = true,
				description = "The (complete) classpath of the test execution environment "
						+ "as List<String>."),
		@Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + '.' + RuntimeRegistry.ACTIVITY_ATTRIBUTE_SINGLETON,
				type = Property.Type.BOOLEAN, defaultValue = "false",
				description = "Whether the test execution environment is singleton "
						+ "(default: false)."),
		@Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + '.'
				+ RuntimeRegistry.ACTIVITY_ATTRIBUTE_SYSTEM_COMPONENT, defaultValue = "", defaultNull = true,
				description = "The system component signature of the test execution "
						+ "environment (default:\"\")."),
		@Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + '.' + RuntimeRegistry.ACTIVITY_ATTRIBUTE_GUI_CONTEXT_ID,
				defaultValue = "",
				description = "The ID of the GUI context for the test execution environment "
						+ "(default:\"\")."),
		@Property(
				name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX
						+ '.'
						+ RuntimeRegistry.ACTIVITY_ATTRIBUTE_EXECUTION_CONTROL_PROPERTIES,
				defaultValue = "false, false, false",
				description = "The execution control properties for the test execution "
						+ "environment (default: false, false, false)."),
		@Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + '.'
				+ RuntimeRegistry.ACTIVITY_ATTRIBUTE_SUPPORTS_VIEW_ONLY, type = Property.Type.BOOLEAN,
				defaultValue = "false",
				description = "Whether the test execution environment supports the view only "
						+ "mode (default: false)."),
		@Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + '.' + RuntimeRegistry.ACTIVITY_ATTRIBUTE_ICON_ID,
				defaultValue = "",
				description = "The icon for the test execution environment (default:\"\").") })
public class RuntimeRegistry extends AbstractADEPT2Service {

	// Subset key for the test environment settings. The annotation joins it to an attribute name
	// with '.', so the implementation class is read from "TestEnv.ImplementationClass".
	protected static final String TEST_ENVIRONMENT_PREFIX = "TestEnv";
	// Subset below TestEnv whose entries become the configuration of each test activity; start()
	// wraps it into testEnvConfiguration.
	private static final String TEST_ENVIRONMENT_CONFIGURATION = "Configuration";

	// Read once in the constructor; when false, both logConfiguration overloads return without
	// building any text.
	protected static final String CONF_LOG_ACTIVITY_CONFIGURATIONS = "LogActivityConfigurations";

	// Keys of string arrays that the constructor copies into the classloader* fields;
	// getClassLoader passes them to the component class loader only when the activity is not a
	// system environment.
	protected static final String CONF_CLASSLOADER_FORBIDDEN_PACKAGES = "ForbiddenPackages";
	protected static final String CONF_CLASSLOADER_SHARED_PACKAGES = "SharedPackages";
	protected static final String CONF_CLASSLOADER_SHARED_CLASSES = "SharedClasses";
	protected static final String CONF_CLASSLOADER_SHARED_CLASSES_EXCEPTIONS = "SharedClassesExceptions";

	// Names of the four local tables fetched in the constructor. The two override tables hold keys
	// of the form override prefix + '.' + attribute name, e.g. "E$O#.Singleton". The two
	// configuration tables are read by subset(prefix) with the configuration prefixes of
	// ActivityName.
	private static final String LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE = "ActivityOverride";
	private static final String LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE = "ActivityTestOverride";
	private static final String LOCAL_ACTIVITY_CONFIGURATION = "ActivityConfiguration";
	private static final String LOCAL_ACTIVITY_TEST_CONFIGURATION = "ActivityTestConfiguration";

	// Attribute names. They serve both as the suffix of override keys and as the keys read from
	// the TestEnv subset.
	protected static final String ACTIVITY_ATTRIBUTE_IMPLEMENTATION_CLASS = "ImplementationClass";
	protected static final String ACTIVITY_ATTRIBUTE_CLASSPATH = "ClassPath";
	protected static final String ACTIVITY_ATTRIBUTE_SINGLETON = "Singleton";
	protected static final String ACTIVITY_ATTRIBUTE_SYSTEM_COMPONENT = "SystemComponent";
	protected static final String ACTIVITY_ATTRIBUTE_GUI_CONTEXT_ID = "GUIContextID";
	protected static final String ACTIVITY_ATTRIBUTE_EXECUTION_CONTROL_PROPERTIES = "ExecutionControlProperties";
	protected static final String ACTIVITY_ATTRIBUTE_SUPPORTS_VIEW_ONLY = "SupportsViewOnly";
	protected static final String ACTIVITY_ATTRIBUTE_SUPPORTS_TEST_EXECUTION = "SupportsTestExecution";
	protected static final String ACTIVITY_ATTRIBUTE_ICON_ID = "IconID";

	// Accepts every directory and every file whose lower-cased name ends in .jar, .zip, .dll or
	// .so, so "Lib.JAR" is accepted and "notes.txt" is not. getClassLoader uses it to pick entries
	// from a component's private lib directory.
	private static final FileFilter CLASS_PATH_ENTRY_FILTER = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			final String name;
			boolean ret = false;
			
			name = pathname.getName().toLowerCase();
			if (pathname.isDirectory() || name.endsWith(".jar") || name.endsWith(".zip")
					|| name.endsWith(".dll") || name.endsWith(".so")) {
				ret = true;
			}

			return ret;
		}
	};

	// Filled from the service configuration with getStringArray, which yields an empty array for
	// an absent key.
	protected final String[] classloaderForbiddenPackages;
	protected final String[] classloaderSharedPackages;
	protected final String[] classloaderSharedClasses;
	protected final String[] classloaderSharedAdeptClassesExceptions;

	// Fixed ID given to every test activity built by getTestActivityInstance, so all test
	// instances share it.
	private final UUID testID = new UUID(0x123456789ABCDEFL, 0);
	private final String testImplementationClass;
	// Class path per entity level for the test environment. Only ATD holds the configured entries;
	// the other levels map to immutable empty lists.
	private final Map<ActivityModelEntityType, List<String>> testClassPath;
	private final boolean testSingleton;
	// One byte per list entry of the TestEnv SystemComponent attribute, parsed with Byte.parseByte
	// in the constructor.
	private final byte[] testSystemComponent;
	private final String testGuiContextID;
	private final ExecutionControlProperties testEcp;
	private final boolean testSupportsViewOnly;
	private final UUID testIconID;
	private final org.apache.commons.configuration.Configuration testEnvCommonsConfiguration;
	// Not final because it needs the ExecutionFactory, which start() fetches; it stays null until
	// start() has run.
	private ActivityConfiguration testEnvConfiguration;

	protected final boolean LOG_ACTIVITY_CONFIGURATIONS;
	// Local tables for namespace, ECD, operation and activity configuration, read by
	// addConfiguration through subset. The test table is consulted only when test is true.
	private final org.apache.commons.configuration.Configuration activityConfigurations;
	private final org.apache.commons.configuration.Configuration testConfigurations;
	// Override tables used by overrideActivityInstanceAttributes. On each level a test override
	// key is checked before the plain one when test is true.
	private final org.apache.commons.configuration.Configuration activityOverrides;
	private final org.apache.commons.configuration.Configuration activityTestOverrides;
	// Set in start() and used by getConfiguredActivityInstance for the global layers, so that
	// method cannot run earlier.
	private GlobalConfiguration gcProvider;

	// Created singleton components, keyed by ActivityName, which ignores the configuration name.
	// All three maps are plain HashMaps and are read and written only inside
	// synchronized(singletonCreationLock).
	private final Map<ActivityName, ExecutableComponent> singletons;
	// One lock per singleton name. Creation is serialised by this lock, so the map monitor is not
	// held while a component's class is loaded and constructed.
	private final Map<ActivityName, ThreadLock> singletonCreationLock;
	// Number of threads that registered for a name's lock and have not yet acquired it. The lock
	// entry is removed only when this count is zero.
	private final Map<ActivityName, AtomicInteger> singletonCreationLockWaiters;

	// Precomputes the key prefixes for one activity. With namespace N, component E, operation O
	// and activity A, the configuration prefixes are "N#", "N$E#", "N$E$O#" and "N$E$O$A#", and
	// the override prefixes are "E#", "E$O#" and "E$O$A#".
	protected static class ActivityName {
		final String confName;
		final String confNamePrfx;
		final String ecName;
		final String confECPrfx;
		final String[] ovrdECPrfxs;
		final String ovrdECPrfx;
		final String operationName;
		final String confOpPrfx;
		final String[] ovrdOpPrfxs;
		final String ovrdOpPrfx;
		final String activityName;
		final String confActPrfx;
		final String[] ovrdActPrfxs;
		final String ovrdActPrfx;

		ActivityName(ActivityInstance activity) {
			confName = activity.getConfigurationName();
			ecName = activity.getExecutableComponentName();

			operationName = activity.getOperationName();
			activityName = activity.getActivityName();

			// The local variable shadows the field, so a missing namespace yields "" inside the
			// configuration prefixes (e.g. confECPrfx "$E#"), while confNamePrfx stays null.
			// Callers only use confNamePrfx when the namespace is set.
			String confName;
			if (this.confName != null) {
				confName = this.confName;
				confNamePrfx = String.format("%1$s%2$c", this.confName, '#');
			} else {
				confName = "";
				confNamePrfx = null;
			}

			// Positional format arguments: %1$s etc. take the names, %3$c and %4$c the separators.
			// For N, E this gives "N$E#", for N, E, O "N$E$O#".
			confECPrfx = String.format("%1$s%3$c%2$s%4$c", confName, ecName, '$', '#');
			confOpPrfx = String.format("%1$s%4$c%2$s%4$c%3$s%5$c", confName, ecName,
					operationName, '$', '#');
			confActPrfx = String.format("%1$s%5$c%2$s%5$c%3$s%5$c%4$s%6$c", confName, ecName,
					operationName, activityName, '$', '#');

			// Override prefixes contain no namespace, so an override applies to a component,
			// operation or activity in every namespace.
			ovrdECPrfx = String.format("%1$s%2$c", ecName, '#');
			ovrdOpPrfx = String.format("%1$s%3$c%2$s%4$c", ecName, operationName, '$', '#');
			ovrdActPrfx = String.format("%1$s%4$c%2$s%4$c%3$s%5$c", ecName, operationName,
					activityName, '$', '#');

			// Each array lists the prefixes that may override an attribute defined at that level,
			// most specific first. An activity-level attribute searches "E$O$A#", then "E$O#",
			// then "E#".
			ovrdECPrfxs = new String[] { ovrdECPrfx };
			ovrdOpPrfxs = new String[] { ovrdOpPrfx, ovrdECPrfx };
			ovrdActPrfxs = new String[] { ovrdActPrfx, ovrdOpPrfx, ovrdECPrfx };
		}

		/**
		 * Maps a matched override prefix back to its level, so attributeOrigins records where an
		 * override came from; returns null for any other prefix.
		 */
		ActivityConstants.ActivityModelEntityType getOverridingType(String overridePrefix) {
			if (ovrdECPrfx.equals(overridePrefix)) {
				return ActivityConstants.ActivityModelEntityType.ECD;
			} else if (ovrdOpPrfx.equals(overridePrefix)) {
				return ActivityConstants.ActivityModelEntityType.OPERATION;
			} else if (ovrdActPrfx.equals(overridePrefix)) {
				return ActivityConstants.ActivityModelEntityType.ATD;
			}

			return null;
		}

		/**
		 * Compares component, operation and activity names only, so two activities that differ
		 * only in namespace share one singleton entry.
		 */
		@Override
		public boolean equals(Object other) {
			boolean ret = false;
			if (other instanceof ActivityName) {
				ActivityName otherName = (ActivityName) other;
				ret = ecName.equals(otherName.ecName) && operationName.equals(otherName.operationName)
						&& activityName.equals(otherName.activityName);
			}

			return ret;
		}

		/**
		 * Uses the same three names as equals, so equal names hash alike.
		 */
		@Override
		public int hashCode() {
			return ecName.hashCode() ^ operationName.hashCode() ^ activityName.hashCode();
		}

		@Override
		public String toString() {
			return String.format("%s#%s#%s", ecName, operationName, activityName);
		}
	}

	// Logs every key and string value of a commons configuration at FINE, one "key = value" line
	// each, or a note when it has no keys.
	private void logConfiguration(final String prefix,
			final org.apache.commons.configuration.Configuration configuration) {

		if (LOG_ACTIVITY_CONFIGURATIONS) {
			final StringBuilder log;

			log = new StringBuilder("Configuration ");
			log.append(prefix);
			log.append(":\n");

			if (!configuration.isEmpty()) {
				final Iterator<String> keys;

				keys = configuration.getKeys();

				while (keys.hasNext()) {
					String key;

					key = keys.next();

					log.append(key);
					log.append(" = ");
					log.append(configuration.getString(key));
					log.append('\n');
				}
			} else {
				log.append("The configuration is empty.");
			}

			logger.fine(log.toString());
		}
	}

	// Same output as the overload above for a model Configuration, whose keys come from
	// getAllEntries.
	private void logConfiguration(final String prefix, final Configuration configuration) {

		if (LOG_ACTIVITY_CONFIGURATIONS) {
			final StringBuilder log;

			log = new StringBuilder("Configuration ");
			log.append(prefix);
			log.append(":\n");

			if (configuration.getAllEntries().size() >= 1) {
				for (String key : configuration.getAllEntries()) {

					log.append(key);
					log.append(" = ");
					log.append(configuration.getString(key));
					log.append('\n');
				}
			} else {
				log.append("The configuration is empty.");
			}

			logger.fine(log.toString());
		}
	}

	// Takes the entries of baseConf under confPrfx (subset strips the prefix and the '.') and, if
	// any exist, wraps them under confName and puts them in front of targetConf. The subset is
	// logged even when it is empty.
	private void addConfiguration(
			final org.apache.commons.configuration.Configuration baseConf, String confPrfx,
			String confName, MergingConfiguration targetConf, ExecutionFactory factory) {
		org.apache.commons.configuration.Configuration configuration;
		Configuration entityConfiguration;

		configuration = baseConf.subset(confPrfx);
		if (!configuration.isEmpty()) {

			entityConfiguration = factory.createConfigurationWrapper(configuration, confName);
			targetConf.addFirst(entityConfiguration);
		}
		logConfiguration(confName, configuration);
	}

	// Reads all settings at construction time; every malformed TestEnv attribute becomes a
	// ConfigurationException, so a bad test setup stops the service from being created.
	public RuntimeRegistry(org.apache.commons.configuration.Configuration configuration,
			Registry registry) throws ConfigurationException {
		// GlobalProvider is named in the second array handed to the superclass; start() looks that
		// service up.
		super(configuration, registry, new String[] {}, new String[] {
				GlobalProvider.class.getSimpleName() });

		ConfigurationManager<?> confMgr;

		confMgr = ConfigurationManager.create(configuration);

		LOG_ACTIVITY_CONFIGURATIONS = configuration.getBoolean(CONF_LOG_ACTIVITY_CONFIGURATIONS);

		// Each of the four local tables is fetched by name and logged right away when logging is
		// enabled.
		activityConfigurations = confMgr.getConfiguration(LOCAL_ACTIVITY_CONFIGURATION, LOCAL_ACTIVITY_CONFIGURATION);
		logConfiguration(LOCAL_ACTIVITY_CONFIGURATION, activityConfigurations);
		testConfigurations = confMgr.getConfiguration(
				LOCAL_ACTIVITY_TEST_CONFIGURATION, LOCAL_ACTIVITY_TEST_CONFIGURATION);
		logConfiguration(LOCAL_ACTIVITY_TEST_CONFIGURATION, testConfigurations);
		activityOverrides = confMgr.getConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE, LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE);
		logConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE, activityOverrides);
		activityTestOverrides = confMgr.getConfiguration(
				LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE, LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE);
		logConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE, activityTestOverrides);

		// Plain HashMaps: loadComponent only touches them inside
		// synchronized(singletonCreationLock).
		singletons = new HashMap<RuntimeRegistry.ActivityName, ExecutableComponent>();

		singletonCreationLock = new HashMap<ActivityName, ThreadLock>();
		singletonCreationLockWaiters = new HashMap<ActivityName, AtomicInteger>();

		classloaderForbiddenPackages = configuration.getStringArray(CONF_CLASSLOADER_FORBIDDEN_PACKAGES);
		classloaderSharedPackages = configuration.getStringArray(CONF_CLASSLOADER_SHARED_PACKAGES);
		classloaderSharedClasses = configuration.getStringArray(CONF_CLASSLOADER_SHARED_CLASSES);
		classloaderSharedAdeptClassesExceptions = configuration
				.getStringArray(CONF_CLASSLOADER_SHARED_CLASSES_EXCEPTIONS);

		org.apache.commons.configuration.Configuration testEnvConf;
		String msg;

		// Every TestEnv attribute is read from this subset, each in its own try, so the error
		// message names the attribute that failed to convert.
		testEnvConf = configuration.subset(TEST_ENVIRONMENT_PREFIX);
		try {
			testImplementationClass = testEnvConf.getString(ACTIVITY_ATTRIBUTE_IMPLEMENTATION_CLASS);

		} catch (ConversionException ce) {
			msg = "Could not parse the value for the implementation class of the test activity. Please verify the type (String).";
			throw new ConfigurationException(msg, ce);
		}
		try {
			List<String> classPath;

			// Entries holding several paths separated by ';' are split in place, so "a.jar;b.jar"
			// becomes two entries.
			classPath = testEnvConf.getList(ACTIVITY_ATTRIBUTE_CLASSPATH);
			splitClasspath(classPath);
			// Every level first gets an empty list, then ATD gets the configured class path, so
			// code reading any level never sees a missing entry.
			testClassPath = new HashMap<ActivityModelEntityType, List<String>>(3);
			for (ActivityModelEntityType type : ActivityModelEntityType.values()) {
				List<String> emptyList;
				emptyList = Collections.emptyList();

				testClassPath.put(type, emptyList);
			}
			testClassPath.put(ActivityModelEntityType.ATD, classPath);

		} catch (ConversionException ce) {
			msg = "Could not parse the value for the class path of the test activity. Please verify the type (List<String>).";
			throw new ConfigurationException(msg, ce);
		}
		try {
			testSingleton = testEnvConf.getBoolean(ACTIVITY_ATTRIBUTE_SINGLETON);

		} catch (ConversionException ce) {
			msg = "Could not parse the value for the singleton flag of the test activity. Please verify the type (boolean).";
			throw new ConfigurationException(msg, ce);
		}
		try {
			List<String> ovSystemComponent;

			// The array has one byte per list entry; an empty list gives a zero-length array.
			ovSystemComponent = testEnvConf.getList(ACTIVITY_ATTRIBUTE_SYSTEM_COMPONENT);
			testSystemComponent = new byte[ovSystemComponent.size()];
			for (int i = 0; i < testSystemComponent.length; i++) {

				testSystemComponent[i] = Byte.parseByte(ovSystemComponent.get(i));
			}
		} catch (ConversionException ce) {
			msg = "Could not parse the (list) value for the system component attribute of the test activity. Please verify the type (List<Byte>).";
			throw new ConfigurationException(msg, ce);

		}
		try {
			testGuiContextID = testEnvConf.getString(ACTIVITY_ATTRIBUTE_GUI_CONTEXT_ID);

		} catch (ConversionException ce) {
			msg = "Could not parse the value for the GUI context ID of the test activity. Please verify the type (String).";
			throw new ConfigurationException(msg, ce);
		}
		try {
			List<String> ovECP;

			// The three list entries are passed in the order suspensible, resettable, closable,
			// matching how getTestActivityInstance reads them. Boolean.parseBoolean returns true
			// only for "true", ignoring case, so any other text reads as false instead of failing.
			ovECP = testEnvConf.getList(ACTIVITY_ATTRIBUTE_EXECUTION_CONTROL_PROPERTIES);
			testEcp = new ExecutionControlProperties(Boolean.parseBoolean(ovECP.get(0)),
					Boolean.parseBoolean(ovECP.get(1)), Boolean.parseBoolean(ovECP.get(2)));
		} catch (ConversionException ce) {
			msg = "Could not parse the value for the execution control properties of the test activity. Please verify the type (List<Boolean>), size 3.";
			throw new ConfigurationException(msg, ce);
		}
		try {
			testSupportsViewOnly = testEnvConf.getBoolean(ACTIVITY_ATTRIBUTE_SUPPORTS_VIEW_ONLY);

		} catch (ConversionException ce) {
			msg = "Could not parse the value for the supports view only flag of the test activity. Please verify the type (boolean).";
			throw new ConfigurationException(msg, ce);
		}

		try {
			// A missing or empty value leaves testIconID null; a non-empty value must be a valid
			// UUID string, or UUID.fromString throws IllegalArgumentException, which is reported
			// below.
			String iconID = testEnvConf.getString(ACTIVITY_ATTRIBUTE_ICON_ID);
			if (iconID != null && iconID.length() > 0) {
				testIconID = UUID.fromString(iconID);
			} else {
				testIconID = null;
			}
		} catch (ConversionException ce) {
			msg = "Could not parse the value for the icon ID of the test activity. Please verify the type (UUID as String).";
			throw new ConfigurationException(msg, ce);
		} catch (IllegalArgumentException iae) {
			msg = "Could not parse the (UUID) value for the icon ID of the test activity. Please verify that the string is a valid UUID.";
			throw new ConfigurationException(msg, iae);

		}

		// Kept as a commons configuration here; start() converts it into an ActivityConfiguration
		// once the factory is available.
		testEnvCommonsConfiguration = testEnvConf.subset(TEST_ENVIRONMENT_CONFIGURATION);
	}

	@Override
	public void init(URI[] myURIs) throws AbortServiceException {
		super.init(myURIs, -2, -2, "password");
	}

	// Sets gcProvider and testEnvConfiguration before calling super.start(), so both exist by the
	// time the service is started.
	@Override
	public void start() throws AbortServiceException {
		ExecutionFactory factory;
		Configuration configuration;

		gcProvider = registry
				.getServiceOfType(
						sessionFactory.getSessionToken(getURIs()),
						GlobalProvider.class.getSimpleName(), GlobalProvider.class)
				.getGlobalConfiguration();

		factory = registry.getModelFactory(
				ExecutionFactory.class.getSimpleName(), ExecutionFactory.class);

		// The TestEnv "Configuration" subset becomes the ActivityConfiguration that every test
		// activity receives.
		configuration = factory.createConfigurationWrapper(
				testEnvCommonsConfiguration, "Local Configuration for TEST-Environment");
		testEnvConfiguration = factory.createActivityConfiguration(configuration);

		super.start();
	}

	// Returns the activity with overrides and merged configurations applied, or null when the
	// execution factory cannot be fetched. sessionFinished runs in finally, so it also runs when
	// resolution throws.
	public ActivityInstance getOverridenActivityInstance(SessionToken session,
			ActivityInstance activity, boolean test) {
		super.sessionActive(session);

		try {
			return getConfiguredActivityInstance(session, activity, test);
		} finally {
			super.sessionFinished(session);
		}
	}

	// Loads the component for an already configured activity; richAgent may be null, in which case
	// the constructor gets the activity itself rather than a localised view.
	public ExecutableComponent getComponent(SessionToken session, ActivityInstance activity,
			RichAgent richAgent) throws ConfigurationException {
		super.sessionActive(session);

		try {
			return loadComponent(activity, richAgent);
		} finally {
			super.sessionFinished(session);
		}
	}

	// Delegates with a null rich agent.
	@Deprecated
	public ExecutableComponent getComponent(SessionToken session, ActivityInstance activity)
			throws ConfigurationException {
		return getComponent(session, activity, null);
	}

	// With replace the test activity is loaded alone. Otherwise the real activity is loaded first
	// and the test activity's component wraps it. In the wrapping branch loadWrappingComponent
	// receives null, so neither component gets a localised view.
	public ExecutableComponent getTestComponent(SessionToken session, ActivityInstance activity,
			boolean replace, RichAgent richAgent) throws ConfigurationException {
		super.sessionActive(session);

		try {
			ExecutableComponent ret;
			if (replace) {
				ret = loadComponent(getTestActivityInstance(activity), richAgent);
			} else {
				// Order matters: loadWrappingComponent treats the last entry as the wrapper, so
				// the test activity must come second.
				ActivityInstance[] activities = new ActivityInstance[2];
				activities[0] = activity;
				activities[1] = getTestActivityInstance(activity);
				ret = loadWrappingComponent(activities, null);
			}

			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}
	
	// Delegates with a null rich agent.
	@Deprecated
	public ExecutableComponent getTestComponent(SessionToken session, ActivityInstance activity,
			boolean replace) throws ConfigurationException, InterruptedException {
		return getTestComponent(session, activity, replace, null);
	}

	/**
	 * Splits entries containing several semicolon-separated paths into separate
	 * entries of the given list.
	 * 
	 * @param classPath
	 */
	private void splitClasspath(List<String> classPath) {
		// Mutates the list in place, so the caller must pass a modifiable list.
		String[] cpPart;

		// i is advanced past the inserted parts so they are not split again. For ["a; b", "c"]:
		// "a" replaces entry 0, "b" is inserted at 1, and the loop continues at "c", giving ["a",
		// "b", "c"].
		for (int i = 0; i < classPath.size(); i++) {
			cpPart = classPath.get(i).split(Pattern.quote(";"));
			classPath.set(i, cpPart[0].trim());
			for (int j = 1; j < cpPart.length; j++) {

				classPath.add(++i, cpPart[j].trim());
			}
		}
	}

	// Attribute overrides come first, then configurations are layered namespace, ECD, operation
	// and activity. On each level the global configuration is added, then the global test
	// configuration, then the local and local test subsets. Every layer is added with addFirst, so
	// the activity-level test subset is added last.
	private ActivityInstance getConfiguredActivityInstance(SessionToken session,
			ActivityInstance activity, boolean test) {
		ActivityInstance ret;
		ExecutionFactory factory;
		ActivityInstance ovActivity;
		ActivityName names;
		MergingConfiguration mergingConfiguration;
		Configuration entityConfiguration;
		DecisionActivityInstance dai;

		// A failing factory lookup makes the whole method return null rather than throw.
		try {
			factory = registry.getModelFactory(
					ExecutionFactory.class.getSimpleName(), ExecutionFactory.class);
		} catch (ServiceNotKnownException snke) {
			logger.log(Level.SEVERE,
					"Could not retrieve the execution factory. "
							+ "This is a severe problem since it could be retrieved before.",
					snke);
			return null;
		}

		// The names are taken from the overridden instance, which carries the same component,
		// operation, namespace and activity names as the input.
		ovActivity = overrideActivityInstanceAttributes(activity, test);

		names = new ActivityName(ovActivity);

		// The activity's own configuration is the base layer that all later layers are added in
		// front of.
		mergingConfiguration = factory.createMergingConfiguration(ovActivity.getConfiguration());

		// Namespace-level layers exist only when the activity has a configuration name;
		// confNamePrfx is non-null exactly in that case.
		if (names.confName != null) {
			entityConfiguration = gcProvider.getConfiguration(session, names.confName);
			if (entityConfiguration != null) {
				mergingConfiguration.addFirst(entityConfiguration);
				logConfiguration("namespace global", entityConfiguration);
			}

			if (test) {
				entityConfiguration = gcProvider.getTestConfiguration(session, names.confName);
				if (entityConfiguration != null) {

					mergingConfiguration.addFirst(entityConfiguration);
				}
			}

			addConfiguration(activityConfigurations, names.confNamePrfx,
					"Namespace of LocalConfiguration", mergingConfiguration, factory);
			if (test) {
				addConfiguration(testConfigurations, names.confNamePrfx,
						"Test of Namespace of LocalConfiguration", mergingConfiguration, factory);
			}
		}

		// Global ECD layers also require a namespace, since gcProvider is queried by namespace
		// first.
		if (names.confName != null) {
			entityConfiguration = gcProvider.getConfiguration(session, names.confName,
					names.ecName);
			if (entityConfiguration != null) {
				mergingConfiguration.addFirst(entityConfiguration);
				logConfiguration("ecd global", entityConfiguration);
			}

			if (test) {
				entityConfiguration = gcProvider.getTestConfiguration(session, names.confName,
						names.ecName);
				if (entityConfiguration != null) {

					mergingConfiguration.addFirst(entityConfiguration);
				}
			}
		}

		// The local ECD layer is added even without a namespace, then through the prefix "$E#".
		addConfiguration(activityConfigurations, names.confECPrfx,
				"ExecutableComponentDescription of Namespace of LocalConfiguration",
				mergingConfiguration, factory);

		if (test) {
			addConfiguration(testConfigurations, names.confECPrfx,
					"Test of ExecutableComponentDescription of Namespace of LocalConfiguration",
					mergingConfiguration, factory);
		}

		// Operation level: same order of global, global test, local and local test layers as on
		// the levels above.
		if (names.confName != null) {
			entityConfiguration = gcProvider.getConfiguration(session, names.confName,
					names.ecName, names.operationName);
			if (entityConfiguration != null) {
				mergingConfiguration.addFirst(entityConfiguration);
				logConfiguration("operation global", entityConfiguration);
			}

			if (test) {
				entityConfiguration = gcProvider.getTestConfiguration(session, names.confName,
						names.ecName, names.operationName);
				if (entityConfiguration != null) {

					mergingConfiguration.addFirst(entityConfiguration);
				}
			}
		}

		addConfiguration(activityConfigurations, names.confOpPrfx,
				"Operation of Namespace of LocalConfiguration", mergingConfiguration, factory);

		if (test) {
			addConfiguration(testConfigurations, names.confOpPrfx,
					"Test of Operation of Namespace of LocalConfiguration", mergingConfiguration,
					factory);
		}

		// Activity level, the most specific layer of the chain.
		if (names.confName != null) {
			entityConfiguration = gcProvider.getConfiguration(session, names.confName,
					names.ecName, names.operationName, names.activityName);
			if (entityConfiguration != null) {
				mergingConfiguration.addFirst(entityConfiguration);
				logConfiguration("activity global", entityConfiguration);
			}

			if (test) {
				entityConfiguration = gcProvider.getTestConfiguration(session, names.confName,
						names.ecName, names.operationName, names.activityName);
				if (entityConfiguration != null) {

					mergingConfiguration.addFirst(entityConfiguration);
				}
			}
		}

		addConfiguration(activityConfigurations, names.confActPrfx,
				"Activity of Namespace of LocalConfiguration", mergingConfiguration, factory);

		if (test) {
			addConfiguration(testConfigurations, names.confActPrfx,
					"Test of Activity of Namespace of LocalConfiguration", mergingConfiguration,
					factory);
		}

		// The merged configuration is computed once for the log and again for the result below.
		logConfiguration("MergedConfiguration", mergingConfiguration.getMergedConfiguration());

		// Copies every attribute of the overridden instance and replaces only its configuration
		// with the merged one; ovActivity is passed as the wrapped instance.
		ret = factory.createActivityInstance(ovActivity.getID(),
				ovActivity.getProcessTemplateName(), ovActivity.getProcessInstanceName(),
				ovActivity.getProcessInstanceLogID(), names.ecName, names.operationName,
				names.confName, names.activityName, ovActivity.getName(),
				ovActivity.getDescription(), ovActivity.getImplementationClass(),
				ovActivity.getSeparatedClassPaths(), ovActivity.isSingleton(),
				ovActivity.getSystemComponent(), ovActivity.getGUIContextID(),
				ovActivity.getExecutionControlProperties(), ovActivity.supportsViewOnly(),
				ovActivity.getIconID(), ovActivity.getAttributeOrigins(),
				factory.createActivityConfiguration(mergingConfiguration.getMergedConfiguration()),
				ovActivity.getParameters(AccessType.READ),
				ovActivity.getParameters(AccessType.WRITE), ovActivity.getAttachedDataContext(),
				ovActivity, ovActivity.getUserAttributes());

		// The check uses the original argument, because ret was just built as a plain instance. A
		// decision activity is rebuilt around it with its decision parameter and a copy of its
		// statements.
		if (activity instanceof DecisionActivityInstance) {
			dai = (DecisionActivityInstance) activity;

			ret = factory.createDecisionActivityInstance(ret, dai.getDecisionParameter(),
					new ArrayList<>(dai.getAllDecisionStatements()));
		}

		return ret;
	}

	// Returns a new instance whose locally overrideable attributes come from the override tables,
	// or null when the factory lookup fails. Each attribute starts with the activity's value. Only
	// the prefixes allowed by the level the attribute came from are searched, and each prefix
	// checks the test key first, then the plain key.
	private ActivityInstance overrideActivityInstanceAttributes(ActivityInstance activity,
			boolean test) {
		ExecutionFactory factory;
		ActivityName names;
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins;

		String implementationClass;
		Map<ActivityModelEntityType, List<String>> classPath;

		boolean isSingleton;

		byte[] systemComponent;

		String guiContextID;

		ExecutionControlProperties ecp;

		boolean supportsViewOnly;

		UUID iconID;

		String key;
		String msg;

		String cpPrefixedKey;
		ActivityModelEntityType currentType;
		List<String> oldClassPath;
		List<String> newClassPath;

		try {
			factory = registry.getModelFactory(
					ExecutionFactory.class.getSimpleName(), ExecutionFactory.class);
		} catch (ServiceNotKnownException snke) {
			logger.log(Level.SEVERE,
					"Could not retrieve the execution factory. "
							+ "This is a severe problem since it could be retrieved before.",
					snke);
			return null;
		}

		names = new ActivityName(activity);

		// Copied, so recording override origins does not change the map of the activity passed in.
		attributeOrigins = new HashMap<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType>(
				activity.getAttributeOrigins());

		implementationClass = activity.getImplementationClass();
		classPath = activity.getSeparatedClassPaths();
		isSingleton = activity.isSingleton();
		systemComponent = activity.getSystemComponent();
		guiContextID = activity.getGUIContextID();
		ecp = activity.getExecutionControlProperties();
		supportsViewOnly = activity.supportsViewOnly();
		iconID = activity.getIconID();

		/*
		 * 1. Implementation class
		 */

		key = ACTIVITY_ATTRIBUTE_IMPLEMENTATION_CLASS;
		String[] implPrefixes;
		implPrefixes = new String[0];

		// The recorded origin limits where an override may come from. An attribute from the ECD
		// level can only be overridden with "E#". One from the ATD level can be overridden by
		// activity, operation or component keys, most specific first.
		switch (attributeOrigins
				.get(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS)) {
		case ECD:
			implPrefixes = names.ovrdECPrfxs;
			break;
		case OPERATION:
			implPrefixes = names.ovrdOpPrfxs;
			break;
		case ATD:
			implPrefixes = names.ovrdActPrfxs;
			break;
		}

		// The first key that exists and converts wins and stops the search. A key that fails to
		// convert is logged and the next, less specific prefix is tried.
		Implementation_Override: for (String prefix : implPrefixes) {
			String prefixedKey;

			prefixedKey = String.format("%1$s.%2$s", prefix, key);

			// Test and plain keys are exclusive per prefix: if the test key exists but fails to
			// convert, the plain key on the same prefix is not consulted.
			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					implementationClass = activityTestOverrides.getString(prefixedKey);

					attributeOrigins.put(
							LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS,
							names.getOverridingType(prefix));

					break Implementation_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for test overriding the implementation class of activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (String). Overriding does not apply on this level, "
							+ "that is either a higher level entity (possibly non-test) override or the normal value '%s' will be used.";
					logger.log(Level.WARNING,
							String.format(msg, names, prefixedKey, implementationClass), ce);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					implementationClass = activityOverrides.getString(prefixedKey);

					attributeOrigins.put(
							LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS,
							names.getOverridingType(prefix));

					break Implementation_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for overriding the implementation class of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (String). Overriding does not apply on this level, "
							+ "that is either a higher level entity override or the normal value '%s' will be used.";
					logger.log(Level.WARNING,
							String.format(msg, names, prefixedKey, implementationClass), ce);
				}
			}
		}

		/*
		 * 2. Class path
		 */

		key = ACTIVITY_ATTRIBUTE_CLASSPATH;

		// Class paths are not replaced but extended on every level. The existing entries get
		// ConfigurationManager.replaceVariables applied before override entries are put in front
		// of them.
		currentType = ActivityModelEntityType.ECD;
		oldClassPath = classPath.get(currentType);
		ConfigurationManager.replaceVariables(oldClassPath);
		cpPrefixedKey = String.format("%1$s.%2$s", names.ovrdECPrfx, key);

		if (activityOverrides.containsKey(cpPrefixedKey)) {
			try {
				newClassPath = activityOverrides.getList(cpPrefixedKey);
				splitClasspath(newClassPath);

				// An empty level may hold an immutable list, as the test environment's
				// Collections.emptyList() entries do, so a fresh ArrayList is put into the map
				// before adding.
				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {

					oldClassPath = new ArrayList<String>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}
				// Inserting from the last entry to the first at index 0 keeps the override's
				// order. Old [a] with override [b, c] becomes [c, a], then [b, c, a].
				for (int i = newClassPath.size(); i > 0;) {

					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				msg = "Could not parse the (list) value for overriding the class path of "
						+ "activity '%s' (%s-level) although the corresponding key '%s'"
						+ "exists in the configuration. Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is either the test override will apply yet "
						+ "or the normal value '%s' will be used for this level.";
				logger.log(Level.WARNING,
						String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}

		// The test override runs after the plain one and is also put in front. With test entries
		// [t] the example above ends as [t, b, c, a].
		if (test && activityTestOverrides.containsKey(cpPrefixedKey)) {
			try {
				newClassPath = activityTestOverrides.getList(cpPrefixedKey);
				splitClasspath(newClassPath);

				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {

					oldClassPath = new ArrayList<String>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}
				for (int i = newClassPath.size(); i > 0;) {

					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				msg = "Could not parse the (list) value for test overriding the class path of "
						+ "activity '%s' (%s-level) "
						+ "although the corresponding key '%s' exists in the configuration. "
						+ "Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is the normal value '%s' will be used.";
				logger.log(Level.WARNING,
						String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}

		// Operation level, same steps as the ECD level with the "E$O#" prefix.
		currentType = ActivityModelEntityType.OPERATION;
		oldClassPath = classPath.get(currentType);
		ConfigurationManager.replaceVariables(oldClassPath);
		cpPrefixedKey = String.format("%1$s.%2$s", names.ovrdOpPrfx, key);

		if (activityOverrides.containsKey(cpPrefixedKey)) {
			try {
				newClassPath = activityOverrides.getList(cpPrefixedKey);
				splitClasspath(newClassPath);

				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {

					oldClassPath = new ArrayList<String>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}
				for (int i = newClassPath.size(); i > 0;) {

					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				msg = "Could not parse the (list) value for overriding the class path of "
						+ "activity '%s' (%s-level) although the corresponding key '%s'"
						+ "exists in the configuration. Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is either the test override will apply yet "
						+ "or the normal value '%s' will be used for this level.";
				logger.log(Level.WARNING,
						String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}

		if (test && activityTestOverrides.containsKey(cpPrefixedKey)) {
			try {
				newClassPath = activityTestOverrides.getList(cpPrefixedKey);
				splitClasspath(newClassPath);

				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {

					oldClassPath = new ArrayList<String>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}
				for (int i = newClassPath.size(); i > 0;) {

					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				msg = "Could not parse the (list) value for test overriding the class path of "
						+ "activity '%s' (%s-level) "
						+ "although the corresponding key '%s' exists in the configuration. "
						+ "Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is the normal value '%s' will be used.";
				logger.log(Level.WARNING,
						String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}

		// Activity level, same steps with the "E$O$A#" prefix.
		currentType = ActivityModelEntityType.ATD;
		oldClassPath = classPath.get(currentType);
		ConfigurationManager.replaceVariables(oldClassPath);
		cpPrefixedKey = String.format("%1$s.%2$s", names.ovrdActPrfx, key);

		if (activityOverrides.containsKey(cpPrefixedKey)) {
			try {
				newClassPath = activityOverrides.getList(cpPrefixedKey);
				splitClasspath(newClassPath);

				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {

					oldClassPath = new ArrayList<String>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}
				for (int i = newClassPath.size(); i > 0;) {

					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				msg = "Could not parse the (list) value for overriding the class path of "
						+ "activity '%s' (%s-level) although the corresponding key '%s'"
						+ "exists in the configuration. Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is either the test override will apply yet "
						+ "or the normal value '%s' will be used for this level.";
				logger.log(Level.WARNING,
						String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}

		if (test && activityTestOverrides.containsKey(cpPrefixedKey)) {
			try {
				newClassPath = activityTestOverrides.getList(cpPrefixedKey);
				splitClasspath(newClassPath);

				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {

					oldClassPath = new ArrayList<String>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}
				for (int i = newClassPath.size(); i > 0;) {

					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				msg = "Could not parse the (list) value for test overriding the class path of "
						+ "activity '%s' (%s-level) "
						+ "although the corresponding key '%s' exists in the configuration. "
						+ "Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is the normal value '%s' will be used.";
				logger.log(Level.WARNING,
						String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}

		/*
		 * 3. Singleton flag
		 */

		key = ACTIVITY_ATTRIBUTE_SINGLETON;
		String[] singletonPrefixes;
		singletonPrefixes = new String[0];

		// Same search as for the implementation class, for the singleton flag; it decides later
		// whether loadComponent caches the component.
		switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.IS_SINGLETON)) {
		case ECD:
			singletonPrefixes = names.ovrdECPrfxs;
			break;
		case OPERATION:
			singletonPrefixes = names.ovrdOpPrfxs;
			break;
		case ATD:
			singletonPrefixes = names.ovrdActPrfxs;
			break;
		}

		Singleton_Override: for (String prefix : singletonPrefixes) {
			String prefixedKey;

			prefixedKey = String.format("%1$s.%2$s", prefix, key);

			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					isSingleton = activityTestOverrides.getBoolean(prefixedKey);

					attributeOrigins.put(LocallyOverrideableActivityAttribute.IS_SINGLETON,
							names.getOverridingType(prefix));

					break Singleton_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for test overriding the singleton flag of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (boolean). Overriding does not apply on this level, "
							+ "that is either a higher level entity (possibly non-test) override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING,
							String.format(msg, names, prefixedKey, isSingleton), ce);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					isSingleton = activityOverrides.getBoolean(prefixedKey);

					attributeOrigins.put(LocallyOverrideableActivityAttribute.IS_SINGLETON,
							names.getOverridingType(prefix));

					break Singleton_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for overriding the singleton flag of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (boolean). Overriding does not apply on this level, "
							+ "that is either a higher level entity override or the normal value '%s' will be used.";
					logger.log(Level.WARNING,
							String.format(msg, names, prefixedKey, isSingleton), ce);
				}
			}
		}

		/*
		 * 4. System Component
		 */

		key = ACTIVITY_ATTRIBUTE_SYSTEM_COMPONENT;
		String[] systemPrefixes;
		systemPrefixes = new String[0];

		switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT)) {
		case ECD:
			systemPrefixes = names.ovrdECPrfxs;
			break;
		case OPERATION:
			systemPrefixes = names.ovrdOpPrfxs;
			break;
		case ATD:
			systemPrefixes = names.ovrdActPrfxs;
			break;
		}

		SystemComponent_Override: for (String prefix : systemPrefixes) {
			String prefixedKey;

			prefixedKey = String.format("%1$s.%2$s", prefix, key);

			// Each list entry must parse as a byte. A bad entry raises NumberFormatException,
			// which is caught below like a conversion failure, so the next prefix is tried.
			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					List<String> ovSystemComponent;

					ovSystemComponent = activityTestOverrides.getList(prefixedKey);
					{
						byte[] newSystemComponent;

						newSystemComponent = new byte[ovSystemComponent.size()];

						for (int i = 0; i < newSystemComponent.length; i++) {

							newSystemComponent[i] = Byte.parseByte(ovSystemComponent.get(i));
						}

						// Assigned only after every entry parsed, so a failed parse leaves the
						// previous value intact.
						systemComponent = newSystemComponent;
					}

					attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT,
							names.getOverridingType(prefix));

					break SystemComponent_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the (list) value for test overriding the system component attribute of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (List<Byte>). Overriding does not apply on this level, "
							+ "that is either a higher level entity (possibly non-test) override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING,
							String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)),
							ce);

				} catch (NumberFormatException nfe) {
					msg = "Could not parse the (byte) value for test overriding the system component attribute of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (List<Byte>). Overriding does not apply on this level, "
							+ "that is either a higher level entity (possibly non-test) override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING,
							String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)),
							nfe);

				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					List<String> ovSystemComponent;

					ovSystemComponent = activityOverrides.getList(prefixedKey);
					{
						byte[] newSystemComponent;

						newSystemComponent = new byte[ovSystemComponent.size()];

						for (int i = 0; i < newSystemComponent.length; i++) {

							newSystemComponent[i] = Byte.parseByte(ovSystemComponent.get(i));
						}

						systemComponent = newSystemComponent;
					}

					attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT,
							names.getOverridingType(prefix));

					break SystemComponent_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the (list) value for overriding the system component attribute of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (List<Byte>). Overriding does not apply on this level, "
							+ "that is either a higher level entity override or the normal value '%s' will be used.";
					logger.log(Level.WARNING,
							String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)),
							ce);
				} catch (NumberFormatException nfe) {
					msg = "Could not parse the (byte) value for overriding the system component attribute of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (List<Byte>). Overriding does not apply on this level, "
							+ "that is either a higher level entity override or the normal value '%s' will be used.";
					logger.log(Level.WARNING,
							String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)),
							nfe);

				}
			}
		}

		/*
		 * 5. GUI context ID
		 */

		key = ACTIVITY_ATTRIBUTE_GUI_CONTEXT_ID;
		String[] guiPrefixes;
		guiPrefixes = new String[0];

		switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID)) {
		case ECD:
			guiPrefixes = names.ovrdECPrfxs;
			break;
		case OPERATION:
			guiPrefixes = names.ovrdOpPrfxs;
			break;
		case ATD:
			guiPrefixes = names.ovrdActPrfxs;
			break;
		}

		// Same search pattern for the GUI context ID, read as a plain string.
		GUIContextID_Override: for (String prefix : guiPrefixes) {
			String prefixedKey;

			prefixedKey = String.format("%1$s.%2$s", prefix, key);

			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					guiContextID = activityTestOverrides.getString(prefixedKey);

					attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID,
							names.getOverridingType(prefix));

					break GUIContextID_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for test overriding the GUI context ID of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (String). Overriding does not apply on this level, "
							+ "that is either a higher level entity (possibly non-test) override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, guiContextID),
							ce);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					guiContextID = activityOverrides.getString(prefixedKey);

					attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID,
							names.getOverridingType(prefix));

					break GUIContextID_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for overriding the GUI context ID of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (String). Overriding does not apply on this level, "
							+ "that is either a higher level entity override or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, guiContextID),
							ce);
				}
			}
		}

		/*
		 * 6. Execution control properties
		 */

		key = ACTIVITY_ATTRIBUTE_EXECUTION_CONTROL_PROPERTIES;
		String[] ecpPrefixes;
		ecpPrefixes = new String[0];

		switch (attributeOrigins
				.get(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES)) {
		case ECD:
			ecpPrefixes = names.ovrdECPrfxs;
			break;
		case OPERATION:
			ecpPrefixes = names.ovrdOpPrfxs;
			break;
		case ATD:
			ecpPrefixes = names.ovrdActPrfxs;
			break;
		}

		ECP_Override: for (String prefix : ecpPrefixes) {
			String prefixedKey;

			prefixedKey = String.format("%1$s.%2$s", prefix, key);

			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					List<String> ovECP;

					ovECP = activityTestOverrides.getList(prefixedKey);
					// The first three list entries become suspensible, resettable and closable.
					ecp = new ExecutionControlProperties(Boolean.parseBoolean(ovECP.get(0)),
							Boolean.parseBoolean(ovECP.get(1)), Boolean.parseBoolean(ovECP.get(2)));

					attributeOrigins.put(
							LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES,
							names.getOverridingType(prefix));

					break ECP_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for test overriding the execution control properties of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (List<Boolean>), size 3. Overriding does not apply on this level, "
							+ "that is either a higher level entity (possibly non-test) override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, ecp), ce);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					List<String> ovECP;

					ovECP = activityOverrides.getList(prefixedKey);
					ecp = new ExecutionControlProperties(Boolean.parseBoolean(ovECP.get(0)),
							Boolean.parseBoolean(ovECP.get(1)), Boolean.parseBoolean(ovECP.get(2)));

					attributeOrigins.put(
							LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES,
							names.getOverridingType(prefix));

					break ECP_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for overriding the execution control properties of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (List<Boolean>), size 3. Overriding does not apply on this level, "
							+ "that is either a higher level entity override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, ecp), ce);
				}
			}
		}

		/*
		 * 7. Supports view only
		 */

		key = ACTIVITY_ATTRIBUTE_SUPPORTS_VIEW_ONLY;
		String[] viewPrefixes;
		viewPrefixes = new String[0];

		switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY)) {
		case ECD:
			viewPrefixes = names.ovrdECPrfxs;
			break;
		case OPERATION:
			viewPrefixes = names.ovrdOpPrfxs;
			break;
		case ATD:
			viewPrefixes = names.ovrdActPrfxs;
			break;
		}

		SupportsViewOnly_Override: for (String prefix : viewPrefixes) {
			String prefixedKey;

			prefixedKey = String.format("%1$s.%2$s", prefix, key);

			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					supportsViewOnly = activityTestOverrides.getBoolean(prefixedKey);

					attributeOrigins.put(
							LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY,
							names.getOverridingType(prefix));

					break SupportsViewOnly_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for test overriding the supports view only flag of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (boolean). Overriding does not apply on this level, "
							+ "that is either a higher level entity (possibly non-test) override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING,
							String.format(msg, names, prefixedKey, supportsViewOnly), ce);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					supportsViewOnly = activityOverrides.getBoolean(prefixedKey);

					attributeOrigins.put(
							LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY,
							names.getOverridingType(prefix));

					break SupportsViewOnly_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for overriding the supports view only flag of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (boolean). Overriding does not apply on this level, "
							+ "that is either a higher level entity override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING,
							String.format(msg, names, prefixedKey, supportsViewOnly), ce);
				}
			}
		}

		/*
		 * 8. Icon ID
		 */

		key = ACTIVITY_ATTRIBUTE_ICON_ID;
		String[] iconPrefixes;
		iconPrefixes = new String[0];

		switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.ICON_ID)) {
		case ECD:
			iconPrefixes = names.ovrdECPrfxs;
			break;
		case OPERATION:
			iconPrefixes = names.ovrdOpPrfxs;
			break;
		case ATD:
			iconPrefixes = names.ovrdActPrfxs;
			break;
		}

		IconID_Override: for (String prefix : iconPrefixes) {
			String prefixedKey;

			prefixedKey = String.format("%1$s.%2$s", prefix, key);

			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					// UUID.fromString throws IllegalArgumentException for a malformed string; it
					// is caught below and the search moves to the next prefix.
					iconID = UUID.fromString(activityTestOverrides.getString(prefixedKey));

					attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID,
							names.getOverridingType(prefix));

					break IconID_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for test overriding the icon ID of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (UUID as String). Overriding does not apply on this level, "
							+ "that is either a higher level entity (possibly non-test) override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), ce);

				} catch (IllegalArgumentException iae) {
					msg = "Could not parse the (UUID) value for test overriding the icon ID of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify that the string is a valid UUID. Overriding does not apply, "
							+ "that is the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), iae);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					iconID = UUID.fromString(activityOverrides.getString(prefixedKey));

					attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID,
							names.getOverridingType(prefix));

					break IconID_Override;
				} catch (ConversionException ce) {
					msg = "Could not parse the value for overriding the icon ID of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify the type (UUID as String). Overriding does not apply on this level, "
							+ "that is either a higher level entity override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), ce);

				} catch (IllegalArgumentException iae) {
					msg = "Could not parse the (UUID) value for overriding the icon ID of "
							+ "activity '%s' although the corresponding key '%s' exists in the configuration. "
							+ "Please verify that the string is a valid UUID. Overriding does not apply, "
							+ "that is the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), iae);
				}
			}
		}

		// The result keeps the activity's own configuration; getConfiguredActivityInstance adds
		// the merged configuration afterwards.
		return factory.createActivityInstance(activity.getID(), activity.getProcessTemplateName(),
				activity.getProcessInstanceName(), activity.getProcessInstanceLogID(),
				names.ecName, names.operationName, names.confName, names.activityName,
				activity.getName(), activity.getDescription(), implementationClass, classPath,
				isSingleton, systemComponent, guiContextID, ecp, supportsViewOnly, iconID,
				attributeOrigins, activity.getConfiguration(),
				activity.getParameters(AccessType.READ), activity.getParameters(AccessType.WRITE),
				activity.getAttachedDataContext(), activity, activity.getUserAttributes());
	}

	private ActivityInstance getTestActivityInstance(ActivityInstance wrapped) {
		ExecutionFactory factory;
		String name;
		String desc;
		ExecutionControlProperties waECP;
		ExecutionControlProperties ecp;
		boolean supportsViewOnly;

		try {
			factory = registry.getModelFactory(
					ExecutionFactory.class.getSimpleName(), ExecutionFactory.class);
		} catch (ServiceNotKnownException snke) {
			logger.log(Level.SEVERE,
					"Could not retrieve the execution factory. "
							+ "This is a severe problem since it could be retrieved before.",
					snke);
			return null;
		}

		// The "TEST: " prefix marks the test instance in names and descriptions.
		name = String.format("TEST: %s", wrapped.getName());
		desc = String.format("TEST: %s", wrapped.getDescription());
		waECP = wrapped.getExecutionControlProperties();
		// Each control property is true only if both the real activity and the test environment
		// allow it; e.g. a suspensible activity with a non-suspensible test environment is not
		// suspensible.
		ecp = new ExecutionControlProperties(waECP.isSuspensible() && testEcp.isSuspensible(),
				waECP.isResettable() && testEcp.isResettable(),
				waECP.isClosable() && testEcp.isClosable());
		supportsViewOnly = wrapped.supportsViewOnly() && testSupportsViewOnly;

		// Attribute origins are null, and the configuration is testEnvConfiguration, which start()
		// must have set.
		return factory.createActivityInstance(testID, wrapped.getProcessTemplateName(),
				wrapped.getProcessInstanceName(), wrapped.getProcessInstanceLogID(),
				wrapped.getExecutableComponentName(), wrapped.getOperationName(),
				wrapped.getConfigurationName(), wrapped.getActivityName(), name, desc,
				testImplementationClass, testClassPath, testSingleton, testSystemComponent, testGuiContextID,
				ecp, supportsViewOnly, testIconID, null, testEnvConfiguration,
				wrapped.getParameters(AccessType.READ), wrapped.getParameters(AccessType.WRITE),
				wrapped.getAttachedDataContext(), wrapped, wrapped.getUserAttributes());
	}

	// Decides the kind of class loader before loading, which means isSystemEnvironment builds a
	// class loader and loads the class once already.
	private ExecutableComponent loadComponent(ActivityInstance activity, RichAgent richAgent)
			throws ConfigurationException {

		return loadComponent(activity, null, isSystemEnvironment(activity), richAgent);
	}

	// If any activity has a system component, all of them get a system class loader. Every
	// activity but the last is loaded on its own; the last one wraps those components and is
	// returned.
	private ExecutableComponent loadWrappingComponent(ActivityInstance[] activities,
			RichAgent richAgent) throws ConfigurationException {
		ExecutableComponent[] wrappeds;
		boolean systemEnvironment;

		// Every activity but the last gets a component of its own; all of them share one
		// system-environment decision.
		wrappeds = new ExecutableComponent[activities.length - 1];
		systemEnvironment = containsSystemEnvironment(activities);

		for (int i = 0; i < wrappeds.length; i++) {

			wrappeds[i] = loadComponent(activities[i], null, systemEnvironment, richAgent);
		}

		return loadComponent(activities[activities.length - 1], wrappeds, systemEnvironment,
				richAgent);
	}

	// Singletons are returned from the cache or created by one thread at a time per name. The
	// component's class loader is either new or, when wrapping, borrowed from the first wrapped
	// component. The implementation is then built through a public constructor chosen by
	// systemEnvironment and by whether components are wrapped.
	private ExecutableComponent loadComponent(ActivityInstance activity,
			ExecutableComponent[] wrappedComponents, boolean systemEnvironment, RichAgent richAgent)
			throws ConfigurationException {
		ExecutableComponent ret;
		ActivityName name;
		ClassLoader classLoader;
		Class<? extends ExecutableComponent> cls;
		Class<?>[] parameterTypes;
		Object[] parameterValues;
		ThreadLock singletonLock;
		String msg;

		name = new ActivityName(activity);

		singletonLock = null;
		if (activity.isSingleton()) {
			// First check under the monitor. A cached singleton is returned at once; otherwise the
			// caller obtains or creates the name's lock and counts itself as a waiter before
			// releasing the monitor.
			synchronized (singletonCreationLock) {
				if (singletons.containsKey(name)) {

					return singletons.get(name);
				} else {

					singletonLock = singletonCreationLock.get(name);
					if (singletonLock == null) {

						try {
							singletonLock = new ThreadLock(true);
						} catch (InstantiationException e) {
							throw new ConfigurationException(
									"Error instantiating the lock count manager", e);

						} catch (IllegalAccessException e) {
							throw new ConfigurationException("Error accessing the lock count manager", e);

						}
						singletonCreationLock.put(name, singletonLock);
					}
					if (!singletonCreationLockWaiters.containsKey(name)) {

						singletonCreationLockWaiters.put(name, new AtomicInteger(0));
					}
					// Counting before waiting keeps the finally block from removing a lock that
					// another thread is about to use.
					singletonCreationLockWaiters.get(name).incrementAndGet();
				}
			}
		}
		// The write lock is taken outside the monitor, so threads loading other activities are not
		// blocked while this one waits.
		if (singletonLock != null) {
			try {
				singletonLock.writeLock().lock(Thread.currentThread());
			} catch (InterruptedException e) {
				throw new ConfigurationException("InterruptedException while waiting for a lock on a singleton activity", e);
			}
		}
		try {
			
			// Second check after acquiring the lock: a thread that waited while another created
			// the singleton returns that instance instead of building a second one.
			if (activity.isSingleton()) {
				synchronized (singletonCreationLock) {
					singletonCreationLockWaiters.get(name).decrementAndGet();

					if (singletons.containsKey(name)) {
						return singletons.get(name);
					}
				}
			}
			// A wrapping component uses the class loader of the first wrapped component. If that
			// loader is a URLClassLoader, this activity's class path is added to it so both
			// classes are visible to each other.
			if (wrappedComponents != null) {
				classLoader = DoPrivileged.getClassLoader(wrappedComponents[0].getClass());
				if (classLoader instanceof URLClassLoader) {
					((URLClassLoader) classLoader).addURLs(pathPropertyToURLs(activity
							.getClassPath()));
				}
			} else {
				classLoader = getClassLoader(name, activity.getClassPath(), systemEnvironment);
			}

			try {
				msg = "Trying to load the implementation class '%s' for activity '%s'.";
				logger.finest(String.format(msg, activity.getImplementationClass(),
						activity.getActivityName()));
				// The cast is unchecked; a class that is not an ExecutableComponent only fails at
				// the final cast in createInstanceOfComponent.
				cls = (Class<? extends ExecutableComponent>) classLoader.loadClass(activity
						.getImplementationClass());
				msg = "Loaded implementation class '%s' for activity '%s'.";
				logger.finest(String.format(msg, activity.getImplementationClass(),
						activity.getActivityName()));
			} catch (ClassNotFoundException cnfe) {
				msg = "Could not retrieve implementation class '%s' for activity '%s'. "
						+ "Please check the classpath: '%s'.";
				throw new ConfigurationException(String.format(msg,
						activity.getImplementationClass(), name, activity.getClassPath()), cnfe);
			}

			// Constructor signatures: system environment (ActivityInstance, Registry[,
			// ExecutableComponent[]]), otherwise (ActivityInstance[, ExecutableComponent[]]). Slot
			// 0 is filled below for both.
			if (systemEnvironment) {
				if (wrappedComponents != null) {
					parameterTypes = new Class[3];
					parameterValues = new Object[3];

					parameterTypes[2] = ExecutableComponent[].class;
					parameterValues[2] = wrappedComponents;
				} else {
					parameterTypes = new Class[2];
					parameterValues = new Object[2];
				}

				parameterTypes[1] = Registry.class;
				parameterValues[1] = registry;
			} else {
				if (wrappedComponents != null) {
					parameterTypes = new Class[2];
					parameterValues = new Object[2];

					parameterTypes[1] = ExecutableComponent[].class;
					parameterValues[1] = wrappedComponents;
				} else {
					parameterTypes = new Class[1];
					parameterValues = new Object[1];
				}
			}

			parameterTypes[0] = ActivityInstance.class;

			// With a rich agent the component receives a view of the activity localised to the
			// agent's locale.
			if (richAgent != null) {

				parameterValues[0] = LocalisationResolver.createLocalisedView(ActivityInstance.class,
						activity, richAgent.getLocale());
			} else {

				parameterValues[0] = activity;
			}
			
			msg = "Trying to create instance of implementation class '%s' for activity '%s'.";
			logger.finest(String.format(msg, activity.getImplementationClass(),
					activity.getActivityName()));
			ret = createInstanceOfComponent(cls, parameterTypes, parameterValues);
			msg = "Created instance of implementation class '%s' for activity '%s'.";
			logger.finest(String.format(msg, activity.getImplementationClass(),
					activity.getActivityName()));

			// Stored before the lock is released in finally, so a waiting thread finds it on its
			// second check.
			if (activity.isSingleton()) {
				synchronized (singletonCreationLock) {

					singletons.put(name, ret);
				}
			}

			return ret;
		} finally {

			// When unlock returns false and no thread is counted as waiting, the lock entry is
			// dropped so the map does not keep a lock for every singleton name ever loaded.
			if (singletonLock != null) {
				if (!singletonLock.writeLock().unlock(Thread.currentThread())) {
					synchronized (singletonCreationLock) {
						if (singletonCreationLockWaiters.get(name).get() == 0) {

							singletonCreationLock.remove(name);
						}
					}
				}
			}
		}
	}

	// Stops at the first activity that is a system environment.
	private boolean containsSystemEnvironment(ActivityInstance[] activities)
			throws ConfigurationException {
		boolean ret;

		ret = false;

		for (ActivityInstance activity : activities) {
			ret |= isSystemEnvironment(activity);
			if (ret) {
				break;
			}
		}

		return ret;
	}

	// Loads the implementation class through a system class loader, so a missing class or
	// dependency surfaces here as ConfigurationException. The answer depends only on whether the
	// activity has a system component.
	private boolean isSystemEnvironment(ActivityInstance activity) throws ConfigurationException {
		ClassLoader classLoader;
		String className;
		Class<? extends ExecutableComponent> implementationClass;

		classLoader = getClassLoader(new ActivityName(activity), activity.getClassPath(), true);

		className = activity.getImplementationClass();
		try {
			implementationClass = (Class<? extends ExecutableComponent>) classLoader
					.loadClass(className);

			return isSystemEnvironment(activity, implementationClass);
		} catch (ClassNotFoundException cnfe) {
			String msg;
			msg = "Could not retrieve implementation class '%s' for activity '%s'. "
					+ "Please check the classpath: '%s'.";
			throw new ConfigurationException(String.format(msg,
					activity.getImplementationClass(), new ActivityName(activity),
					activity.getClassPath()), cnfe);
		} catch (NoClassDefFoundError ncdfe) {
			String msg;
			msg = "Could not retrieve implementation class '%s' or one of its members for activity '%s'. "
					+ "Please check the classpath: '%s'.";
			throw new ConfigurationException(String.format(msg,
					activity.getImplementationClass(), new ActivityName(activity),
					activity.getClassPath()), ncdfe);
		}
	}

	// True exactly when the activity has a non-null system component; the class argument does not
	// enter the decision.
	private boolean isSystemEnvironment(ActivityInstance activity,
			Class<? extends ExecutableComponent> implementationClass) {

		if (activity.getSystemComponent() != null) {
			return true;
		}

		return false;
	}

	// Builds a class loader from the given class path plus the contents of the component's private
	// directory, named after the component, under the lib directory. A system environment gets a
	// plain URL class loader; other components get one restricted by the forbidden and shared
	// package and class lists.
	protected ClassLoader getClassLoader(ActivityName activity, List<String> classpaths,
			boolean systemEnvironment) {
		ClassLoader ret;
		URL[] urlClassPaths;
		/* The private lib folder for this activity */
		File ecLibDir;
		// Working on a copy keeps the activity's class path list unchanged.
		List<String> classpathsCopy = new ArrayList<String>(classpaths);
		String msg;

		// 1. add private lib dir

		ecLibDir = new File(SystemProperties.getLibDir(), activity.ecName);
		File[] files = ecLibDir.listFiles(CLASS_PATH_ENTRY_FILTER);
		boolean found = false;
		try {
			// listFiles returns null for a missing directory or an I/O error; in that case nothing
			// is added and an info message is logged instead of failing.
			if (ecLibDir.exists() && ecLibDir.isDirectory() && files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						// The trailing separator makes the resulting URL end in '/', which URL
						// class loaders treat as a directory rather than a jar.
						classpathsCopy.add(file.getAbsolutePath() + File.separator);
					} else {
						classpathsCopy.add(file.getAbsolutePath());
					}
				}
				found = true;
			}
		} catch (SecurityException e) {
			found = false;
		}
		if (!found) {
			msg = "The components private lib dir '%s' was not found, is not a directory or cannot be accessed, ignoring.";
			logger.info(String.format(msg, ecLibDir));
		}

		urlClassPaths = pathPropertyToURLs(classpathsCopy);

		if (systemEnvironment) {
			msg = "Created system classloader for activity '%s' with classpaths '%s'";
			logger.info(String.format(msg, activity, Arrays.toString(urlClassPaths)));
			ret = DoPrivileged.getURLClassloader(urlClassPaths);
		} else {

			ret = DoPrivileged.getComponentClassloader(urlClassPaths,
					classloaderForbiddenPackages, classloaderSharedPackages,
					classloaderSharedClasses, classloaderSharedAdeptClassesExceptions);

			msg = "Created classloader for activity '%s' with classpaths '%s'.";
			logger.info(String.format(msg, activity, Arrays.toString(urlClassPaths)));

		}
		return ret;
	}

	/**
	 * Creates an instance of the given component class using the public
	 * constructor matching the given parameter types.
	 */
	private ExecutableComponent createInstanceOfComponent(
			Class<? extends ExecutableComponent> implementationClass,
			Class<?>[] parameterTypes, Object[] parameterValues) throws ConfigurationException {
		// Looks up the public constructor matching parameterTypes exactly and invokes it with
		// parameterValues. Every failure becomes a ConfigurationException, except that
		// configuration exceptions thrown by the constructor itself are passed through.
		final Constructor<?> constructor;
		Object instance;
		String messageTemplate;
		String message;

		// Types and values are filled slot by slot in loadComponent, so both arrays must have the
		// same length.
		assert parameterTypes.length == parameterValues.length;
		messageTemplate = String.format(" while trying to get the required constructor '%s' for '%s'.",
				AbstractRegistry.getFormattedSignature(parameterTypes),
				implementationClass.getName());
		try {
			// getConstructor only finds public constructors, so a non-public one ends in the
			// NoSuchMethodException branch.
			constructor = implementationClass.getConstructor(parameterTypes);

		} catch (SecurityException se) {
			logger.log(Level.SEVERE, "SecurityException" + messageTemplate, se);
			throw new ConfigurationException("SecurityException" + messageTemplate, se);
		} catch (NoSuchMethodException e) {
			message = String.format("Public constructor '%1$s%2$s' not found.",
					implementationClass.getName(),
					AbstractRegistry.getFormattedSignature(parameterTypes));
			logger.severe(message);
			throw new ConfigurationException(message);
		}

		try {

			instance = constructor.newInstance(parameterValues);
		} catch (IllegalAccessException iae) {
			message = String.format(
					"An IllegalAccessException occurred while trying to instantiate "
							+ "implementation '%1$s'!\n The constructor '%1$s%2$s' needs public access.",
					implementationClass.getName(),
					AbstractRegistry.getFormattedSignature(parameterTypes));
			logger.log(Level.SEVERE, message, iae);
			throw new ConfigurationException(message, iae);
		} catch (IllegalArgumentException iae) {
			message = String
					.format(
							"An IllegalArgumentException occurred while calling the constructor '%1$s%2$s'!\n"
									+ "Please refer to http://java.sun.com/j2se/1.5.0/docs/api/java/lang/reflect/Constructor.html#newInstance(java.lang.Object...) "
									+ "for further information.",
							implementationClass.getName(),
							AbstractRegistry.getFormattedSignature(parameterTypes));
			logger.log(Level.SEVERE, message, iae);

			throw new ConfigurationException(message, iae);
		} catch (InstantiationException ie) {
			message = String
					.format(
							"InstantiationException while trying to instantiate implementation '%1$s'! "
									+ "Is it an interface or an abstract class? "
									+ "Does it contain compile errors? Is the constructor usable?",
							implementationClass.getName());
			logger.log(Level.SEVERE, message, ie);
			throw new ConfigurationException(message, ie);
		} catch (InvocationTargetException ite) {
			Throwable wrappedException;
			wrappedException = ite.getCause();

			// A ConfigurationException or IllegalConfigurationDescriptionException thrown inside
			// the component's constructor is rethrown as is, so the caller sees the component's
			// own message.
			if (wrappedException instanceof ConfigurationException) {

				throw ((ConfigurationException) wrappedException);
			}
			if (wrappedException instanceof IllegalConfigurationDescriptionException) {

				throw ((IllegalConfigurationDescriptionException) wrappedException);
			}
			message = String.format("An exception occurred while calling the constructor '%1$s%2$s'.",
					implementationClass.getName(),
					AbstractRegistry.getFormattedSignature(parameterTypes));
			logger.log(Level.SEVERE, message, wrappedException);
			throw new ConfigurationException(message, wrappedException);
		}

		// The checked cast throws ClassCastException when the loaded class is not an
		// ExecutableComponent.
		return ExecutableComponent.class.cast(instance);
	}

	// Turns class path entries into URLs: an entry that parses as a URL is used as is, any other
	// is treated as a file path. A null or empty list gives an empty array.
	private URL[] pathPropertyToURLs(final List<String> classPaths) {
		URL[] ret;
		int i;
		URL urlPath;
		String msg;

		if (classPaths == null || classPaths.size() == 0) {
			return new URL[0];
		}
		ret = new URL[classPaths.size()];
		i = 0;

		for (String classPath : classPaths) {
			if (classPath == null) {
				logger.warning("Can not transform '" + classPath + "' to a valid URI. "
						+ "Continue adding further classpaths.");
				continue;
			}
			try {
				try {

					// Entries with a protocol such as "file:/opt/a.jar" parse here; a plain path
					// like "lib/a.jar" has no protocol and raises MalformedURLException.
					urlPath = new URL(classPath);
				} catch (MalformedURLException mue) {
					// seems to be not an URL
					urlPath = null;
				}

				if (urlPath == null) {
					// Canonicalising resolves relative paths against the working directory, so
					// "lib/a.jar" becomes an absolute file URL.
					urlPath = new File(classPath).getCanonicalFile().toURL();

				}
				ret[i++] = urlPath;
			} catch (IOException ioe) {
				msg = "Can not transform '%s' to a valid URL/file. Ignoring it and continuing adding further classpaths.";
				logger.log(Level.WARNING, String.format(msg, classPath), ioe);
			}
		}

		return ret;
	}

}
