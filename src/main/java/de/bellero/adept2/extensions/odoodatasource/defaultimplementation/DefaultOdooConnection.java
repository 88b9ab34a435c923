package de.bellero.adept2.extensions.odoodatasource.defaultimplementation;

import de.bellero.adept2.extensions.odoodatasource.OdooConnection;
import de.bellero.adept2.extensions.odoodatasource.OdooException;
import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A connection for interaction with an Odoo database. Provides methods to
 * {@link #create(String, Map) create}, {@link #read(String, int) read},
 * {@link #write(String, int, Map) write}, {@link #unlink(String, int) delete},
 * {@link #search(String, Collection) search} etc. in Odoo.
 */
public class DefaultOdooConnection implements OdooConnection {

    /**
     * The Odoo client used for interaction with the Odoo model endpoint.
     */
    protected final XMLRPCClient modelClient;

    /**
     * The Odoo database name to be used by this client.
     */
    private String database;

    /**
     * The UID of the authenticated Odoo user to be used by this client.
     */
    private int uid;

    /**
     * Password used for authentication with uid.
     */
    private String password;

    /**
     * Creates a new Odoo connection.
     *
     * @param client The Odoo client to be used for interaction with the Odoo
     * model endpoint.
     * @param database The Odoo database name to be used by this client.
     * @param uid The UID of the authenticated Odoo user to be used by this
     * client.
     * @param password The password used for authentication with uid.
     * @throws OdooException If connection setup failed.
     */
    public DefaultOdooConnection(XMLRPCClient client, String database, int uid, String password)
            throws OdooException {
        // The client is expected to point at the model endpoint. This class never authenticates;
        // it only reuses the given UID and password.
        this.modelClient = client;
        this.database = database;
        this.uid = uid;
        this.password = password;
    }

    /**
     * Closes the connection. Nothing needs to be freed.
     *
     * @throws OdooException Not thrown by this implementation.
     */
    @Override
    public void close() throws OdooException {
        // nothing to close in Odoo
    }

    /**
     * Executes a method on an Odoo object.
     *
     * @param model The name of the Odoo model/table whose object the method is
     * to be executed.
     * @param method The method name.
     * @param arguments The arguments for the method.
     * @param options Keyword arguments for the method.
     * @return The return value of the method call.
     * @throws OdooException If the method call failed.
     */
    @Override
    public Object execute(String model, String method,
            Collection<?> arguments, Map<String, Object> options)
            throws OdooException {
        // execute_kw always expects a positional list and a keyword map, so null inputs become
        // empty ones instead of being sent as nil.
        arguments = arguments == null ? Collections.emptyList() : arguments;
        options = options == null ? Collections.emptyMap() : options;

        try {
            // Every call carries database, UID and password, because the XML-RPC model endpoint
            // keeps no session between calls.
            Object ret = modelClient.call("execute_kw", database, uid, password,
                    model, method, arguments, options);
            return ret;
        } catch (XMLRPCException e) {
            // The XMLRPCException is kept as the cause. Naming the method and the model makes it
            // possible to locate the failing call.
            String msg = "Odoo execute failed for method: %s model: %s";
            throw new OdooException(String.format(msg, method, model), e);
        }
    }
}
