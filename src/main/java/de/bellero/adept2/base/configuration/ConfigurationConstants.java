/*
 * Holds the string keys, prefixes and file names used to read configuration, plus the enum of
 * communication protocols keyed by URI scheme and a helper that builds the path of the boot
 * properties file for a configuration subdirectory. The constants carry no behavior;
 * CONFIG_FILE_BOOT is composed from CONFIG_FILE_EXTENSION, and getConfigurationBundleRoot joins
 * CONFIG_DIRECTORY, a subdirectory and that boot file name. The protocol enum maps scheme text
 * back to a constant, ignoring case and any suffix after the first dot.
 */
package de.bellero.adept2.base.configuration;

public final class ConfigurationConstants
{

	public static final String CLASS_PATH_SEPARATOR = ";";

	public static final String CONFIG_FILE_EXTENSION = ".properties";

	/**
	 * Resolves to ADEPT2.properties, the file name that getConfigurationBundleRoot appends after
	 * the subdirectory.
	 */
	public static final String CONFIG_FILE_BOOT = "ADEPT2" + CONFIG_FILE_EXTENSION;

	public static final String CONFIG_DIRECTORY = "conf/";

	public static final String CONFIG_PROVIDED_POSITION = "$";

	public static final String PROPERTY_CLUSTER_NAME = "This.ClusterName";

	public static final String PROPERTY_FOREIGN_CLUSTERS_LAST_UPDATE_SECONDS = "This.ForeignClustersLastUpdateSeconds";

	public static final String PROPERTY_FOREIGN_CLUSTERS = "This.ForeignClusters";

	public static final String PROPERTY_INSTANCE_NAME = "This.InstanceName";

	public static final String PROPERTY_URI = "This.URI";

	public static final String CONFIG_TERMINATION_THREAD_DUMP_INTERVAL_SECONDS = "TerminationThreadDumpIntervalSeconds";

	public static final String CONFIG_TERMINATION_SYSTEM_EXIT_SECONDS = "TerminationSystemExitSeconds";

	public static final String PROPERTY_CONFIGURATION_FILE = "ConfigFile";

	public static final String PROPERTY_CONFIGURATION_RUNTIME_PREFIX = "RuntimeConfiguration";

	public static final String PROPERTY_CONFIGURATION_RUNTIME_FILE = "File";

	public static final String PROPERTY_CONFIGURATION_RUNTIME_DATA_SOURCE = "JDBCDataSource";

	public static final String PROPERTY_REGISTRY_IMPLEMENTATION = "Implementation";

	public static final String PROPERTY_REGISTRY_INSTANTIATION_MODE = "InstantiationMode";

	public static final String PROPERTY_REGISTRY_CLASSPATH = "ClassPath";

	public static final String PROPERTY_REGISTRY_PLUGIN_TYPES = "PluginTypes";

	public static final String PROPERTY_REGISTRY_PLUGIN_CLASSPATH = "PluginClassPath";

	public static final String PROPERTY_REGISTRY_SERVICE_URI = "ServiceURI";

	public static final String COMPONENT_TYPE_CONSOLE_LOGGER = "ConsoleLogger";

	public static final String COMPONENT_TYPE_FILE_LOGGER = "FileLogger";

	public static final String PREFIX_PROPERTY_REGISTRY_TYPES = "Components";

	public static final String PREFIX_PROPERTY_REGISTRY_INSTANCES = "Instances";

	public static final String PREFIX_PROPERTY_LOGGING = "Logging";

	public static final String LOGGER_CONFIGURATION_LEVEL = "Level";

	public static final String LOGGER_CONFIGURATION_ROOT = "Root";

	public static final String LOGGER_CONFIGURATION_LOG_DIRECTORY = "LogDirectory";

	/**
	 * Unlike CONFIG_FILE_EXTENSION this value carries no leading dot.
	 */
	public static final String LOGGER_CONFIGURATION_LOG_EXTENSION = "log";

	public static final String LOGGER_CONFIGURATION_FILE_SIZE = "FileSize";

	public static final String LOGGER_CONFIGURATION_FILE_COUNT = "FileCount";

	public static final String LOGGER_CONFIGURATION_CSV_MODE = "CSVMode";

	public static final String LOGGER_CONFIGURATION_FILTER = "Filter";

	public static final String LOGGER_CONFIGURATION_CLASSES = "Classes";

	public static final String CONFIG_CONFIGURATION_MANAGER = "ConfigurationManager";

	public static final String CONFIG_PREFIX_RESOLVED_VARIABLES = "arflow";

	public static final String CONFIGURATION_VARIABLE = "confVar";

	public static final String CONFIGURATION_RUNTIME_DB_TABLE_PREFIX = "RTConf_";

	public static final String CONFIGURATION_RUNTIME_DB_COLUMN_KEY = "ConfKey";

	public static final String CONFIGURATION_RUNTIME_DB_COLUMN_VALUE = "ConfValue";

	public static final String SERVICE_EXPORT_VIA = "ExportVia";

	public static final String SERVICE_PUBLISH_SERVICE = "PublishService";

	public static final String SERVICE_AUTOSTART_SERVICES = "AutoStartServices";

	public static final String SERVICE_MULTI_THREAD_SERVICE_START_POOL_SIZE = "MultiThreadedServiceStartPoolSize";

	/**
	 * Starts and ends with a slash, so joining it between two path segments needs no extra
	 * separators.
	 */
	public static final String EXTENSIONS_DIR = "/extensions/";

	/**
	 * Supported communication protocols, identified by their URI scheme.
	 */
	public static enum CommunicationProtocol
	{
		/**
		 * Local (same virtual machine)
		 */
		COMM_LOCAL("local"),

		/**
		 * Netty with SSL support on TCP for client and server with open client connections
		 */
		COMM_NETTY_SSL("nettys"),

		/**
		 * Netty with SSL support on TCP for client and server - only one connection per destination endpoint is opened
		 */
		COMM_NETTY_ONE_CONN_SSL("nettycs"),

		/**
		 * Netty on TCP for client and server with open client connections
		 */
		COMM_NETTY("netty"),

		/**
		 * Netty on TCP for client and server - only one connection per destination endpoint is opened
		 */
		COMM_NETTY_ONE_CONN_ONLY("nettyc"),

		/**
		 * Protocol used for the failover over global jndi contexts.
		 */
		COMM_GLOBAL("global");

		/**
		 * Scheme text compared case-insensitively by fromString; getScheme returns it as declared,
		 * in lower case.
		 */
		private final String scheme;

		private CommunicationProtocol(String scheme)
		{
			this.scheme = scheme;
		}

		public final String getScheme()
		{
			return this.scheme;
		}

		/**
		 * Maps a scheme string to its protocol; a null argument or a scheme matching no constant
		 * raises IllegalArgumentException rather than returning null.
		 */
		public static CommunicationProtocol fromString(String scheme)
		{
			String msg;
			if (null != scheme)
			{
				String actScheme = scheme;
				// Only the part before the first dot is compared, so 'nettys.http' resolves to
				// COMM_NETTY_SSL and 'NETTY' to COMM_NETTY; a string without a dot is compared
				// whole.
				int endScheme = actScheme.indexOf('.');
				if (0 <= endScheme)
				{
					actScheme = actScheme.substring(0, endScheme);
				}
				for (CommunicationProtocol protocol : CommunicationProtocol.values())
				{
					if (protocol.getScheme().equalsIgnoreCase(actScheme))
					{
						return protocol;
					}
				}
				// The message quotes the original argument, including any suffix that was stripped
				// before matching.
				msg = String.format("Scheme '%s' does not specifiy a supported protocol.", scheme);
			}
			else
			{
				msg = "Null does not specify a protocol";
			}
			throw new IllegalArgumentException(msg);
		}

	}

	/**
	 * Builds conf/<subDir>/ADEPT2.properties, e.g. 'node1' gives 'conf/node1/ADEPT2.properties'.
	 */
	public static String getConfigurationBundleRoot(String subDir)
	{
		StringBuilder ret = new StringBuilder(CONFIG_DIRECTORY);
		ret.append(subDir);
		// A trailing slash is added only when missing, so 'node1/' yields the same path without a
		// doubled slash, and an empty subDir yields 'conf/ADEPT2.properties' because the builder
		// then already ends with the slash of CONFIG_DIRECTORY.
		if ('/' != ret.charAt(ret.length() - 1))
		{
			ret.append('/');
		}
		ret.append(CONFIG_FILE_BOOT);
		return ret.toString();
	}

}
