/*
 * Gives scripts access to an Odoo server through an OdooConnection taken from an OdooDataSource
 * service. createContribution builds an Odoo contribution. Its constructor resolves the data
 * source from the serviceName key, using the default instance when the key is empty, and opens a
 * connection straight away; a failure there becomes a ScriptEnvironmentException. The contribution
 * keeps that single connection for its whole life: getConnection returns it, the deprecated
 * methods forward to it, and _close closes it and ignores errors.
 */
package de.bellero.adept2.extensions.scripting.ext.odoo;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.odoodatasource.OdooConnection;
import de.bellero.adept2.extensions.odoodatasource.OdooDataSource;
import de.bellero.adept2.extensions.odoodatasource.OdooException;
import de.bellero.adept2.extensions.scripting.common.AbstractScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.StringTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OdooExtension extends AbstractScriptingExtension
{
	private static final String CONF_SERVICE_NAME = "serviceName";

	public OdooExtension()
	{
		super("odoo");
	}

	@Override
	public String getDescription()
	{
		return "Provides access to Odoo through a convenient API.";
	}

	@Override
	public Map<String, String> getConfigurationKeys()
	{
		Map<String, String> keys = new HashMap<>();
		keys.put(CONF_SERVICE_NAME, "The service instance name of the ADEPT2 OdooDataSource to be used."
				+ " Can either be the simple name (e.g. OdooDataSource)"
				+ " or the full hierachical name (e.g. /OdooDataSource/OdooDataSource)."
				+ " If this name is specified, 'url' will be ignored; and"
				+ " properties like 'username' etc. will have no effect."
				+ " Leave empty to use default instance."
				+ " If neither a URL nor a service name are provided, the default OdooDataSource will be used.");
		return keys;
	}

	@Override
	public boolean hasDocumentation()
	{
		return true;
	}

	@Override
	public Contribution createContribution(ScriptingExtension.ContributionContext context) throws ScriptEnvironmentException
	{
		try
		{
			// The constructor already opens the connection, so server or lookup problems surface
			// here, when the contribution is created.
			return new Odoo(context);
		}
		catch (OdooException oe)
		{
			String msg = "Problems establishing a connection to the Odoo server.";
			throw new ScriptEnvironmentException(msg, oe);
		}
	}

	@Override
	public List<String> getClassImports()
	{
		// Returns null rather than an empty list; this extension adds no class imports.
		return null;
	}

	@Override
	public boolean shouldRetry(Throwable ex)
	{
		// No failure of any kind is retried for this extension.
		return false;
	}

	@Override
	public void shutdown()
	{
		// no shutdown behavior needed
	}

	/**
	 * An inner (non-static) class, so each instance belongs to an OdooExtension instance.
	 */
	public class Odoo implements ScriptingExtension.Contribution
	{
		private final SessionToken session;
		private final ServiceAccess serviceAccess;
		private final Configuration conf;

		/**
		 * Assigned only in the constructor and shared by every method below, including _close.
		 */
		private OdooConnection openConnection;

		public Odoo(ScriptingExtension.ContributionContext context) throws OdooException
		{
			this.session = context.getSession();
			this.serviceAccess = context.getServiceAccess();
			this.conf = context.getConfiguration();

			String serviceName = conf.getString(CONF_SERVICE_NAME);
			OdooDataSource dataSource = getOdooDataSource(serviceName);

			// Opened eagerly; any OdooException propagates to createContribution.
			openConnection = dataSource.getConnection();
		}

		/**
		 * Returns the same connection on every call and never opens a new one.
		 */
		public OdooConnection getConnection() throws OdooException
		{
			return openConnection;
		}

		/**
		 * An empty name selects the service of type OdooDataSource. A simple name such as Main
		 * becomes /OdooDataSource/Main, and a name containing a slash is used as given.
		 */
		private OdooDataSource getOdooDataSource(String serviceName) throws OdooException
		{
			try
			{
				OdooDataSource ret;

				if (!StringTools.hasValue(serviceName))
				{
					// Replaced only so that the error message below has a readable label when the
					// default lookup fails.
					serviceName = "default OdooDataSource";
					ret = serviceAccess.getServiceOfType(session, "OdooDataSource", OdooDataSource.class);
				}
				else
				{
					if (!serviceName.contains("/"))
					{
						serviceName = "/OdooDataSource/" + serviceName;
					}

					ret = serviceAccess.getService(session, serviceName, OdooDataSource.class);
				}

				return ret;
			}
			catch (ServiceNotKnownException ex)
			{
				String msg = "OdooDataSource with the service name '%s' not found.";
				msg = String.format(msg, serviceName);
				// Wrapped as OdooException so the constructor's throws clause covers it and
				// createContribution converts it into a ScriptEnvironmentException.
				throw new OdooException(msg, ex);
			}
		}

		@Override
		public void _close()
		{
			try
			{
				// Close errors are ignored, so disposing the contribution never throws for this
				// reason.
				openConnection.close();
			}
			catch (OdooException e)
			{
				// no need to take action here
			}
		}

		@Deprecated
		public int create(String model, Map<String, Object> values) throws OdooException
		{
			// This and the following deprecated methods delegate directly to the open connection,
			// passing along its results and its OdooException.
			return openConnection.create(model, values);
		}

		@Deprecated
		public Object read(String model, int id) throws OdooException
		{
			return openConnection.read(model, id);
		}

		@Deprecated
		public Object read(String model, int id, List<String> fields) throws OdooException
		{
			return openConnection.read(model, id, fields);
		}

		@Deprecated
		public Object[] read(String model, List<Integer> ids) throws OdooException
		{
			return openConnection.read(model, ids);
		}

		@Deprecated
		public Object[] read(String model, List<Integer> ids, List<String> fields) throws OdooException
		{
			return openConnection.read(model, ids, fields);
		}

		@Deprecated
		public void write(String model, int id, Map<String, Object> values) throws OdooException
		{
			openConnection.write(model, id, values);
		}

		@Deprecated
		public void unlink(String model, int id) throws OdooException
		{
			openConnection.unlink(model, id);
		}

		@Deprecated
		public void unlink(String model, List<Integer> ids) throws OdooException
		{
			openConnection.unlink(model, ids);
		}

		@Deprecated
		public List<Integer> search(String model, List<Object> domainFilter) throws OdooException
		{
			return openConnection.search(model, domainFilter);
		}

		@Deprecated
		public List<Integer> search(String model, List<Object> domainFilter, int offset, int limit) throws OdooException
		{
			return openConnection.search(model, domainFilter, offset, limit);
		}

		@Deprecated
		public Object[] searchRead(String model, List<Object> domainFilter) throws OdooException
		{
			return openConnection.searchRead(model, domainFilter);
		}

		@Deprecated
		public Object[] searchRead(String model, List<Object> domainFilter, int offset, int limit) throws OdooException
		{
			return openConnection.searchRead(model, domainFilter, offset, limit);
		}

		@Deprecated
		public Object[] searchRead(String model, List<Object> domainFilter, int offset, int limit, List<String> fields)
				throws OdooException
		{
			return openConnection.searchRead(model, domainFilter, offset, limit, fields);
		}

		@Deprecated
		public Integer searchCount(String model) throws OdooException
		{
			return openConnection.searchCount(model);
		}

		@Deprecated
		public Integer searchCount(String model, List<Object> domainFilter) throws OdooException
		{
			return openConnection.searchCount(model, domainFilter);
		}

		@Deprecated
		public Object execute(String model, String method, List<?> arguments) throws OdooException
		{
			return openConnection.execute(model, method, arguments);
		}

		@Deprecated
		public Object execute(String model, String method, List<?> arguments, Map<String, Object> options)
				throws OdooException
		{
			return openConnection.execute(model, method, arguments, options);
		}
	}

}
