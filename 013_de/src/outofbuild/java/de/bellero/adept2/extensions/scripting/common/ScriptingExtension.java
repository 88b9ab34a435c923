package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A pluggable extension that creates contributions for script execution. It also supplies their
 * default imports and any extra configuration keys.
 */
public interface ScriptingExtension
{

	/**
	 * Immutable bundle of everything createContribution receives. No argument is checked, so null
	 * values are stored as given.
	 */
	public static class ContributionContext
	{

		private final SessionToken session;
		private final ServiceAccess serviceAccess;
		private final Configuration configuration;
		private final EBPInstanceReference ebpInstanceReference;
		private final boolean testMode;
		
		/**
		 * Protected so that subclasses can log through it directly.
		 */
		protected final Logger logger;

		/**
		 * Without a logger argument, this falls back to the logger for ScriptingExtension itself.
		 */
		@Deprecated(since = "16.0.0")
		public ContributionContext(SessionToken session, ServiceAccess serviceAccess, Configuration configuration, EBPInstanceReference ebpInstanceReference, boolean testMode)
		{
			this(session, serviceAccess, configuration, ebpInstanceReference, testMode, LoggerTools.getLogger(ScriptingExtension.class));
		}
		
		public ContributionContext(SessionToken session, ServiceAccess serviceAccess, Configuration configuration, EBPInstanceReference ebpInstanceReference, boolean testMode, Logger logger)
		{
			this.session = session;
			this.serviceAccess = serviceAccess;
			this.configuration = configuration;
			this.ebpInstanceReference = ebpInstanceReference;
			this.testMode = testMode;
			this.logger = logger;
		}

		
		
		public SessionToken getSession()
		{
			return this.session;
		}

		public ServiceAccess getServiceAccess()
		{
			return this.serviceAccess;
		}

		public Configuration getConfiguration()
		{
			return this.configuration;
		}

		public EBPInstanceReference getEbpInstanceReference()
		{
			return this.ebpInstanceReference;
		}
		
		public boolean isTestMode()
		{
			return this.testMode;
		}

		public Logger getLogger()
		{
			return this.logger;
		}
		
	}



	/**
	 * Returns the name of this scripting extension. Must not be null.
	 * 
	 * @return Non-null name string.
	 */
	public String getName();


	/**
	 * Returns the optional description of this scripting extension. May be null.
	 *
	 * @return Short textual description of this scripting extension.
	 */
	public String getDescription();


	/**
	 * Returns the configuration key/default value mapping of any additionally
	 * required configuration entries.
	 *
	 * @return Mapping of any configuration keys and their default values,
	 * or null for no such entry.
	 */
	public default Map<String, String> getConfigurationKeys()
	{
		// By default no extra configuration entries are required.
		return null;
	}


	/**
	 * Specifies whether there is documentation available for this scripting extension.
	 *
	 * @return True if there is documentation available for this scripting
	 * extension, otherwise false.
	 */
	public default boolean hasDocumentation()
	{
		return false;
	}


	/**
	 * Creates a new contribution of this scripting extension.
	 *
	 * @param context   Container object that contains all needed parameters
	 *                  to proceed with the contribution's creation and
	 *                  initialization.
	 *
	 * @return A new contribution provided by this extension.
	 *
	 * @throws ScriptEnvironmentException If an exception occurs while creating or
	 * initializing the contribution.
	 */
	public Contribution createContribution(ContributionContext context) throws ScriptEnvironmentException;


	/**
	 * Returns the list of classes to be imported into contributions of this extension
	 * by default. May be null.
	 *
	 * @return List of class names or null.
	 */
	public default List<String> getClassImports() {
		// These import defaults return null, not an empty list, so callers must handle null.
		return null;
	}


	/**
	 * Returns the list of packages to be imported into contributions of this extension
	 * by default. May be null.
	 *
	 * @return List of package names or null.
	 */
	public default List<String> getPackageImports() {
		return null;
	}


	/**
	 * Returns the list of static imports to be imported into contributions of this
	 * extension by default. For a single static import, the String pair should
	 * contain the class name and the method name. May be null.
	 *
	 * @return List of static imports or null.
	 */
	public default List<Pair<String, String>> getStaticImports() {
		return null;
	}


	/**
	 * Returns the list of static classes to be imported into contributions of this
	 * extension by default. May be null.
	 *
	 * @return List of class names or null.
	 */
	public default List<String> getStaticClassImports() {
		return null;
	}


	/**
	 * Determines whether the execution should be retried after the given throwable.
	 *
	 * @param t Throwable that might be retryable or not.
	 * @return True if the exception is retryable or false otherwise.
	 */
	public boolean shouldRetry(Throwable t);


	/**
	 * Shuts down this scripting extension.
	 */
	public void shutdown();



	/**
	 * A contribution created by this scripting extension.
	 */
	public static interface Contribution
	{

		/**
		 * Closes this contribution.
		 *
		 * @throws ScriptEnvironmentException If an exception occurs while
		 * closing this contribution.
		 */
		public void _close() throws ScriptEnvironmentException;

	}

}
