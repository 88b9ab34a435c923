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

        keys.put(CONF_SERVICE_NAME, "The service instance name of the ADEPT2 OdooDataSource to be used. "
            + "Can either be the simple name (e.g. OdooDataSource) "
            + "or the full hierachical name (e.g. /OdooDataSource/OdooDataSource). "
            + "If this name is specified, 'url' will be ignored; and properties like 'username' etc. will have no effect. "
            + "Leave empty to use default instance. If neither a URL nor a service name are provided, "
            + "the default OdooDataSource will be used.");

        return keys;
    }

    @Override
    public boolean hasDocumentation()
    {
        return true;
    }

    @Override
    public Contribution createContribution(ContributionContext context) throws ScriptEnvironmentException
    {
        try
        {
            return new Odoo(context);
        } catch (OdooException oe)
        {
            // The same message is used for a missing data source and for a failed connection. The
            // wrapped OdooException tells which one occurred.
            String msg = "Problems establishing a connection to the Odoo server.";
            throw new ScriptEnvironmentException(msg, oe);
        }
    }

    @Override
    public List<String> getClassImports()
    {
        // No class imports are contributed by this extension.
        return null;
    }

    @Override
    public boolean shouldRetry(Throwable ex)
    {
        // This returns false for every throwable, so a failed contribution is never retried,
        // including one caused by a connection that could not be opened.
        boolean retry = false;

        /*
         * No transient exceptions known
         */

        return retry;
    }

    @Override
    public void shutdown()
    {
        // nothing to do here
    }

    /**
     * Each instance belongs to one contribution context. It keeps that context's session for the
     * service lookup and owns the single connection it opens.
     */
    public class Odoo implements ScriptingExtension.Contribution
    {
        private final SessionToken session;
        private final ServiceAccess serviceAccess;
        private final Configuration conf;
        private OdooConnection openConnection;

        /**
         * The session and service access are kept only for the lookup made during construction.
         * The configuration is read once, here.
         */
        public Odoo(ContributionContext context) throws OdooException
        {
            this.session = context.getSession();
            this.serviceAccess = context.getServiceAccess();
            this.conf = context.getConfiguration();

            // The only setting read here is the service name. A missing value is passed on to the
            // default lookup below.
            String serviceName = conf.getString(CONF_SERVICE_NAME);

            // establish a connection right at start
            openConnection = this.getOdooDataSource(serviceName).getConnection();
        }

        /**
         * @param serviceName the simple or hierarchical service name; empty for the default instance
         * @return the OdooDataSource with an ADEPT2 service name specified in
         * serviceName
         */
        private OdooDataSource getOdooDataSource(String serviceName) throws OdooException
        {
            OdooDataSource ret;

            try
            {
                // Null and empty names both fall back to the lookup by type, which returns the
                // default instance.
                if (!StringTools.hasValue(serviceName))
                {
                    // This label is assigned only so that a failed default lookup produces a
                    // readable error message instead of one quoting an empty or null name.
                    serviceName = "default OdooDataSource";
                    ret = this.serviceAccess.getServiceOfType(this.session, "OdooDataSource", OdooDataSource.class);
                }
                else
                {
                    // if no "/" is present, this is definitely not a hierarchical name, so we assume that the user only
                    // specified the simple
                    // name
                    if (!serviceName.contains("/"))
                    {
                        // A name without "/" is treated as simple and placed under the
                        // OdooDataSource node, e.g. "MyOdoo" becomes "/OdooDataSource/MyOdoo". Any
                        // name containing "/" is passed through unchanged, even one with a single
                        // leading slash.
                        serviceName = "/OdooDataSource/" + serviceName;
                    }
                    ret = this.serviceAccess.getService(this.session, serviceName, OdooDataSource.class);
                }
            } catch (ServiceNotKnownException ex)
            {
                // At this point serviceName holds the expanded or substituted name, so the message
                // shows the name that was actually looked up, not the configured one.
                String msg = "OdooDataSource with the service name '%s' not found.";
                msg = String.format(msg, serviceName);
                // The lookup failure is rethrown as an OdooException so that the constructor, and
                // through it createContribution, reports a missing service the same way as a
                // connection failure.
                throw new OdooException(msg, ex);
            }

            return ret;
        }

        public OdooConnection getConnection() throws OdooException
        {
            // This returns the same connection on every call, for the whole life of this
            // contribution. After _close it still returns that connection, which is then closed.
            return openConnection;
        }

        @Override
        public void _close()
        {
            try
            {
                // Closing errors are swallowed, so _close never throws, even if the connection
                // cannot be closed cleanly.
                openConnection.close();
            } catch (OdooException e)
            {
                // close() may throw; there is nothing left to do about it here
            }
        }

        /*
         * The following methods delegate to the connection of this class.
         */

        /**
         * See {@link OdooConnection#create(String, Map)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public int create(String model, Map<String, Object> values) throws OdooException
        {
            // The deprecated methods below add no checks or conversions. Their arguments, results
            // and exceptions are exactly those of the held connection, including after it has been
            // closed.
            return openConnection.create(model, values);
        }

        /**
         * See {@link OdooConnection#read(String, int)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Object read(String model, int id) throws OdooException
        {
            return openConnection.read(model, id);
        }

        /**
         * See {@link OdooConnection#read(String, int, List)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Object read(String model, int id, List<String> fields) throws OdooException
        {
            return openConnection.read(model, id, fields);
        }

        /**
         * See {@link OdooConnection#read(String, List)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Object[] read(String model, List<Integer> ids) throws OdooException
        {
            return openConnection.read(model, ids);
        }

        /**
         * See {@link OdooConnection#read(String, List, List)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Object[] read(String model, List<Integer> ids, List<String> fields) throws OdooException
        {
            return openConnection.read(model, ids, fields);
        }

        /**
         * See {@link OdooConnection#write(String, int, Map)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public void write(String model, int id, Map<String, Object> values) throws OdooException
        {
            openConnection.write(model, id, values);
        }

        /**
         * See {@link OdooConnection#unlink(String, int)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public void unlink(String model, int id) throws OdooException
        {
            openConnection.unlink(model, id);
        }

        /**
         * See {@link OdooConnection#unlink(String, List)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public void unlink(String model, List<Integer> ids) throws OdooException
        {
            openConnection.unlink(model, ids);
        }

        /**
         * See {@link OdooConnection#search(String, List)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public List<Integer> search(String model, List<Object> domainFilter) throws OdooException
        {
            return openConnection.search(model, domainFilter);
        }

        /**
         * See {@link OdooConnection#search(String, List, int, int)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public List<Integer> search(String model, List<Object> domainFilter, int offset, int limit) throws OdooException
        {
            return openConnection.search(model, domainFilter, offset, limit);
        }

        /**
         * See {@link OdooConnection#searchRead(String, List)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Object[] searchRead(String model, List<Object> domainFilter) throws OdooException
        {
            return openConnection.searchRead(model, domainFilter);
        }

        /**
         * See {@link OdooConnection#searchRead(String, List, int, int)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Object[] searchRead(String model, List<Object> domainFilter, int offset, int limit) throws OdooException
        {
            return openConnection.searchRead(model, domainFilter, offset, limit);
        }

        /**
         * See {@link OdooConnection#searchRead(String, List, int, int, List)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Object[] searchRead(String model, List<Object> domainFilter, int offset, int limit, List<String> fields) throws OdooException
        {
            return openConnection.searchRead(model, domainFilter, offset, limit, fields);
        }

        /**
         * See {@link OdooConnection#searchCount(String)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Integer searchCount(String model) throws OdooException
        {
            return openConnection.searchCount(model);
        }

        /**
         * See {@link OdooConnection#searchCount(String, List)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Integer searchCount(String model, List<Object> domainFilter) throws OdooException
        {
            return openConnection.searchCount(model, domainFilter);
        }

        /**
         * See {@link OdooConnection#execute(String, String, List)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Object execute(String model, String method, List<?> arguments) throws OdooException
        {
            return openConnection.execute(model, method, arguments);
        }

        /**
         * See {@link OdooConnection#execute(String, String, List, Map)}
         * 
         * @deprecated use {@link Odoo#getConnection()} and call the method directly on the OdooConnection
         * object.
         */
        @Deprecated
        public Object execute(String model, String method, List<?> arguments, Map<String, Object> options) throws OdooException
        {
            return openConnection.execute(model, method, arguments, options);
        }
    }
}
