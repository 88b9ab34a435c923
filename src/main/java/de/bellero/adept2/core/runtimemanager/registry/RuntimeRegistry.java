package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.IllegalConfigurationDescriptionException;
import de.bellero.adept2.base.configuration.LoggerManager;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.registry.CSVFormatter;
import de.bellero.adept2.base.registry.ConfMgrRegistry;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalConfiguration;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.MergingConfiguration;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.DecisionActivityInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.SharingComponentClassLoader;
import de.bellero.adept2.model.runtimeenvironment.UnloadingClassEvent;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConversionException;

/**
 * Turns activity instances into their effective form for execution and loads their executable
 * components. It applies local attribute overrides, layers global and local configurations, and
 * builds the test variant of an activity. It also creates and caches class loaders per
 * ClassLoaderUsage and hands out per-EC loggers. TestEnv settings are read in the constructor, but
 * GlobalProvider and the test configuration are only available after start().
 */
@ConfigurationDescription(properties = {
			@Property(name = "LogActivityConfigurations", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether to log the overriding activity configurations (default: false). They will be logged with FINE."),
			@Property(name = "TestEnv.ImplementationClass", isRequired = true, description = "The implementation class for the test execution environment."),
			@Property(name = "TestEnv.ClassPath", isRequired = true, description = "The (complete) classpath of the test execution environment as List<String>."),
			@Property(name = "TestEnv.ClassLoaderUsage", type = Property.Type.STRING, defaultValue = "NON_SHARED", description = "The classloader usage of the test execution environment (default: NON_SHARED)."),
			@Property(name = "TestEnv.SystemComponent", defaultNull = true, description = "The system component signature of the test execution environment (default:\"\")."),
			@Property(name = "TestEnv.GUIContextID", description = "The ID of the GUI context for the test execution environment (default:\"\")."),
			@Property(name = "TestEnv.ExecutionControlProperties", defaultValue = "false, false, false", description = "The execution control properties for the test execution environment (default: false, false, false)."),
			@Property(name = "TestEnv.SupportsViewOnly", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether the test execution environment supports the view only mode (default: false)."),
			@Property(name = "TestEnv.IconID", description = "The icon for the test execution environment (default:\"\")."),
			@Property(name = "LibDirectory", defaultValue = "${arflow:arflow.libdir}", description = "The directory providing the libraries for the executable components that are added to the classpath provided by the corresponding activity instance. Note that the libraries per executable component need to be in a subdirectory having the corresponding EC-name. If this property is not set, GlobalProperties.getLibDir() will be used. This will be injected into all activity configurations."),
			@Property(name = "DataDirectory", defaultValue = "${arflow:arflow.datadir}", description = "The (global) directory in which to store data. This will be injected into all activity configurations."),
			@Property(name = "LogDirectory", defaultValue = "${arflow:arflow.logdir}/execComp", description = "The log directory in which to store the log files of executable components. Note that the logs will be in subdirectories having the EC-name. Additionally, the log directory will be injected into all activity configurations."),
			@Property(name = "LogFileSize", type = Property.Type.INT, defaultValue = "2097152", description = "The maximum size for one log file of all executable components of the same EC-name."),
			@Property(name = "LogFileCount", type = Property.Type.INT, defaultValue = "2", description = "The amount of log files per executable component."),
			@Property(name = "LogLevel", defaultValue = "WARNING", restrictions = "oneof: OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL", description = "The level for the logs in the executable component logs."),
			@Property(name = "LogCSV", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Specifies if the extensive CSV logging for debug purpose is to be used for all executable component logs. Since this has a serious performance impact, it should not be used in production environments."),
			@Property(name = "SharedPackages", defaultNull = true, description = "The names of the packages that need to be shared (including ther sub-packages) between an execution environment and the BelleRo system. Such packages are loaded by the BelleRo classloader. The names need to be separated by comma (List<String>)."),
			@Property(name = "ForbiddenClasses", defaultNull = true, description = "The names of the classes that must not be shared (loaded by the BelleRo classloader) although their package is shared. The names need to be separated by comma (List<String>)."),
			@Property(name = "SharedClasses", defaultNull = true, description = "The names of the classes that need to be shared between an execution environment and the BelleRo system. Such classes are loaded by the BelleRo classloader. The names need to be separated by comma (List<String>)."),
			@Property(name = "SharedNativePackages", defaultNull = true, description = "The names of the packages that need to be shared since the classes in the packages (and their sub-packages) access native libraries. The names need to be separated by comma (List<String>)."),
			@Property(name = "SharedNativeClasses", defaultNull = true, description = "The names of the classes, that need to be shared since they access native libraries. These complement the shared packages. The class names need to be separated by comma (List<String>)."),
			@Property(name = "UseOpenClassloader", type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether to use the open classloader which is sharing most of its classes. It just tries to load classes from its own classpath before delegating to the parent classloader."),
			@Property(name = "Activity[Test]Override.<ECName>$<OpName>$<AName>#.ImplementationClass", defaultNull = true, documentationOnly = true, description = "Overrides the implementation class of a specific activity. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
			@Property(name = "Activity[Test]Override.<ECName>$<OpName>$<AName>#.ClassPath", defaultNull = true, documentationOnly = true, description = "Overrides the classpath of a specific activity. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution.\nExample:\nActivityOverride.EC\\ Name$Op\\ Name$Act\\ Name#.ClassPath = ${arflow:arflow.libdir}/../../myClassPath1/classes;${arflow:arflow.libdir}/../../myClassPath2/myJarFile.jar"),
			@Property(name = "Activity[Test]Override.<ECName>$<OpName>$<AName>#.ClassLoaderUsage", defaultNull = true, documentationOnly = true, restrictions = "oneof: PLATFORM, SHARE_RUNTIME_MANAGER, SHARE_ACTIVITY_INSTANCES, NON_SHARED, SHARE_EXECUTABLE_COMPONENT, SHARE_IMPLEMENTATION_CLASS", description = "Overrides the classloader usage of a specific activity. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
			@Property(name = "Activity[Test]Override.<ECName>$<OpName>$<AName>#.SystemComponent", defaultNull = true, documentationOnly = true, description = "Overrides the system component attribute of a specific activity. Since the attribute is a signature, the overriding configuration value is a list of bytes, e. g. \"92, 124, 57, -120, 20, 74, 1, -127, 22, 87, 37, 38, 75\". Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
			@Property(name = "Activity[Test]Override.<ECName>$<OpName>$<AName>#.GUIContextID", defaultNull = true, documentationOnly = true, description = "Overrides the GUI context ID of a specific activity. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
			@Property(name = "Activity[Test]Override.<ECName>$<OpName>$<AName>#.ExecutionControlProperties", defaultNull = true, documentationOnly = true, description = "Overrides the execution control properties of a specific activity. This is a list of 3 boolean values, e. g. \"true, false, false\". The first isfor suspensible, the second for resettable and the third for closable. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
			@Property(name = "Activity[Test]Override.<ECName>$<OpName>$<AName>#.SupportsViewOnly", type = Property.Type.BOOLEAN, defaultNull = true, documentationOnly = true, description = "Overrides whether a specific activity supports view only mode. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
			@Property(name = "Activity[Test]Override.<ECName>$<OpName>$<AName>#.IconID", defaultNull = true, documentationOnly = true, description = "Overrides the icon ID of a specific activity. This has to be a valid UUID. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
			@Property(name = "Activity[Test]Configuration.$<ECName>{$<OpName>{$<AName>}}#.<ConfEntryName>", defaultNull = true, documentationOnly = true, description = "Each configuration entry of the activity can be overridden by entries in the configuration of the runtime registry. Overriding may take place for normal and test (\"ActivityConfiguration...\") or the test configuration only (\"ActivityTestConfiguration...\"). The overriding configuration entry may apply to all activities of a specific EC, all activities of a specific operation or a specific activity. This depends on the qualification of the configuration entry, e. g. \"...ECName#...\", \"...ECName$OpName#...\" or \"...ECName$OpName$AName#...\". You need to escape spaces (\"\\ \") in the EC, operation, activity and configuration entry names.\n\nConfigurations of this pattern only apply to activities without a configuration name!\n\nExamples:\nActivityConfiguration.$de.bellero.mail.SendMail#.MailFrom = me@testmail.com\nsets the sending address of all activities of the EC \"de.bellero.mail.SendMail\" without configuration name to \"me@testmail.com\".\n\nActivityConfiguration.$de.bellero.mail.SendMail$Send\\ Mail$Send\\ Mail#.MailFrom = me@testmail.com\nsets the sending address only of the activities with the name \"Send Mail\" of the operation \"Send Mail\" of the EC \"de.bellero.mail.SendMail\" to \"me@testmail.com\".\n\nActivityTestConfiguration.$de.bellero.mail.SendMail#.MailFrom = test@testmail.com\nsets the sending address of all activities of the EC \"de.bellero.mail.SendMail\" without configuration name for the test execution to \"test@testmail.com\"."),
			@Property(name = "Activity[Test]Configuration.<ConfName>{$<ECName>{$<OpName>{$<AName>}}}#.<ConfKey>", defaultNull = true, documentationOnly = true, description = "Each configuration entry of the activity can be overridden by entries in the configuration of the runtime registry. Overriding may take place for normal and test (\"ActivityConfiguration...\") or the test configuration only (\"ActivityTestConfiguration...\"). The overriding configuration entry may apply to all activities of with a specific configuration name, a specific EC, all activities of a specific operation or a specific activity. This depends on the qualification of the configuration entry, e. g. \"...ConfName#...\",\"...ConfName$ECName#...\", \"...ConfName$ECName$OpName#...\" or \"...ConfName$ECName$OpName$AName#...\". You need to escape spaces (\"\\ \") in configuration, EC, operation, activity and configuration entry names.\n\nConfigurations of this pattern only apply to activities with the designated configuration name!\n\nExamples:\nActivityConfiguration.Mail#.MailFrom = me@testmail.com\nsets the sending address of all activities with configuration name \"Mail\" to \"me@testmail.com\".\n\nActivityConfiguration..Mail$de.bellero.mail.SendMail$Send\\ Mail$Send\\ Mail#.MailFrom = me@testmail.com\nsets the sending address only of the activities with the name \"Send Mail\" of the operation \"Send Mail\" of the EC \"de.bellero.mail.SendMail\" and the configuration name \"Mail\" to \"me@testmail.com\".\n\nActivityTestConfiguration.Mail#.MailFrom = me@testmail.com\nsets the sending address of all activities with configuration name \"Mail\" for the test execution to \"test@testmail.com\".") })
public class RuntimeRegistry extends AbstractAuthenticatedService implements ConfMgrRegistry {

	public static final String TEST_ENVIRONMENT_PREFIX = "TestEnv";
	private static final String TEST_ENVIRONMENT_CONFIGURATION = "Configuration";
	public static final String CONF_LOG_ACTIVITY_CONFIGURATIONS = "LogActivityConfigurations";

	private static final String LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE = "ActivityOverride";
	private static final String LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE = "ActivityTestOverride";
	private static final String LOCAL_ACTIVITY_CONFIGURATION = "ActivityConfiguration";
	private static final String LOCAL_ACTIVITY_TEST_CONFIGURATION = "ActivityTestConfiguration";

	public static final String ACTIVITY_ATTRIBUTE_IMPLEMENTATION_CLASS = "ImplementationClass";
	public static final String ACTIVITY_ATTRIBUTE_CLASSPATH = "ClassPath";
	public static final String ACTIVITY_ATTRIBUTE_CLASS_LOADER_USAGE = "ClassLoaderUsage";
	public static final String ACTIVITY_ATTRIBUTE_SYSTEM_COMPONENT = "SystemComponent";
	public static final String ACTIVITY_ATTRIBUTE_GUI_CONTEXT_ID = "GUIContextID";
	public static final String ACTIVITY_ATTRIBUTE_EXECUTION_CONTROL_PROPERTIES = "ExecutionControlProperties";
	public static final String ACTIVITY_ATTRIBUTE_SUPPORTS_VIEW_ONLY = "SupportsViewOnly";
	public static final String ACTIVITY_ATTRIBUTE_ICON_ID = "IconID";

	// One fixed ID shared by every test activity instance.
	private final UUID testID = new UUID(81985529216486895L, 0x0L);

	// Test execution config

	private final String testImplementationClass;
	// Holds an entry for every entity type; all but ATD map to immutable empty lists.
	private final Map<ActivityConstants.ActivityModelEntityType, List<String>> testClassPath;
	private ClassLoaderUsage classLoaderUsage;
	private final byte[] testSystemComponent;
	private final String testGuiContextID;
	private final ExecutionControlProperties testEcp;
	private final boolean testSupportsViewOnly;
	private final UUID testIconID;

	/**
	 * the commonly available part of the configuration for the test activity
	 */
	private final Configuration testEnvCommonsConfiguration;

	/**
	 * the test configuration to use
	 */
	private ActivityConfiguration testEnvConfiguration;

	public static final String CONF_LIB_DIRECTORY = "LibDirectory";
	public static final String CONF_DATA_DIRECTORY = "DataDirectory";
	public static final String CONF_LOG_DIRECTORY = "LogDirectory";
	public static final String CONF_LOG_FILE_SIZE = "LogFileSize";
	public static final String CONF_LOG_FILE_COUNT = "LogFileCount";
	public static final String CONF_LOG_LEVEL = "LogLevel";
	public static final String CONF_LOG_CSV = "LogCSV";

	public static final String CONF_SHARED_PACKAGES = "SharedPackages";
	public static final String CONF_FORBIDDEN_CLASSES = "ForbiddenClasses";
	public static final String CONF_SHARED_CLASSES = "SharedClasses";
	public static final String CONF_SHARED_NAT_PACKAGES = "SharedNativePackages";
	public static final String CONF_SHARED_NAT_CLASSES = "SharedNativeClasses";
	public static final String CONF_OPEN_CLASSSLOADER = "UseOpenClassloader";

	// Copied and stored execution related configuration data

	private final File LIB_DIRECTORY;
	private final String LOG_DIRECTORY;
	// Bytes per log file, passed to FileHandler; the default 2097152 is 2 MiB.
	private final int LOG_FILE_SIZE;
	// Number of rotating files per EC, passed to FileHandler.
	private final int LOG_FILE_COUNT;
	private final Level LOG_LEVEL;

	// When false, both logConfiguration overloads do nothing.
	protected final boolean LOG_ACTIVITY_CONFIGURATIONS;

	/**
	 * logger configurations
	 */
	private final Map<Logger, Integer> usedLoggers;
	private final Formatter logFormatter;

	// child configuration manager of this service, used for the local configurations and variable replacement
	private final ConfigurationManager confMgr;

	/**
	 * the commonly available part of the configuration for activities
	 */
	private final Configuration activityConfigurations;

	/**
	 * holds test configuration parts for activity configurations
	 */
	private final Configuration testConfigurations;

	/**
	 * holds the overriding attribute configurations for all activities
	 */
	private final Configuration activityOverrides;

	/**
	 * holds the test overriding attribute configurations for all activities
	 */
	private final Configuration activityTestOverrides;

	// run-time configuration data

	/**
	 * the GlobalProvider to get activity-specific configurations from
	 */
	private GlobalConfiguration gcProvider;

	/**
	 * configuration for global usage that is public
	 */
	private final de.bellero.adept2.model.common.Configuration globalDirConfiguration;

	/**
	 * the termination notifications of all shared executable component classes
	 */
	private final Map<Class<? extends ExecutableComponent>, Pair<Method, Object[]>> terminationNotifications;

	/**
	 * is used to cache all shared class loaders.
	 */
	private final Map<Pair<ActivityName, Boolean>, ClassLoader> activitySharedCl;

	/**
	 * is used to cache all shared class loaders for executable components
	 */
	private final Map<Pair<String, Boolean>, ClassLoader> execCompSharedCl;

	/**
	 * is used to cache all shared class loaders for implementation classes
	 */
	private final Map<Pair<String, Boolean>, ClassLoader> implClassSharedCl;

	/**
	 * shares the configured packages and classes accessing native libraries
	 */
	private final NatLibSharingLoader sharingLibraryLoader;

	/**
	 * stores all created class loaders for specific classes. The map is synchronized,
	 * but keys are weakly referenced so that loader might become garbage collected.
	 */
	private final Map<ClassLoader, ?> specificCl;

	/**
	 * array with all additionally shared packages, if any
	 */
	private final String[] addSharedPackages;

	/**
	 * array with the class names of all additionally forbidden classes
	 */
	private final String[] addForbiddenClasses;

	/**
	 * array with the class names of all additionally shared classes
	 */
	private final String[] addSharedClasses;

	/**
	 * is used to share some parts of the platform.
	 */
	private final ClassLoader sharedLoader;

	/**
	 * all class paths from the java main
	 */
	private final Set<String> jvmCp;

	/**
	 * all class paths from the system class loader
	 */
	private final Set<String> systemClCp;

	/**
	 * all class paths from the class loader of this class and its parents
	 */
	private final Set<String> parentClCp;

	/**
	 * all class paths from the lib/shared dir
	 */
	private final Set<String> sharedCp;

	/**
	 * true iff the open classloader is to be used.
	 */
	private final boolean openCl;

	/**
	 * logs the configuration at level FINE if enabled
	 * 
	 * @param prefix is the name of the configuration to be logged
	 * @param configuration is the configuration (can be empty)
	 */
	protected void logConfiguration(String prefix, Configuration configuration) {
		if (LOG_ACTIVITY_CONFIGURATIONS) {
			StringBuilder log = new StringBuilder("Configuration ");
			log.append(prefix);
			log.append(":\n");
			log.append(ConfigurationTools.getConfigurationDump(configuration));
			logger.fine(log.toString());
		}
	}

	/**
	 * logs the configuration at level FINE if enabled
	 * 
	 * @param prefix is the name of the configuration to be logged
	 * @param configuration is the configuration (can be empty)
	 */
	protected void logConfiguration(String prefix, de.bellero.adept2.model.common.Configuration configuration) {
		if (LOG_ACTIVITY_CONFIGURATIONS) {
			StringBuilder log = new StringBuilder("Configuration ");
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

	// Adds the part of baseConf below confPrfx as a new top layer. An empty subset adds nothing
	// but is still logged.
	private void addConfiguration(Configuration baseConf, String confPrfx, String confName, MergingConfiguration targetConf, ExecutionFactory factory) {
		Configuration configuration = BelleRoExpressionEngine.setExpressionEngine(baseConf.subset(confPrfx));
		if (!configuration.isEmpty()) {
			de.bellero.adept2.model.common.Configuration entityConfiguration = factory.createConfigurationWrapper(configuration, confName);
			targetConf.addFirst(entityConfiguration);
		}
		logConfiguration(confName, configuration);
	}

	/**
	 * Constructs a RuntimeRegistry-service.
	 * 
	 * @param confMgr configuration manager that is used by this component
	 * @param configuration configuration of the service
	 * @param registry reference so that necessary registries can be used
	 * @throws AbortServiceException if base class configuration failed
	 */
	public RuntimeRegistry(ConfigurationManager confMgr, Configuration configuration, Registry registry) throws AbortServiceException {
		super(configuration, registry, new String[0], new String[] { "GlobalProvider" }, RuntimeRegistry.class);

		Pair<String, String> namePair = registry.getNames(registry.getInstanceName());
		this.confMgr = confMgr.createChild(namePair.getSecond(), namePair.getFirst());

		// Must be set before the logConfiguration calls below, which depend on it.
		LOG_ACTIVITY_CONFIGURATIONS = configuration.getBoolean(CONF_LOG_ACTIVITY_CONFIGURATIONS);

		// read the overriding activity configuration(s)

		activityConfigurations = this.confMgr.getConfiguration(LOCAL_ACTIVITY_CONFIGURATION, LOCAL_ACTIVITY_CONFIGURATION);
		logConfiguration(LOCAL_ACTIVITY_CONFIGURATION, activityConfigurations);
		testConfigurations = this.confMgr.getConfiguration(LOCAL_ACTIVITY_TEST_CONFIGURATION, LOCAL_ACTIVITY_TEST_CONFIGURATION);
		logConfiguration(LOCAL_ACTIVITY_TEST_CONFIGURATION, testConfigurations);
		activityOverrides = this.confMgr.getConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE, LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE);
		logConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE, activityOverrides);
		activityTestOverrides = this.confMgr.getConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE, LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE);
		logConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE, activityTestOverrides);

		// Build global configuration.
		Map<String, String> globDirMap = new HashMap<>(3);

		// load lib directory
		String libDirName = configuration.getString(CONF_LIB_DIRECTORY);
		// LibDir keeps the configured name. LIB_DIRECTORY is the resolved directory used for EC
		// lib dirs and the "shared" subdirectory.
		LIB_DIRECTORY = FileTools.getDir(libDirName, false);
		globDirMap.put("LibDir", libDirName);

		// load data directory
		globDirMap.put("DataDir", configuration.getString(CONF_DATA_DIRECTORY));

		// load log directory
		String logDirName = configuration.getString(CONF_LOG_DIRECTORY);
		LOG_DIRECTORY = logDirName;
		globDirMap.put("LogDir", logDirName);

		LOG_FILE_SIZE = configuration.getInt(CONF_LOG_FILE_SIZE);
		LOG_FILE_COUNT = configuration.getInt(CONF_LOG_FILE_COUNT);
		// Level.parse also accepts a numeric level. A name outside the allowed list throws
		// IllegalArgumentException and aborts construction.
		LOG_LEVEL = Level.parse(configuration.getString(CONF_LOG_LEVEL));
		usedLoggers = new HashMap<>();

		// CSV only when the key is present and true; anything else gives plain text.
		if (configuration.containsKey(CONF_LOG_CSV) && configuration.getBoolean(CONF_LOG_CSV)) {
			logFormatter = new CSVFormatter();
		} else {
			logFormatter = new SimpleFormatter();
		}

		// finally configuration for all activities, including global directories
		CommonModelFactory factory = registry.getModelFactory("ProcessModelFactory", CommonModelFactory.class);
		// LibDir, DataDir and LogDir become the lowest layer of every merged activity
		// configuration.
		this.globalDirConfiguration = factory.createConfiguration(globDirMap, globDirMap.keySet());

		activitySharedCl = new HashMap<>();
		execCompSharedCl = new HashMap<>();
		implClassSharedCl = new HashMap<>();
		// Weak keys let unused non-shared loaders be collected. The values are always null; the
		// map only remembers live loaders so they can be closed at shutdown.
		specificCl = Collections.synchronizedMap(new WeakHashMap<>());

		final String[] sharedNatPackages = configuration.getStringArray(CONF_SHARED_NAT_PACKAGES);
		final String[] sharedNatClasses = configuration.getStringArray(CONF_SHARED_NAT_CLASSES);
		sharingLibraryLoader = DoPrivileged.getNatLibSharingLoader(sharedNatPackages, sharedNatClasses);

		addSharedPackages = configuration.getStringArray(CONF_SHARED_PACKAGES);
		addForbiddenClasses = configuration.getStringArray(CONF_FORBIDDEN_CLASSES);
		addSharedClasses = configuration.getStringArray(CONF_SHARED_CLASSES);
		openCl = configuration.getBoolean(CONF_OPEN_CLASSSLOADER);

		URL[] cpUrl;
		String cp = System.getProperty("java.class.path");
		if (cp != null) {
			String[] cps = cp.split(File.pathSeparator);
			cpUrl = FileTools.pathPropertyToURLs(Arrays.asList(cps), logger);
			jvmCp = toStringSet(cpUrl);
		} else {
			jvmCp = Collections.emptySet();
		}

		// Since Java 9 the system class loader is not a URLClassLoader, so this set is then empty.
		ClassLoader current = ClassLoader.getSystemClassLoader();
		if (current != null && current instanceof java.net.URLClassLoader) {
			systemClCp = toStringSet(((java.net.URLClassLoader) current).getURLs());
		} else {
			systemClCp = Collections.emptySet();
		}

		// Collects the URLs of every URLClassLoader from this class's loader up the parent chain,
		// until the parent is null.
		current = DoPrivileged.getClassLoader(getClass());
		parentClCp = new HashSet<>();
		while (current != null) {
			if (current instanceof java.net.URLClassLoader) {
				parentClCp.addAll(toStringSet(((java.net.URLClassLoader) current).getURLs()));
			}
			current = current.getParent();
		}

		// The "shared" subdirectory forms the loader for SHARE_RUNTIME_MANAGER and the parent of
		// open component loaders. Its URLs are kept so they can be dropped from component class
		// paths.
		cpUrl = FileTools.getAllEntriesForClassPath(new File(LIB_DIRECTORY, "shared").toPath(), logger);
		sharedCp = toStringSet(cpUrl);
		sharedLoader = DoPrivileged.getOwnResFirstClassLoader(cpUrl, getClass(), "sharing");

		// Synchronized because shared components register during concurrent loads.
		terminationNotifications = Collections.synchronizedMap(new HashMap<>());

		// ---------------------------------------------------------------------------------------------------------
		// now the stuff that usually would be in the start()-method

		Configuration testEnvConf = BelleRoExpressionEngine.setExpressionEngine(configuration.subset(TEST_ENVIRONMENT_PREFIX));
		// Each TestEnv read is wrapped, so a wrongly typed value aborts construction with a
		// ConfigurationException naming the attribute.
		try {
			testImplementationClass = testEnvConf.getString(ACTIVITY_ATTRIBUTE_IMPLEMENTATION_CLASS);
		} catch (ConversionException ce) {
			String msg = "Could not parse the value for the implementation class of the test activity. Please verify the type (String).";
			throw new ConfigurationException(msg, ce);
		}
		try {
			List<String> classPath = ConfigurationTools.getList(testEnvConf, ACTIVITY_ATTRIBUTE_CLASSPATH);
			StringTools.splitClasspath(classPath);
			// Every entity type gets an immutable empty list, so a lookup by type never gives
			// null. Only ATD carries the configured class path.
			testClassPath = new HashMap<>(3);
			for (ActivityConstants.ActivityModelEntityType type : ActivityConstants.ActivityModelEntityType.values()) {
				List<String> emptyList = Collections.emptyList();
				testClassPath.put(type, emptyList);
			}
			testClassPath.put(ActivityConstants.ActivityModelEntityType.ATD, classPath);
		} catch (ConversionException ce) {
			String msg = "Could not parse the value for the class path of the test activity. Please verify the type (List<String>).";
			throw new ConfigurationException(msg, ce);
		}
		try {
			// Must be the exact, case-sensitive name of a ClassLoaderUsage constant.
			classLoaderUsage = ClassLoaderUsage.valueOf(testEnvConf.getString(ACTIVITY_ATTRIBUTE_CLASS_LOADER_USAGE));
		} catch (ConversionException ce) {
			String msg = "Could not parse the value for the classloader usage of the test activity. Please verify the type (ClassLoaderUsage).";
			throw new ConfigurationException(msg, ce);
		}
		try {
			// Each entry must parse as a byte from -128 to 127. An empty list gives an empty
			// array.
			List<String> ovSystemComponent = ConfigurationTools.getList(testEnvConf, ACTIVITY_ATTRIBUTE_SYSTEM_COMPONENT);
			testSystemComponent = new byte[ovSystemComponent.size()];
			for (int i = 0; i < testSystemComponent.length; i++) {
				testSystemComponent[i] = Byte.parseByte(ovSystemComponent.get(i));
			}
		} catch (ConversionException ce) {
			String msg = "Could not parse the (list) value for the system component attribute of the test activity. Please verify the type (List<Byte>).";
			throw new ConfigurationException(msg, ce);
		}
		try {
			testGuiContextID = testEnvConf.getString(ACTIVITY_ATTRIBUTE_GUI_CONTEXT_ID);
		} catch (ConversionException ce) {
			String msg = "Could not parse the value for the GUI context ID of the test activity. Please verify the type (String).";
			throw new ConfigurationException(msg, ce);
		}
		try {
			List<String> ovECP = ConfigurationTools.getList(testEnvConf, ACTIVITY_ATTRIBUTE_EXECUTION_CONTROL_PROPERTIES);
			// Only the first three entries are read: suspensible, resettable, closable.
			// Boolean.parseBoolean gives false for anything but "true" in any case.
			testEcp = new ExecutionControlProperties(Boolean.parseBoolean(ovECP.get(0)), Boolean.parseBoolean(ovECP.get(1)), Boolean.parseBoolean(ovECP.get(2)));
		} catch (ConversionException ce) {
			String msg = "Could not parse the value for the execution control properties of the test activity. Please verify the type (List<Boolean>), size 3.";
			throw new ConfigurationException(msg, ce);
		}
		try {
			testSupportsViewOnly = testEnvConf.getBoolean(ACTIVITY_ATTRIBUTE_SUPPORTS_VIEW_ONLY);
		} catch (ConversionException ce) {
			String msg = "Could not parse the value for the supports view only flag of the test activity. Please verify the type (boolean).";
			throw new ConfigurationException(msg, ce);
		}
		try {
			String iconID = testEnvConf.getString(ACTIVITY_ATTRIBUTE_ICON_ID);
			// An absent or empty icon ID means no icon instead of a parse error.
			if (iconID != null && iconID.length() > 0) {
				testIconID = UUID.fromString(iconID);
			} else {
				testIconID = null;
			}
		} catch (ConversionException ce) {
			String msg = "Could not parse the value for the icon ID of the test activity. Please verify the type (UUID as String).";
			throw new ConfigurationException(msg, ce);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not parse the (UUID) value for the icon ID of the test activity. Please verify that the string is a valid UUID.";
			throw new ConfigurationException(msg, iae);
		}

		// The part below TestEnv.Configuration. It becomes the test activity configuration in
		// start(), once the ExecutionFactory can be used.
		testEnvCommonsConfiguration = BelleRoExpressionEngine.setExpressionEngine(testEnvConf.subset(TEST_ENVIRONMENT_CONFIGURATION));
	}

	/** {@inheritDoc} */
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);
	}

	/** {@inheritDoc} */
	@Override
	public void start() throws AbortServiceException {

		// get a reference to GlobalProvider and the configuration provided by it
		gcProvider = registry.getServiceOfType(createSession(), "GlobalProvider", GlobalProvider.class).getGlobalConfiguration();

		// Build test configuration.
		ExecutionFactory factory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);

		// Until this line has run, testEnvConfiguration is null.
		de.bellero.adept2.model.common.Configuration configuration = factory.createConfigurationWrapper(testEnvCommonsConfiguration, "Local Configuration for TEST-Environment");
		testEnvConfiguration = factory.createActivityConfiguration(configuration);

		// notification finally that services can be used
		super.start();
	}

	/** {@inheritDoc} */
	@Override
	public void shutdown(boolean emergency) {
		try {
			// Shared components get their unloadingClass callback before the base service shuts
			// down. The finally block still closes the loaders if either step throws.
			notifyTermination();
			super.shutdown(emergency);
		} finally {
			// On an emergency shutdown the class loaders are left open.
			if (!emergency) {
				// An identity set, so a loader cached under several keys, or one equal to
				// sharingLibraryLoader or sharedLoader, is closed only once. The "+ 2" leaves room
				// for those two.
				Collection<ClassLoader> closeables = CollectionTools.identitySet(activitySharedCl.size() + execCompSharedCl.size() + implClassSharedCl.size() + specificCl.size() + 2);
				closeables.addAll(activitySharedCl.values());
				closeables.addAll(execCompSharedCl.values());
				closeables.addAll(implClassSharedCl.values());
				// Only non-shared loaders that have not been garbage collected are still keys
				// here.
				closeables.addAll(specificCl.keySet());
				closeables.add(sharingLibraryLoader);
				closeables.add(sharedLoader);
				IoTools.closeLogged(logger, closeables);
			}
		}
	}

	/******************************************************************************************************************************************************************
	 * Application interface methods
	 ******************************************************************************************************************************************************************/

	/**
	 * Returns a new (immutable) instance of the activity instance that correctly reflects the actual configuration of the activity. This configuration is created from
	 * all corresponding configuration information available to the runtime manager and immutable after creation of the instance.
	 * 
	 * @param session token of the acting participant (might be an controlling service)
	 * @param activity that should be wrapped by an activity instance that provides an actual valid configuration
	 * @param test indicates if additionally the test configuration has to be merged into the created instance
	 * @return an (immutable) instance of the activity instance based on the passed one that provides a correctly reflects all configuration. NULL if an error occurred
	 */
	public ActivityInstance getOverridenActivityInstance(SessionToken session, ActivityInstance activity, boolean test) {
		// sessionFinished is in finally, so a failure never leaves the session marked active.
		super.sessionActive(session);
		try {
			return getConfiguredActivityInstance(session, activity, test);
		} finally {
			super.sessionFinished(session);
		}
	}

	// Returns a wrapper around the logger shared by all activities of the activity's EC. The first
	// caller for an EC installs the handler. Every call increments a use count that
	// unregisterLogger decrements, so each call needs a matching unregisterLogger. A failure to
	// create the file handler is reported as a ConfigurationException.
	public Logger getLogger(SessionToken session, final ActivityInstance activity, final EBPInstanceReference ebpIR) throws ConfigurationException {
		super.sessionActive(session);
		ExecCompLogger logger;
		try {
			File logDir = FileTools.getDir(LOG_DIRECTORY, true);
			try {
				// A missing or unwritable log directory, or a SecurityException while checking it,
				// falls back to console logging with the warning below.
				if (logDir == null || !logDir.canWrite()) {
					logDir = null;
				} else {
					// The leading separator in the child still resolves under logDir. Example:
					// logs/execComp and EC my.EC give logs/execComp/my.EC.
					logDir = new File(logDir, String.format("%s%s", File.separator, activity.getExecutableComponentName()));
				}
			} catch (SecurityException e) {
				logDir = null;
			}

			try {
				String loggerName = String.format("ExecutableComponent::%s", activity.getExecutableComponentName());
				// Logger.getLogger returns the same instance for the same name, so all activities
				// of one EC share this logger and its single handler.
				Logger ret = Logger.getLogger(loggerName);

				// Checking for handlers, adding one and counting must happen as one step.
				// Otherwise two concurrent first calls for one EC could each add a handler.
				synchronized (usedLoggers) {
					if (ret.getHandlers().length <= 0) {
						Handler handler;
						if (logDir == null) {
							handler = new ConsoleHandler();
						} else {
							// The path is a FileHandler pattern, not a directory. With a count
							// above 1 and no "%g" in the pattern, the generation number is
							// appended after a dot. Example: logs/execComp/my.EC.0 and
							// logs/execComp/my.EC.1, each up to LOG_FILE_SIZE bytes. Append mode
							// keeps earlier content.
							handler = new FileHandler(logDir.getPath(), LOG_FILE_SIZE, LOG_FILE_COUNT, true);
						}
						handler.setFormatter(logFormatter);
						handler.setLevel(LOG_LEVEL);
						// Adjusts the logger's own level as well, not only the handler's.
						LoggerManager.adjustLogLevel(LOG_LEVEL, ret);

						ret.addHandler(handler);
					}
					int amount;
					if (usedLoggers.containsKey(ret)) {
						amount = usedLoggers.get(ret).intValue();
						amount++;
					} else {
						amount = 1;
					}
					usedLoggers.put(ret, amount);
				}

				// Reported both to the EC logger and to this service's logger.
				if (logDir == null) {
					String msg = "Could not create log directory '%s' for activity '%s'. Using console handler instead! Please check access rights.";
					msg = String.format(msg, LOG_DIRECTORY, activity.getActivityName());
					ret.warning(msg);
					this.logger.warning(msg);
				}
				// CSV mode follows the shared formatter.
				logger = new ExecCompLogger(ret, ebpIR, logFormatter instanceof CSVFormatter);
			} catch (IOException ioe) {
				throw new ConfigurationException(ioe);
			}
		} finally {
			super.sessionFinished(session);
		}
		return logger;
	}

	/**
	 * Unregisters the logger
	 * 
	 * @param session token of the participant that is informed about a component loading
	 * @param activityLogger that should be unregistered
	 */
	public void unregisterLogger(SessionToken session, Logger activityLogger) {
		synchronized (usedLoggers) {
			int amount = 0;

			// A logger that is not counted is treated as count 0, so its handlers are closed at
			// once.
			if (usedLoggers.containsKey(activityLogger)) {
				amount = usedLoggers.get(activityLogger).intValue();
				amount--;
			}
			// At count 0 all handlers are removed and closed. The next getLogger for that EC then
			// finds no handler and installs a fresh one.
			if (amount <= 0) {
				usedLoggers.remove(activityLogger);
				for (Handler handler : activityLogger.getHandlers()) {
					activityLogger.removeHandler(handler);
					handler.close();
				}
			} else {
				usedLoggers.put(activityLogger, amount);
			}
		}
	}

	/**
	 * Performs all steps needed for loading the component for the passed activity.
	 * 
	 * @param session token of the participant that is informed about a component loading
	 * @param activity is the one you need the component for.
	 * @param creator gets its component
	 * @return the created component
	 * @throws ConfigurationException if the creation of a component failed due to configuration problems
	 * @throws InterruptedException if the creation process was interrupted
	 */
	public ExecutableComponent getComponent(SessionToken session, ActivityInstance activity, ComponentCreator creator) throws ConfigurationException, InterruptedException {
		super.sessionActive(session);
		try {
			return loadComponent(activity, creator);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Loads an executable component for test purposes
	 * 
	 * @param session token of the participant that is informed about a component loading
	 * @param activity for which a test executable component is to be loaded
	 * @param replace indicating if the original component shall be replaced with the test component
	 * @param creator gets its test component
	 * @return the created component
	 * @throws ConfigurationException if the creation of a component failed due to configuration problems
	 * @throws InterruptedException if the creation process was interrupted
	 */
	public ExecutableComponent getTestComponent(SessionToken session, ActivityInstance activity, boolean replace, ComponentCreator creator) throws ConfigurationException,
			InterruptedException {
		super.sessionActive(session);
		try {
			ExecutableComponent ret;
			// With replace the test component runs alone. Otherwise the real activity comes first
			// and the test one wraps it.
			if (replace) {
				ret = loadComponent(getTestActivityInstance(activity), creator);
			} else {
				// Render wrapped layer.
				ActivityInstance[] activities = new ActivityInstance[2];
				activities[0] = activity;
				activities[1] = getTestActivityInstance(activity);
				ret = loadWrappingComponent(activities, creator);
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * checks, if an executable component is already registered return it. If not, a new notification is created and returned
	 * 
	 * @param name of the activity for the notification
	 * @param implClass of the executable component
	 * @param isShared indicating if the notification shall be associated with this class or only stored with it.
	 * @return a created notification
	 */
	public Triple<String, Method, Object[]> getOrRegisterTerminationNotification(ActivityName name, Class<? extends ExecutableComponent> implClass, boolean isShared) {
		Triple<String, Method, Object[]> ret = null;

		final Method termNot = getTerminationNotification(implClass);
		// Classes without a public unloadingClass(UnloadingClassEvent) get no notification at all.
		if (termNot != null) {
			// unloadingClass needs exactly one object to be handed over + the signature was checked above
			final Object[] termNotValues = new Object[1];
			termNotValues[0] = new UnloadingClassEvent(isShared);
			// For shared classes the first registration per class wins, and it is called once at
			// shutdown. The null return keeps the caller from adding a per-instance notifier.
			// Non-shared components get the triple for their own instance.
			if (isShared) {
				// have a notification: either use an existing one or register a new one
				if (!terminationNotifications.containsKey(implClass)) {
					Pair<Method, Object[]> termNotPair = new Pair<>(termNot, termNotValues);
					terminationNotifications.put(implClass, termNotPair);
				}
			} else {
				// create notification tuple
				ret = new Triple<>(name.toString(), termNot, termNotValues);
			}
		}
		return ret;
	}

	/******************************************************************************************************************************************************************
	 * Helper methods
	 ******************************************************************************************************************************************************************/

	/**
	 * provides the configured activity instance that is modified by global and local configurations
	 * 
	 * @param session token of the participant that is to be informed of an activity instance configuration
	 * @param activity is the one that should be configured
	 * @param test indicates if additionally the test configuration has to be merged into the created instance
	 * @return the configured activity instance
	 */
	private ActivityInstance getConfiguredActivityInstance(SessionToken session, ActivityInstance activity, boolean test) {

		// Build layered configuration.
		ExecutionFactory factory;
		try {
			factory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		} catch (ServiceNotKnownException snke) {
			logger.log(Level.SEVERE, "Could not retrieve the execution factory. This is a severe problem since it could be retrieved before.", snke);
			return null;
		}

		// check for and replace overriding local attributes
		ActivityInstance ovActivity = overrideActivityInstanceAttributes(activity, test);

		// get the actual names for the activity
		ActivityName names = new ActivityName(ovActivity);

		// ---- get the configuration wrappers from all levels, which duplicates entries but that's ok
		// first create the merging configuration to be used

		MergingConfiguration mergingConfiguration = factory.createMergingConfiguration(ovActivity.getConfiguration());

		// add provided GLOBAL directories at lowest prio
		mergingConfiguration.addFirst(globalDirConfiguration);
		// Each addFirst puts a layer in front of the earlier ones. Going by the "lowest prio"
		// note, later layers take precedence. The order therefore runs from the global directories
		// through namespace, EC, operation and activity. At each level global comes before local,
		// and each test layer follows right after its normal counterpart.
		if (names.confName != null) { // namespace-related global configuration
			// add NS global configuration
			de.bellero.adept2.model.common.Configuration entityConfiguration = gcProvider.getConfiguration(session, names.confName);
			// Null means the GlobalProvider has nothing at this level, and the layer is skipped.
			if (entityConfiguration != null) {
				mergingConfiguration.addFirst(entityConfiguration);
				logConfiguration("namespace global", entityConfiguration);
			}
			if (test) {
				// add NS test global configuration
				entityConfiguration = gcProvider.getTestConfiguration(session, names.confName);
				if (entityConfiguration != null) {
					mergingConfiguration.addFirst(entityConfiguration);
				}
			}

			// for namespace-build-time configuration
			addConfiguration(activityConfigurations, names.confNamePrfx, "Namespace of LocalConfiguration", mergingConfiguration, factory);
			if (test) {
				addConfiguration(testConfigurations, names.confNamePrfx, "Test of Namespace of LocalConfiguration", mergingConfiguration, factory);
			}
		}

		// Global layers need a configuration name. The local EC, operation and activity layers
		// below are added regardless, matching the documented key patterns without ConfName.
		if (names.confName != null) { // EC-related global configuration
			// add EC global configuration
			de.bellero.adept2.model.common.Configuration entityConfiguration = gcProvider.getConfiguration(session, names.confName, names.ecName);
			if (entityConfiguration != null) {
				mergingConfiguration.addFirst(entityConfiguration);
				logConfiguration("ecd global", entityConfiguration);
			}
			if (test) {
				// add EC test global configuration
				entityConfiguration = gcProvider.getTestConfiguration(session, names.confName, names.ecName);
				if (entityConfiguration != null) {
					mergingConfiguration.addFirst(entityConfiguration);
				}
			}
		}

		// for EC-build-time referenced configuration
		addConfiguration(activityConfigurations, names.confECPrfx, "ExecutableComponentDescription of Namespace of LocalConfiguration", mergingConfiguration, factory);
		if (test) {
			addConfiguration(testConfigurations, names.confECPrfx, "Test of ExecutableComponentDescription of Namespace of LocalConfiguration", mergingConfiguration, factory);
		}

		if (names.confName != null) { // operation-related global configuration
			// add operation global configuration
			de.bellero.adept2.model.common.Configuration entityConfiguration = gcProvider.getConfiguration(session, names.confName, names.ecName, names.operationName);
			if (entityConfiguration != null) {
				mergingConfiguration.addFirst(entityConfiguration);
				logConfiguration("operation global", entityConfiguration);
			}
			if (test) {
				// add operation test global configuration
				entityConfiguration = gcProvider.getTestConfiguration(session, names.confName, names.ecName, names.operationName);
				if (entityConfiguration != null) {
					mergingConfiguration.addFirst(entityConfiguration);
				}
			}
		}

		// for operation-build-time referenced configuration
		addConfiguration(activityConfigurations, names.confOpPrfx, "Operation of Namespace of LocalConfiguration", mergingConfiguration, factory);
		if (test) {
			addConfiguration(testConfigurations, names.confOpPrfx, "Test of Operation of Namespace of LocalConfiguration", mergingConfiguration, factory);
		}

		if (names.confName != null) { // activity-related global configuration
			// add activity global configuration
			de.bellero.adept2.model.common.Configuration entityConfiguration = gcProvider.getConfiguration(session, names.confName, names.ecName, names.operationName,
					names.activityName);
			if (entityConfiguration != null) {
				mergingConfiguration.addFirst(entityConfiguration);
				logConfiguration("activity global", entityConfiguration);
			}

			if (test) {
				// add activity test global configuration
				entityConfiguration = gcProvider.getTestConfiguration(session, names.confName, names.ecName, names.operationName, names.activityName);
				if (entityConfiguration != null) {
					mergingConfiguration.addFirst(entityConfiguration);
				}
			}
		}

		// for activity-build-time referenced configuration
		addConfiguration(activityConfigurations, names.confActPrfx, "Activity of Namespace of LocalConfiguration", mergingConfiguration, factory);

		if (test) {
			addConfiguration(testConfigurations, names.confActPrfx, "Test of Activity of Namespace of LocalConfiguration", mergingConfiguration, factory);
		}

		// log merged configuration if required
		logConfiguration("MergedConfiguration", mergingConfiguration.getMergedConfiguration());

		// ---- create the new activity instance
		ActivityInstance ret = factory.createActivityInstance(//
				ovActivity.getID(),
				ovActivity.getProcessType(),
				ovActivity.getProcessTemplateVersion(),
				ovActivity.getProcessTemplateName(),
				ovActivity.getProcessInstanceName(),

				// new EC and op name, conf names, act names
				names.ecName, names.operationName, names.confName, names.activityName,

				ovActivity.getName(),
				ovActivity.getDescription(),

				ovActivity.getImplementationClass(),
				ovActivity.getSeparatedClassPaths(),
				ovActivity.getClassLoaderUsage(),
				ovActivity.getSystemComponent(),
				ovActivity.getGUIContextID(),
				ovActivity.getExecutionControlProperties(),
				ovActivity.supportsViewOnly(),
				ovActivity.getIconID(),
				ovActivity.getAttributeOrigins(),

				// configuration is the merged one
				factory.createActivityConfiguration(mergingConfiguration.getMergedConfiguration()),
				ovActivity.getParameters(ActivityConstants.AccessType.READ),
				ovActivity.getParameters(ActivityConstants.AccessType.WRITE),
				ovActivity.getAttachedDataContext(),
				ovActivity.getGroupName(),
				ovActivity.getGroupExecutionContext(),
				ovActivity,
				ovActivity.getUserAttributes());

		// Checked on the original instance. Rewrapping carries the decision parameter and
		// statements over to the freshly built instance, which is otherwise a plain activity
		// instance.
		if (activity instanceof DecisionActivityInstance) {
			DecisionActivityInstance dai = (DecisionActivityInstance) activity;
			ret = factory.createDecisionActivityInstance(ret, dai.getDecisionParameter(), dai.getDecisionStatements().values());
		}

		return ret;
	}

	/**
	 * returns a new activity instance that is created from the original one by overriding of some of its attributes
	 * 
	 * @param activity is the original instance for which overriding attributes are searched for
	 * @param test indicates if additionally the test overriding attributes are to be read from the configuration
	 * @return a new (overridden) activity instance or null in case of an error
	 */
	private ActivityInstance overrideActivityInstanceAttributes(ActivityInstance activity, boolean test) {
		// Build layered configuration.
		ExecutionFactory factory;
		try {
			factory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		} catch (ServiceNotKnownException snke) {
			logger.log(Level.SEVERE, "Could not retrieve the execution factory. This is a severe problem since it could be retrieved before.", snke);
			return null;
		}
		// get the actual names for the activity
		ActivityName names = new ActivityName(activity);

		// A copy, since origins are updated below as overrides apply.
		Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> attributeOrigins = new HashMap<>(activity.getAttributeOrigins());

		String implementationClass = activity.getImplementationClass();
		Map<ActivityConstants.ActivityModelEntityType, List<String>> classPath = activity.getSeparatedClassPaths();
		ClassLoaderUsage classLoaderUsage = activity.getClassLoaderUsage();
		byte[] systemComponent = activity.getSystemComponent();
		String guiContextID = activity.getGUIContextID();
		ExecutionControlProperties ecp = activity.getExecutionControlProperties();
		boolean supportsViewOnly = activity.supportsViewOnly();
		UUID iconID = activity.getIconID();

		// overriding starting from the highest possible level to the lowest (determined by attributeOrigins)
		// first implementation class: ECD, operation, activity

		String key = ACTIVITY_ATTRIBUTE_IMPLEMENTATION_CLASS;
		String[] overridePrefixes;
		// The prefixes tried depend on the level the attribute currently comes from. Any origin
		// other than ECD, OPERATION or ATD gets no prefixes, so the attribute keeps its value.
		// Every attribute needs an origin in the map, since switching on a null enum throws
		// NullPointerException.
		switch (attributeOrigins.get(ActivityConstants.LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS)) {
			case ECD:
				overridePrefixes = names.ovrdECPrfxs;
				break;
			case OPERATION:
				overridePrefixes = names.ovrdOpPrfxs;
				break;
			case ATD:
				overridePrefixes = names.ovrdActPrfxs;
				break;
			default:
				overridePrefixes = new String[0];
				break;
		}
		// Within one prefix the test override is tried before the normal one. The first prefix
		// that yields a parsable value wins and ends the loop. If a test key exists but cannot be
		// parsed, the normal key of the same prefix is not tried and the search goes on with the
		// next prefix.
		for (String prefix : overridePrefixes) {
			String prefixedKey = String.format("%1$s.%2$s", prefix, key);
			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					implementationClass = activityTestOverrides.getString(prefixedKey);
					// Records the level of the winning prefix as the attribute's new origin.
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for test overriding the implementation class of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (String). "
							+ "Overriding does not apply on this level, that is either a higher level entity (possibly non-test) " + "override or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, implementationClass), ce);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					implementationClass = activityOverrides.getString(prefixedKey);
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for overriding the implementation class of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (String). "
							+ "Overriding does not apply on this level, that is either a higher level entity override or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, implementationClass), ce);
				}
			}
		}

		// classpath: search classpath for ECD, append or push to front to make it "overriding"
		key = ACTIVITY_ATTRIBUTE_CLASSPATH;
		// Class paths are not chosen by attribute origin. Each of ECD, OPERATION and ATD can be
		// extended, each only through its single ovrd*Prfx key. Overrides add to the existing
		// entries instead of replacing them.
		ActivityConstants.ActivityModelEntityType currentType = ActivityConstants.ActivityModelEntityType.ECD;
		List<String> oldClassPath = classPath.get(currentType);
		// Resolves variables in the existing entries of this level in place, before any override
		// entries are put in front of them.
		confMgr.replaceVariables(oldClassPath);
		String cpPrefixedKey = String.format("%1$s.%2$s", names.ovrdECPrfx, key);
		if (activityOverrides.containsKey(cpPrefixedKey)) {
			try {
				// get the local CP (as list value)
				List<String> newClassPath = ConfigurationTools.getList(activityOverrides, cpPrefixedKey);
				StringTools.splitClasspath(newClassPath);

				// our list is empty, i.e., use new one as our base
				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {
					oldClassPath = new ArrayList<>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}

				// shift entries to the top so that they will overwrite former entries at a lower levels
				for (int i = newClassPath.size(); i > 0;) { // add back to front!! (due to shifting)
					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				String msg = "Could not parse the (list) value for overriding the class path of activity '%s' (%s-level) "
						+ "although the corresponding key '%s'" + "exists in the configuration. Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is either the test override will apply yet or the normal value '%s' will be used for this level.";
				logger.log(Level.WARNING, String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}
		// This runs after the normal override of the same level, so test entries end up ahead of
		// both. Example: with test override [t], the ECD list above becomes [t, x, y, a, b].
		if (test && activityTestOverrides.containsKey(cpPrefixedKey)) {
			try {
				// get the local CP (as list value)
				List<String> newClassPath = ConfigurationTools.getList(activityTestOverrides, cpPrefixedKey);
				StringTools.splitClasspath(newClassPath);

				// our list is empty, i.e., use new one as our base
				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {
					oldClassPath = new ArrayList<>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}

				// shift entries to the top so that they will overwrite former entries at a lower levels
				for (int i = newClassPath.size(); i > 0;) { // add back to front!! (due to shifting)
					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				String msg = "Could not parse the (list) value for test overriding the class path of activity '%s' (%s-level) "
						+ "although the corresponding key '%s' exists in the configuration. Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is the normal value '%s' will be used.";
				logger.log(Level.WARNING, String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}

		// classpath: search classpath for OPERATION, append or push to front to make it "overriding"
		currentType = ActivityConstants.ActivityModelEntityType.OPERATION;
		// Same steps as for ECD, now at operation level. A rejected value on one level leaves the
		// other levels unaffected.
		oldClassPath = classPath.get(currentType);
		confMgr.replaceVariables(oldClassPath);
		cpPrefixedKey = String.format("%1$s.%2$s", names.ovrdOpPrfx, key);
		if (activityOverrides.containsKey(cpPrefixedKey)) {
			try {
				// get the local CP (as list value)
				List<String> newClassPath = ConfigurationTools.getList(activityOverrides, cpPrefixedKey);
				StringTools.splitClasspath(newClassPath);

				// our list is empty, i.e., use new one as our base
				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {
					oldClassPath = new ArrayList<>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}

				// shift entries to the top so that they will overwrite former entries at a lower levels
				for (int i = newClassPath.size(); i > 0;) { // add back to front!! (due to shifting)
					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				String msg = "Could not parse the (list) value for overriding the class path of activity '%s' (%s-level) "
						+ "although the corresponding key '%s'" + "exists in the configuration. Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is either the test override will apply yet or the normal value '%s' will be used for this level.";
				logger.log(Level.WARNING, String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}
		if (test && activityTestOverrides.containsKey(cpPrefixedKey)) {
			try {
				// get the local CP (as list value)
				List<String> newClassPath = ConfigurationTools.getList(activityTestOverrides, cpPrefixedKey);
				StringTools.splitClasspath(newClassPath);

				// our list is empty, i.e., use new one as our base
				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {
					oldClassPath = new ArrayList<>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}

				// shift entries to the top so that they will overwrite former entries at a lower levels
				for (int i = newClassPath.size(); i > 0;) { // add back to front!! (due to shifting)
					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				String msg = "Could not parse the (list) value for test overriding the class path of activity '%s' (%s-level) "
						+ "although the corresponding key '%s' exists in the configuration. Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is the normal value '%s' will be used.";
				logger.log(Level.WARNING, String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}

		// classpath: search classpath for ATD, append or push to front to make it "overriding"
		currentType = ActivityConstants.ActivityModelEntityType.ATD;
		oldClassPath = classPath.get(currentType);
		confMgr.replaceVariables(oldClassPath);
		cpPrefixedKey = String.format("%1$s.%2$s", names.ovrdActPrfx, key);
		if (activityOverrides.containsKey(cpPrefixedKey)) {
			try {
				// get the local CP (as list value)
				List<String> newClassPath = ConfigurationTools.getList(activityOverrides, cpPrefixedKey);
				StringTools.splitClasspath(newClassPath);

				// our list is empty, i.e., use new one as our base
				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {
					oldClassPath = new ArrayList<>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}

				// shift entries to the top so that they will overwrite former entries at a lower levels
				for (int i = newClassPath.size(); i > 0;) { // add back to front!! (due to shifting)
					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				String msg = "Could not parse the (list) value for overriding the class path of activity '%s' (%s-level) "
						+ "although the corresponding key '%s'" + "exists in the configuration. Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is either the test override will apply yet or the normal value '%s' will be used for this level.";
				logger.log(Level.WARNING, String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}
		if (test && activityTestOverrides.containsKey(cpPrefixedKey)) {
			try {
				// get the local CP (as list value)
				List<String> newClassPath = ConfigurationTools.getList(activityTestOverrides, cpPrefixedKey);
				StringTools.splitClasspath(newClassPath);

				// our list is empty, i.e., use new one as our base
				if (oldClassPath.size() == 0 && newClassPath.size() > 0) {
					oldClassPath = new ArrayList<>(newClassPath.size());
					classPath.put(currentType, oldClassPath);
				}

				// shift entries to the top so that they will overwrite former entries at a lower levels
				for (int i = newClassPath.size(); i > 0;) { // add back to front!! (due to shifting)
					oldClassPath.add(0, newClassPath.get(--i));
				}
			} catch (ConversionException ce) {
				String msg = "Could not parse the (list) value for test overriding the class path of activity '%s' (%s-level) "
						+ "although the corresponding key '%s' exists in the configuration. Please verify the type (List<String>). "
						+ "Overriding does not apply on this level, that is the normal value '%s' will be used.";
				logger.log(Level.WARNING, String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
			}
		}

		// next classloader usage: ECD, operation, activity
		key = ACTIVITY_ATTRIBUTE_CLASS_LOADER_USAGE;
		switch (attributeOrigins.get(ActivityConstants.LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE)) {
			case ECD:
				overridePrefixes = names.ovrdECPrfxs;
				break;
			case OPERATION:
				overridePrefixes = names.ovrdOpPrfxs;
				break;
			case ATD:
				overridePrefixes = names.ovrdActPrfxs;
				break;
			default:
				overridePrefixes = new String[0];
				break;
		}
		for (String prefix : overridePrefixes) {
			String prefixedKey = String.format("%1$s.%2$s", prefix, key);
			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					classLoaderUsage = ClassLoaderUsage.valueOf(activityTestOverrides.getString(prefixedKey));
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for test overriding the classloader usage  of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (ClassLoaderUsage). "
							+ "Overriding does not apply on this level, that is either a higher level entity (possibly non-test override "
							+ "or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, classLoaderUsage), ce);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					classLoaderUsage = ClassLoaderUsage.valueOf(activityOverrides.getString(prefixedKey));
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for overriding the classloader usage of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (ClassLoaderUsage). "
							+ "Overriding does not apply on this level, that is either a higher level entity override or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, classLoaderUsage), ce);
				}
			}
		}

		// next system component: ECD, operation, activity
		key = ACTIVITY_ATTRIBUTE_SYSTEM_COMPONENT;
		switch (attributeOrigins.get(ActivityConstants.LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT)) {
			case ECD:
				overridePrefixes = names.ovrdECPrfxs;
				break;
			case OPERATION:
				overridePrefixes = names.ovrdOpPrfxs;
				break;
			case ATD:
				overridePrefixes = names.ovrdActPrfxs;
				break;
			default:
				overridePrefixes = new String[0];
				break;
		}
		for (String prefix : overridePrefixes) {
			String prefixedKey = String.format("%1$s.%2$s", prefix, key);
			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					List<String> ovSystemComponent = ConfigurationTools.getList(activityTestOverrides, prefixedKey);
					// Non-numeric or out-of-range entries throw NumberFormatException. The whole
					// list is then rejected and systemComponent keeps its value.
					byte[] newSystemComponent = new byte[ovSystemComponent.size()];
					for (int j = 0; j < newSystemComponent.length; j++) {
						newSystemComponent[j] = Byte.parseByte(ovSystemComponent.get(j));
					}
					systemComponent = newSystemComponent;
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the (list) value for test overriding the system component attribute of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (List<Byte>). "
							+ "Overriding does not apply on this level, that is either a higher level entity (possibly non-test) override"
							+ " or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)), ce);
				} catch (NumberFormatException nfe) {
					String msg = "Could not parse the (byte) value for test overriding the system component attribute of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (List<Byte>). "
							+ "Overriding does not apply on this level, that is either a higher level entity (possibly non-test) override"
							+ " or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)), nfe);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					List<String> ovSystemComponent = ConfigurationTools.getList(activityOverrides, prefixedKey);
					byte[] newSystemComponent = new byte[ovSystemComponent.size()];
					for (int j = 0; j < newSystemComponent.length; j++) {
						newSystemComponent[j] = Byte.parseByte(ovSystemComponent.get(j));
					}
					systemComponent = newSystemComponent;
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the (list) value for overriding the system component attribute of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (List<Byte>). "
							+ "Overriding does not apply on this level, that is either a higher level entity override or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)), ce);
				} catch (NumberFormatException nfe) {
					String msg = "Could not parse the (byte) value for overriding the system component attribute of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (List<Byte>). "
							+ "Overriding does not apply on this level, that is either a higher level entity override or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)), nfe);
				}
			}
		}

		// next GUI context id: ECD, operation, activity
		key = ACTIVITY_ATTRIBUTE_GUI_CONTEXT_ID;
		switch (attributeOrigins.get(ActivityConstants.LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID)) {
			case ECD:
				overridePrefixes = names.ovrdECPrfxs;
				break;
			case OPERATION:
				overridePrefixes = names.ovrdOpPrfxs;
				break;
			case ATD:
				overridePrefixes = names.ovrdActPrfxs;
				break;
			default:
				overridePrefixes = new String[0];
				break;
		}
		for (String prefix : overridePrefixes) {
			String prefixedKey = String.format("%1$s.%2$s", prefix, key);
			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					guiContextID = activityTestOverrides.getString(prefixedKey);
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for test overriding the GUI context ID of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (String). "
							+ "Overriding does not apply on this level, that is either a higher level entity (possibly non-test) override"
							+ " or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, guiContextID), ce);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					guiContextID = activityOverrides.getString(prefixedKey);
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for overriding the GUI context ID of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (String). "
							+ "Overriding does not apply on this level, that is either a higher level entity override"
							+ " or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, guiContextID), ce);
				}
			}
		}

		// next execution control properties: ECD, operation, activity
		key = ACTIVITY_ATTRIBUTE_EXECUTION_CONTROL_PROPERTIES;
		switch (attributeOrigins.get(ActivityConstants.LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES)) {
			case ECD:
				overridePrefixes = names.ovrdECPrfxs;
				break;
			case OPERATION:
				overridePrefixes = names.ovrdOpPrfxs;
				break;
			case ATD:
				overridePrefixes = names.ovrdActPrfxs;
				break;
			default:
				overridePrefixes = new String[0];
				break;
		}
		for (String prefix : overridePrefixes) {
			String prefixedKey = String.format("%1$s.%2$s", prefix, key);
			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					List<String> ovECP = ConfigurationTools.getList(activityTestOverrides, prefixedKey);
					// Needs at least three entries, read as suspensible, resettable and closable.
					ecp = new ExecutionControlProperties(Boolean.parseBoolean(ovECP.get(0)), Boolean.parseBoolean(ovECP.get(1)), Boolean.parseBoolean(ovECP.get(2)));
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for test overriding the execution control properties of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (List<Boolean>), size 3. "
							+ "Overriding does not apply on this level, that is either a higher level entity (possibly non-test) override"
							+ " or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, ecp), ce);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					List<String> ovECP = ConfigurationTools.getList(activityOverrides, prefixedKey);
					ecp = new ExecutionControlProperties(Boolean.parseBoolean(ovECP.get(0)), Boolean.parseBoolean(ovECP.get(1)), Boolean.parseBoolean(ovECP.get(2)));
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for overriding the execution control properties of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (List<Boolean>), size 3. "
							+ "Overriding does not apply on this level, that is either a higher level entity override"
							+ " or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, ecp), ce);
				}
			}
		}

		// next supports view only flag: ECD, operation, activity
		key = ACTIVITY_ATTRIBUTE_SUPPORTS_VIEW_ONLY;
		switch (attributeOrigins.get(ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY)) {
			case ECD:
				overridePrefixes = names.ovrdECPrfxs;
				break;
			case OPERATION:
				overridePrefixes = names.ovrdOpPrfxs;
				break;
			case ATD:
				overridePrefixes = names.ovrdActPrfxs;
				break;
			default:
				overridePrefixes = new String[0];
				break;
		}
		for (String prefix : overridePrefixes) {
			String prefixedKey = String.format("%1$s.%2$s", prefix, key);
			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					supportsViewOnly = activityTestOverrides.getBoolean(prefixedKey);
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for test overriding the supports view only flag of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (boolean). "
							+ "Overriding does not apply on this level, that is either a higher level entity (possibly non-test) override"
							+ " or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, supportsViewOnly), ce);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					supportsViewOnly = activityOverrides.getBoolean(prefixedKey);
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for overriding the supports view only flag of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (boolean). "
							+ "Overriding does not apply on this level, that is either a higher level entity override"
							+ " or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, supportsViewOnly), ce);
				}
			}
		}

		// next icon id (to use id in GUI): ECD, operation, activity
		key = ACTIVITY_ATTRIBUTE_ICON_ID;
		switch (attributeOrigins.get(ActivityConstants.LocallyOverrideableActivityAttribute.ICON_ID)) {
			case ECD:
				overridePrefixes = names.ovrdECPrfxs;
				break;
			case OPERATION:
				overridePrefixes = names.ovrdOpPrfxs;
				break;
			case ATD:
				overridePrefixes = names.ovrdActPrfxs;
				break;
			default:
				overridePrefixes = new String[0];
				break;
		}
		for (String prefix : overridePrefixes) {
			String prefixedKey = String.format("%1$s.%2$s", prefix, key);
			if (test && activityTestOverrides.containsKey(prefixedKey)) {
				try {
					// A malformed UUID throws IllegalArgumentException and is handled like an
					// unparsable value.
					iconID = UUID.fromString(activityTestOverrides.getString(prefixedKey));
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.ICON_ID, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for test overriding the icon ID of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (UUID as String). "
							+ "Overriding does not apply on this level, that is either a higher level entity (possibly non-test) override"
							+ " or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), ce);
				} catch (IllegalArgumentException iae) {
					String msg = "Could not parse the (UUID) value for test overriding the icon ID of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify that the string is a valid UUID. "
							+ "Overriding does not apply, that is the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), iae);
				}
			} else if (activityOverrides.containsKey(prefixedKey)) {
				try {
					iconID = UUID.fromString(activityOverrides.getString(prefixedKey));
					attributeOrigins.put(ActivityConstants.LocallyOverrideableActivityAttribute.ICON_ID, names.getOverridingType(prefix));
					break;
				} catch (ConversionException ce) {
					String msg = "Could not parse the value for overriding the icon ID of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify the type (UUID as String). "
							+ "Overriding does not apply on this level, that is either a higher level entity override"
							+ " or the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), ce);
				} catch (IllegalArgumentException iae) {
					String msg = "Could not parse the (UUID) value for overriding the icon ID of activity '%s' "
							+ "although the corresponding key '%s' exists in the configuration. Please verify that the string is a valid UUID. "
							+ "Overriding does not apply, that is the normal value '%s' will be used.";
					logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), iae);
				}
			}
		}

		// ---- create the new activity instance
		return factory.createActivityInstance(//
				activity.getID(),
				activity.getProcessType(),
				activity.getProcessTemplateVersion(),
				activity.getProcessTemplateName(),
				activity.getProcessInstanceName(),

				// new EC and op name, conf names, act names
				names.ecName, names.operationName, names.confName, names.activityName,

				activity.getName(),
				activity.getDescription(),

				implementationClass,
				classPath,
				classLoaderUsage,
				systemComponent,
				guiContextID,
				ecp,
				supportsViewOnly,
				iconID,
				attributeOrigins,

				// configuration stays the same
				activity.getConfiguration(),
				activity.getParameters(ActivityConstants.AccessType.READ),
				activity.getParameters(ActivityConstants.AccessType.WRITE),
				activity.getAttachedDataContext(),
				activity.getGroupName(),
				activity.getGroupExecutionContext(),
				activity,
				activity.getUserAttributes());
	}

	/**
	 * Get the test activity for the given one.
	 * 
	 * @param wrapped
	 *            Activity to be wrapped in.
	 * @return The wrapping instance.
	 */
	private ActivityInstance getTestActivityInstance(ActivityInstance wrapped) {

		// Returns null if the factory cannot be retrieved. The test instance keeps identification,
		// parameters and data context of the wrapped one. Implementation, class path, class loader
		// usage, system component and icon come from the TestEnv settings, and
		// testEnvConfiguration is only set after start().
		ExecutionFactory factory;
		try {
			factory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		} catch (ServiceNotKnownException snke) {
			logger.log(Level.SEVERE, "Could not retrieve the execution factory. This is a severe problem since it could be retrieved before.", snke);
			return null;
		}

		// Get some activity attributes.
		String name = String.format("TEST: %s", wrapped.getName());
		String desc = String.format("TEST: %s", wrapped.getDescription());

		// Set modified ECP.
		ExecutionControlProperties waECP = wrapped.getExecutionControlProperties();
		// Each test control flag is the AND of the wrapped and the TestEnv flag, so the test
		// environment can only take capabilities away. Example: wrapped (true, true, false) and
		// TestEnv (true, false, false) give (true, false, false). Supports-view-only below is
		// combined the same way.
		ExecutionControlProperties ecp = new ExecutionControlProperties(waECP.isSuspensible() && testEcp.isSuspensible(), waECP.isResettable() && testEcp.isResettable(), waECP.isClosable()
				&& testEcp.isClosable());

		// set view only mode
		boolean supportsViewOnly = wrapped.supportsViewOnly() && testSupportsViewOnly;
		// set GUI context id from app configuration if set, otherwise keep the original one
		String guiContextId = (StringTools.hasValue(testGuiContextID)) ? testGuiContextID : wrapped.getGUIContextID();

		// Create and return new activity instance.
		return factory.createActivityInstance(
				// id
				testID,
				// properties
				wrapped.getProcessType(), wrapped.getProcessTemplateVersion(), wrapped.getProcessTemplateName(), wrapped.getProcessInstanceName(),
				// activity identification
				wrapped.getExecutableComponentName(), wrapped.getOperationName(), wrapped.getConfigurationName(), wrapped.getActivityName(),
				// activity content
				name, desc, testImplementationClass, testClassPath, classLoaderUsage, testSystemComponent, guiContextId, ecp, supportsViewOnly, testIconID,
				// no attribute origins, test configuration
				null, testEnvConfiguration,
				// parameters
				wrapped.getParameters(ActivityConstants.AccessType.READ), wrapped.getParameters(ActivityConstants.AccessType.WRITE),
				// parameter binding
				wrapped.getAttachedDataContext(), wrapped.getGroupName(), wrapped.getGroupExecutionContext(), wrapped, wrapped.getUserAttributes());
	}

	/**
	 * Loads all necessary classes from the class path of the activity.
	 * 
	 * @param activity that instance is used to load the component
	 * @param creator creates the component
	 * 
	 * @return components interface of the loaded bundle
	 * @throws ConfigurationException if there is a configuration error
	 * @throws InterruptedException if the creation of the executable component was interrupted
	 */
	private ExecutableComponent loadComponent(ActivityInstance activity, ComponentCreator creator) throws ConfigurationException, InterruptedException {

		// A single component is a system component exactly when the activity has a system
		// component attribute.
		return loadComponent(activity, creator, null, isSystemEnvironment(activity, null));
	}

	/**
	 * Loads all necessary classes from the class paths of all passed activities. Activities are passed in order of usage, that is first the wrapped one to the "real" one.
	 * 
	 * @param activities whose instances are used to load the components
	 * @param creator creates the component
	 * @return components interface of the loaded bundle
	 * @throws ConfigurationException if there is a configuration error
	 * @throws InterruptedException if the creation of the executable component was interrupted
	 */
	private ExecutableComponent loadWrappingComponent(ActivityInstance[] activities, ComponentCreator creator) throws ConfigurationException, InterruptedException {

		ExecutableComponent[] wrappeds = new ExecutableComponent[activities.length];
		// One flag for all activities, so every component is built with the same constructor
		// shape. It is true if any of them is a system component. Working it out may load each
		// implementation class once through a probe loader.
		boolean systemEnvironment = containsSystemEnvironment(activities);

		for (int i = 0; i < activities.length; i++) {
			if (i == 0) {
				wrappeds[i] = loadComponent(activities[i], creator, null, systemEnvironment);
			} else {
				// Each later component receives the whole array. While the second one is
				// constructed, its own slot is still null: for two activities the test component
				// receives [real, null]. The last, outermost component is returned.
				wrappeds[i] = loadComponent(activities[i], creator, wrappeds, systemEnvironment);
			}
		}
		return wrappeds[wrappeds.length - 1];
	}

	// Loads the implementation class through the loader chosen by ClassLoaderUsage, or through the
	// first wrapped component's loader, and creates the component. The constructor must be public
	// and take exactly (ActivityInstance), (ActivityInstance, ExecutableComponent[]),
	// (ActivityInstance, Registry) or (ActivityInstance, Registry, ExecutableComponent[]),
	// depending on the flags. A missing implementation class, an unknown class or a failed
	// instantiation throws ConfigurationException.
	private ExecutableComponent loadComponent(ActivityInstance activity, ComponentCreator creator, ExecutableComponent[] wrappedComponents, boolean systemEnvironment)
			throws ConfigurationException, InterruptedException {

		ClassLoader classLoader = null;
		ActivityName name = new ActivityName(activity);

		// retrieving class loader
		ClassLoaderUsage usage = activity.getClassLoaderUsage();
		// Every usage except NON_SHARED counts as shared for the termination notification. The
		// flag may still change below and in createInstanceOfComponent.
		boolean isShared = (ClassLoaderUsage.NON_SHARED != usage);
		String implClassName = activity.getImplementationClass();

		// fail, if there is no implementation class defined in the activity
		if (!StringTools.hasValue(implClassName)) {
			String msg = "Activity '%s' has no implementation class. Probably it is intended to be executed by a runtime service and not by a runtime manager.";
			throw new ConfigurationException(String.format(msg, name));
		}

		// A wrapping component always uses the loader of the first wrapped component, whatever its
		// own usage, so both see the same classes. If that loader is not of the extendable
		// URLClassLoader type referenced here, the activity's own class path is not added.
		if (wrappedComponents != null) {
			// use the classloader of the first wrapped component
			Class<? extends ExecutableComponent> cls = (Class<? extends ExecutableComponent>) wrappedComponents[0].getClass();
			classLoader = DoPrivileged.getClassLoader(cls);
			if (classLoader instanceof URLClassLoader) {
				// extend it by the classpath of this activity
				URL[] pathURLs = FileTools.pathPropertyToURLs(activity.getClassPath(), logger);
				((URLClassLoader) classLoader).addURLs(pathURLs);
			}
		} else if (ClassLoaderUsage.SHARE_IMPLEMENTATION_CLASS == usage) {
			// Check and create under the map's lock, so concurrent loads of the same key share one
			// loader. The key includes the system-environment flag, so system and non-system
			// components never share a loader.
			Pair<String, Boolean> pair = Pair.pair(implClassName, systemEnvironment);
			synchronized (implClassSharedCl) {
				if (implClassSharedCl.containsKey(pair)) {
					classLoader = implClassSharedCl.get(pair);
				} else {
					classLoader = getClassLoader(name, activity.getClassPath(), systemEnvironment, true);
					implClassSharedCl.put(pair, classLoader);
				}
			}
		} else if (ClassLoaderUsage.SHARE_EXECUTABLE_COMPONENT == usage) {
			Pair<String, Boolean> pair = Pair.pair(name.ecName, systemEnvironment);
			synchronized (execCompSharedCl) {
				if (execCompSharedCl.containsKey(pair)) {
					classLoader = execCompSharedCl.get(pair);
				} else {
					classLoader = getClassLoader(name, activity.getClassPath(), systemEnvironment, true);
					execCompSharedCl.put(pair, classLoader);
				}
			}
		} else if (ClassLoaderUsage.SHARE_ACTIVITY_INSTANCES == usage) {
			// get class loader (shared)
			Pair<ActivityName, Boolean> pair = Pair.pair(name, systemEnvironment);
			synchronized (activitySharedCl) {
				if (activitySharedCl.containsKey(pair)) {
					classLoader = activitySharedCl.get(pair);
				} else {
					classLoader = getClassLoader(name, activity.getClassPath(), systemEnvironment, true);
					activitySharedCl.put(pair, classLoader);
				}
			}
		} else if (ClassLoaderUsage.SHARE_RUNTIME_MANAGER == usage) {
			// SHARE_RUNTIME_MANAGER and PLATFORM never create a loader and ignore the activity's
			// class path.
			classLoader = sharedLoader;
		} else if (ClassLoaderUsage.PLATFORM == usage) {
			classLoader = getClass().getClassLoader();
		} else {
			// get class loader (non-shared)
			classLoader = getClassLoader(name, activity.getClassPath(), systemEnvironment, false);

			// remember it for closing on shutdown
			specificCl.put(classLoader, null);
		}

		// retrieve class for implementation
		String msg;
		Class<? extends ExecutableComponent> implementationClass;
		try {
			msg = "Trying to load the implementation class '%s' for activity '%s'.";
			logger.finest(String.format(msg, implClassName, activity.getActivityName()));

			// The cast is unchecked. The type is only enforced when the created instance is cast
			// at the end of createInstanceOfComponent.
			implementationClass = (Class<? extends ExecutableComponent>) classLoader.loadClass(implClassName);

			msg = "Loaded implementation class '%s' for activity '%s'.";
			logger.finest(String.format(msg, implClassName, activity.getActivityName()));
		} catch (ClassNotFoundException cnfe) {
			msg = "Could not retrieve implementation class '%s' for activity '%s'. Please check the classpath: '%s'.";
			msg = String.format(msg, implClassName, name, activity.getClassPath());
			throw new ConfigurationException(msg, cnfe);
		}

		// if we not already have a shared component and the true open classloader is to be used, then check if the
		// loaded class was loaded by the sharing loader
		if (openCl && !isShared) {
			// if not then we are using shared classes and need the shared termination notification callback
			isShared = !classLoader.equals(implementationClass.getClassLoader());
		}

		// for the classloader that loaded the component, search its constructor (the direct parameters
		// are set after the if because they're general)
		Class<?>[] parameterTypes;
		Object[] parameterValues;

		// System components also receive the registry as second argument.
		if (systemEnvironment) {
			// direct parameters for system components
			// ---------------------------------------
			// are registry and activity

			if (wrappedComponents != null) {
				parameterTypes = new Class<?>[3];
				parameterValues = new Object[3];

				parameterTypes[2] = ExecutableComponent[].class;
				parameterValues[2] = wrappedComponents;
			} else {
				parameterTypes = new Class<?>[2];
				parameterValues = new Object[2];
			}

			parameterTypes[1] = Registry.class;
			parameterValues[1] = registry;
		} else if (wrappedComponents != null) {
			parameterTypes = new Class<?>[2];
			parameterValues = new Object[2];

			parameterTypes[1] = ExecutableComponent[].class;
			parameterValues[1] = wrappedComponents;
		}
		// otherwise only the activity instance goes in
		else {
			parameterTypes = new Class<?>[1];
			parameterValues = new Object[1];
		}

		// The activity instance is always the first constructor argument.
		parameterTypes[0] = ActivityInstance.class;
		parameterValues[0] = activity;

		logger.finest(String.format(msg, activity.getImplementationClass(), activity.getActivityName()));

		// create the instance of the component
		ExecutableComponent ret = createInstanceOfComponent(name, creator, isShared, implementationClass, parameterTypes, parameterValues);

		msg = "Created instance of implementation class '%s' for activity '%s'.";
		logger.finest(String.format(msg, activity.getImplementationClass(), activity.getActivityName()));
		return ret;
	}

	// Stops at the first system component. A ConfigurationException from any activity aborts the
	// whole load.
	private boolean containsSystemEnvironment(ActivityInstance[] activities) throws ConfigurationException {
		boolean ret = false;
		for (ActivityInstance activity : activities) {
			ret |= isSystemEnvironment(activity);
			if (ret)
				break;
		}
		return ret;
	}

	// Loads the implementation class through a cached shared loader (non-system key first, then
	// system key), the shared loader or the platform loader. If none applies, a specific loader in
	// system mode is created and kept in specificCl only so it is closed at shutdown. The decision
	// itself ignores the loaded class, but an unknown class still fails with
	// ConfigurationException.
	private boolean isSystemEnvironment(ActivityInstance activity) throws ConfigurationException {
		boolean ret = false;
		ClassLoader classLoader = null;

		ActivityName name = new ActivityName(activity);

		// retrieving class loader
		ClassLoaderUsage usage = activity.getClassLoaderUsage();
		String implClassName = activity.getImplementationClass();

		// fail, if there is no implementation class defined in the activity
		if (!StringTools.hasValue(implClassName)) {
			String msg = "Activity '%s' has no implementation class. Probably it is intended to be executed by a runtime service and not by a runtime manager.";
			throw new ConfigurationException(String.format(msg, name));
		}

		// Only looks up cached loaders; no shared loader is created or cached here.
		if (ClassLoaderUsage.SHARE_IMPLEMENTATION_CLASS == usage) {
			// get class loader
			Pair<String, Boolean> pair = Pair.pair(implClassName, Boolean.FALSE);
			Pair<String, Boolean> systemPair = Pair.pair(implClassName, Boolean.TRUE);
			synchronized (implClassSharedCl) {
				if (implClassSharedCl.containsKey(pair)) {
					classLoader = implClassSharedCl.get(pair);
				} else if (implClassSharedCl.containsKey(systemPair)) {
					classLoader = implClassSharedCl.get(systemPair);
				}
			}
		} else if (ClassLoaderUsage.SHARE_EXECUTABLE_COMPONENT == usage) {
			// get class loader
			Pair<String, Boolean> pair = Pair.pair(name.ecName, Boolean.FALSE);
			Pair<String, Boolean> systemPair = Pair.pair(name.ecName, Boolean.TRUE);
			synchronized (execCompSharedCl) {
				if (execCompSharedCl.containsKey(pair)) {
					classLoader = execCompSharedCl.get(pair);
				} else if (execCompSharedCl.containsKey(systemPair)) {
					classLoader = execCompSharedCl.get(systemPair);
				}
			}
		} else if (ClassLoaderUsage.SHARE_ACTIVITY_INSTANCES == usage) {
			// get class loader (shared)
			Pair<ActivityName, Boolean> pair = Pair.pair(name, Boolean.FALSE);
			Pair<ActivityName, Boolean> systemPair = Pair.pair(name, Boolean.TRUE);
			synchronized (activitySharedCl) {
				if (activitySharedCl.containsKey(pair)) {
					classLoader = activitySharedCl.get(pair);
				} else if (activitySharedCl.containsKey(systemPair)) {
					classLoader = activitySharedCl.get(systemPair);
				}
			}
		} else if (ClassLoaderUsage.SHARE_RUNTIME_MANAGER == usage) {
			classLoader = sharedLoader;
		} else if (ClassLoaderUsage.PLATFORM == usage) {
			classLoader = getClass().getClassLoader();
		}

		// no existing classloader available, create a specific one
		if (classLoader == null) {
			// get class loader (non-shared)
			classLoader = getClassLoader(new ActivityName(activity), activity.getClassPath(), true, false);

			// remember it for closing on shutdown
			specificCl.put(classLoader, null);
		}

		String className = activity.getImplementationClass();

		try {
			if (className != null) {
				// retrieve class for implementation
				Class<? extends ExecutableComponent> implementationClass = (Class<? extends ExecutableComponent>) classLoader.loadClass(className);
				ret = isSystemEnvironment(activity, implementationClass);
			}
			return ret;
		} catch (ClassNotFoundException cnfe) {
			String msg = "Could not retrieve implementation class '%s' for activity '%s'. Please check the classpath: '%s'.";
			msg = String.format(msg, activity.getImplementationClass(), new ActivityName(activity), activity.getClassPath());
			throw new ConfigurationException(msg, cnfe);
		} catch (NoClassDefFoundError ncdfe) {
			String msg = "Could not retrieve implementation class '%s' or one of its members for activity '%s'. Please check the classpath: '%s'.";
			msg = String.format(msg, activity.getImplementationClass(), new ActivityName(activity), activity.getClassPath());
			throw new ConfigurationException(msg, ncdfe);
		}
	}

	// Only the activity's system component attribute decides; implementationClass is not used and
	// may be null.
	private boolean isSystemEnvironment(ActivityInstance activity, Class<? extends ExecutableComponent> implementationClass) {
		if (activity.getSystemComponent() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a classloader for the given activity and classpaths.
	 */
	protected ClassLoader getClassLoader(ActivityName activity, List<String> classpaths, boolean systemEnvironment, boolean isShared) {

		// The passed class path is copied, never changed, and the EC's private lib dir
		// LIB_DIRECTORY/<ecName> is appended. With the open loader, entries already reachable
		// elsewhere are dropped and the loader delegates to sharedLoader. Otherwise system
		// components get a plain URL loader and others a sharing component loader, both over
		// sharingLibraryLoader.
		ClassLoader ret;
		File ecLibDir;

		// create new classloader
		List<String> classpathsCopy = new ArrayList<>(classpaths);

		// add EC-lib if found
		ecLibDir = new File(LIB_DIRECTORY, activity.ecName);

		boolean found = false;
		try {
			if (ecLibDir.exists()) {
				// The trailing separator marks the entry as a directory. URL class loaders treat
				// only URLs ending in "/" as directories.
				classpathsCopy.add(ecLibDir.getAbsolutePath() + File.separatorChar);
				found = true;

				// for ec classes directories
				if (ecLibDir.isDirectory()) {
					// add all classpath entries of the directory
					classpathsCopy = FileTools.addAllEntriesForClassPath(ecLibDir.toPath(), classpathsCopy, logger);
				}
			}
		} catch (SecurityException e) {// e.g. if a security manager blocks accessing it
			found = false;
		}
		// A missing or inaccessible EC lib dir is not an error; it is only logged at INFO.
		if (!found) {// log if it was not found (either because it does not exist or because of a problem with e.g. file access
			String msg = "The components private lib dir '%s' was not found, is not a directory or cannot be accessed, ignoring.";
			logger.info(String.format(msg, ecLibDir));
		}

		// sort the classpath entries
		classpathsCopy.sort(new ClasspathComparator());

		URL[] urlClassPaths = FileTools.pathPropertyToURLs(classpathsCopy, logger);

		if (openCl) {
			// reduce the classpath by details of the ones contained in other classloaders
			classpathsCopy = toStringList(urlClassPaths);
			Iterator<String> iterator = classpathsCopy.iterator();
			while (iterator.hasNext()) {
				String msg = null;
				String cp = iterator.next();
				if (jvmCp.contains(cp)) {
					msg = "The classpath of the JVM already contains '%s'. Ignoring it for the specific classloader of activity '%s'.";
				} else if (systemClCp.contains(cp)) {
					msg = "The classpath of the system classloader already contains '%s'. Ignoring it for the specific classloader of activity '%s'.";
				} else if (parentClCp.contains(cp)) {
					msg = "A classpath of a parent classloader already contains '%s'. Ignoring it for the specific classloader of activity '%s'.";
				} else if (sharedCp.contains(cp)) {
					msg = "The classpath of the sharing classloader already contains '%s'. Ignoring it for the specific classloader of activity '%s'.";
				}
				if (msg != null) {
					iterator.remove();
					logger.warning(String.format(msg, cp, activity));
				}
			}
			urlClassPaths = FileTools.pathPropertyToURLs(classpathsCopy, logger);

			logger.info(String.format("Created classloader for activity '%s' with classpaths '%s'", activity, Arrays.toString(urlClassPaths)));

			// The component loader looks in its own class path first, then in sharedLoader.
			ret = DoPrivileged.getOwnResFirstClassLoader(urlClassPaths, sharedLoader, "component", systemEnvironment);
		} else {
			if (systemEnvironment) {
				logger.info(String.format("Created system classloader for activity '%s' with classpaths '%s'", activity, Arrays.toString(urlClassPaths)));

				ret = DoPrivileged.getURLClassloader(urlClassPaths, sharingLibraryLoader);
			} else {
				ret = DoPrivileged.getComponentClassloader(urlClassPaths, sharingLibraryLoader, //
						addSharedPackages, addForbiddenClasses, addSharedClasses, isShared);

				logger.info(String.format("Created classloader for activity '%s' with classpaths '%s'.", activity, Arrays.toString(urlClassPaths)));
			}
		}
		return ret;
	}

	/**
	 * Creates a new instance of the component from the passed implementation class using the passed creator.
	 * 
	 * @param name of the activity the component is created for
	 * @param creator that creates the component
	 * @param isShared whether the implementation class is shared
	 * @param implementationClass the instance is to be created from
	 * @param parameterTypes that are to be used for instantiation
	 * @param parameterValues together with the parameters to load the instance
	 * @return the created instance
	 * @throws ConfigurationException iff any Exception occurred that is related to instantiation, creation or invocation of the bundle
	 * @throws InterruptedException if the execution was interrupted
	 */
	private ExecutableComponent createInstanceOfComponent(ActivityName name, ComponentCreator creator, boolean isShared,
			Class<? extends ExecutableComponent> implementationClass, Class<?>[] parameterTypes, Object[] parameterValues) throws ConfigurationException, InterruptedException {

		// checks the arrays all have the same length
		assert (parameterTypes.length == parameterValues.length);
		Constructor<?> constructor;
		String messageTemplate = String.format(" while trying to get the required constructor '%s' for '%s'.", registry.getFormattedSignature(parameterTypes), implementationClass.getName());

		// get matching constructor
		try {
			// getConstructor finds only public constructors with exactly these parameter types.
			constructor = implementationClass.getConstructor(parameterTypes);
		} catch (SecurityException se) {
			logger.log(Level.SEVERE, "SecurityException" + messageTemplate, se);
			throw new ConfigurationException("SecurityException" + messageTemplate, se);
		} catch (NoSuchMethodException e) {
			String message = String.format("Public constructor '%1$s%2$s' not found.", implementationClass.getName(), registry.getFormattedSignature(parameterTypes));
			logger.severe(message);
			throw new ConfigurationException(message);
		}

		// without the open classloader, the sharing classloader decides whether the implementation class is shared
		if (!openCl) {
			// Without the open loader, a SharingComponentClassLoader overrules the usage-based
			// shared flag in either direction. Other loaders keep the flag.
			ClassLoader cl = implementationClass.getClassLoader();
			if (cl instanceof SharingComponentClassLoader) {
				// if so then we are using shared classes and need the shared termination notification callback
				SharingComponentClassLoader shClassLoader = (SharingComponentClassLoader) cl;
				isShared = shClassLoader.isSharedClass(implementationClass);
			}
		}

		// register a notification
		Triple<String, Method, Object[]> termNot = getOrRegisterTerminationNotification(name, implementationClass, isShared);
		// Only non-shared components with an unloadingClass method get a per-instance notifier.
		Runnable terminationNotifier = null;
		if (termNot != null) {
			terminationNotifier = new ExecCompTerminationNotifier(termNot.getFirst(), termNot.getSecond(), termNot.getThird(), logger);
		}

		// retrieve the component instance
		Object instance;
		try {
			// create the component
			instance = creator.createComponent(implementationClass, constructor, parameterValues, terminationNotifier);
		} catch (IllegalAccessException iae) {
			String message = String.format(
					"An IllegalAccessException occurred while trying to instantiate implementation '%1$s'!\n The constructor '%1$s%2$s' needs public access.",
					implementationClass.getName(), registry.getFormattedSignature(parameterTypes));
			logger.log(Level.SEVERE, message, iae);
			throw new ConfigurationException(message, iae);
		} catch (IllegalArgumentException iae) {
			String message = String.format(
					"An IllegalArgumentException occurred while calling the constructor '%1$s%2$s'!\nPlease refer to http://java.sun.com/j2se/1.5.0/docs/api/java/lang/reflect/Constructor.html#newInstance(java.lang.Object...) for further information.",
					implementationClass.getName(), registry.getFormattedSignature(parameterTypes));
			logger.log(Level.SEVERE, message, iae);
			throw new ConfigurationException(message, iae);
		} catch (InstantiationException ie) {
			String message = String
					.format("InstantiationException while trying to instantiate implementation '%1$s'! Is it an interface or an abstract class? Does it contain compile errors? Is the constructor usable?",
							implementationClass.getName());
			logger.log(Level.SEVERE, message, ie);
			throw new ConfigurationException(message, ie);
		} catch (InvocationTargetException ite) {
			Throwable wrappedException = ite.getCause();
			// Configuration errors thrown by the component's constructor pass through unchanged,
			// keeping their own messages. Anything else is wrapped.
			if (wrappedException instanceof ConfigurationException) {
				throw (ConfigurationException) wrappedException;
			} else if (wrappedException instanceof IllegalConfigurationDescriptionException) {
				throw (IllegalConfigurationDescriptionException) wrappedException;
			} else {
				String message = String.format("An exception occurred while calling the constructor '%1$s%2$s'.", implementationClass.getName(),
						registry.getFormattedSignature(parameterTypes));
				logger.log(Level.SEVERE, message, wrappedException);
				throw new ConfigurationException(message, wrappedException);
			}
		}
		// Class.cast throws ClassCastException if the loaded class does not implement
		// ExecutableComponent.
		return ExecutableComponent.class.cast(instance);
	}

	/**
	 * get a method that has to be called if the EC is unloaded of null if the EC does not have such a method
	 * 
	 * @param execCompClass is the class to be searched for the unloading method
	 * @return the "unloadingClass" method if defined, null otherwise
	 */
	protected Method getTerminationNotification(Class<?> execCompClass) {
		Method ret = null;

		try {
			// Finds public methods, inherited ones included, that take exactly one
			// UnloadingClassEvent. The declaring class must itself be an ExecutableComponent.
			Method termNotMethod = execCompClass.getMethod("unloadingClass", new Class<?>[] { UnloadingClassEvent.class });
			if (termNotMethod != null && ExecutableComponent.class.isAssignableFrom(termNotMethod.getDeclaringClass())) {
				// parameter are fixed -> no further check necessary
				ret = termNotMethod;
			}
		} catch (NoSuchMethodException e) {
			// ignore; just return null
		}

		return ret;
	}

	/**
	 * notifies all shared components that they will be unloaded
	 */
	protected void notifyTermination() {
		// Iterating a synchronized map requires holding its lock; otherwise a concurrent
		// registration could break the iteration.
		synchronized (terminationNotifications) {
			for (Map.Entry<Class<? extends ExecutableComponent>, Pair<Method, Object[]>> entry : terminationNotifications.entrySet()) {
				Pair<Method, Object[]> termNotPair = entry.getValue();
				Method termNot = termNotPair.getFirst();
				try {
					// Invoked without a receiver, so the method is expected to be static. Each
					// failure is logged, and the remaining classes are still notified.
					termNot.invoke(null, termNotPair.getSecond());
				} catch (IllegalArgumentException iae) {
					String msg = "Could not call termination notification method for class '%s' (called class: '%s') when terminating runtime registry.";
					msg = String.format(msg, entry.getKey(), termNot.getClass().getName());
					logger.log(Level.WARNING, msg, iae);
				} catch (IllegalAccessException iae) {
					String msg = "Could not call termination notification method for class '%s' (called class: '%s') when terminating runtime registry.";
					msg = String.format(msg, entry.getKey(), termNot.getClass().getName());
					logger.log(Level.WARNING, msg, iae);
				} catch (InvocationTargetException ite) {
					String msg = "Could not call termination notification method for class '%s' (called class: '%s') when terminating runtime registry.";
					msg = String.format(msg, entry.getKey(), termNot.getClass().getName());
					logger.log(Level.WARNING, msg, ite);
				}
			}
		}
	}

	// Null or empty input gives an immutable empty list, so callers must not add to it.
	protected List<String> toStringList(URL[] urls) {
		List<String> ret;
		if (urls != null && urls.length > 0) {
			ret = new ArrayList<>(urls.length);
			for (URL url : urls) {
				ret.add(url.toString());
			}
		} else {
			ret = Collections.emptyList();
		}
		return ret;
	}

	// Null or empty input gives an immutable empty set, so callers must not add to it.
	protected Set<String> toStringSet(URL[] urls) {
		Set<String> ret;
		if (urls != null && urls.length > 0) {
			ret = new HashSet<>(urls.length);
			for (URL url : urls) {
				ret.add(url.toString());
			}
		} else {
			ret = Collections.emptySet();
		}
		return ret;
	}

}
