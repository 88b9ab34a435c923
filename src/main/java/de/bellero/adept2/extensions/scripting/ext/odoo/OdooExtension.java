package de.bellero.adept2.extensions.scripting.ext.odoo;

import de.bellero.adept2.extensions.scripting.common.AbstractScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.common.Configuration;
import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link ScriptingExtension} to access Odoo servers.
 * Please refer to the models provided by Odoo to see which operations are
 * supported.
 * 
 */
@SuppressWarnings("unchecked")
public class OdooExtension extends AbstractScriptingExtension {
	
	private static final String	CONF_URL		= "url";
	private static final String	CONF_DATABASE	= "database";
	private static final String	CONF_USERNAME	= "username";
	private static final String	CONF_PASSWORD	= "password";
	
	public OdooExtension() {
		super("odoo");
	}
	
	@Override
	public String getDescription() {
		return "access Odoo through a convenient API";
	}
	
	@Override
	public Map<String, String> getConfigurationKeys() {
		// A new map is built on each call, so callers may change it without affecting later calls.
		Map<String, String> keys = new HashMap<>();
		keys.put(CONF_URL, "The URL of the Odoo server.");
		keys.put(CONF_DATABASE, "The database or instance name.");
		keys.put(CONF_USERNAME, "The user name.");
		keys.put(CONF_PASSWORD, "The password or API key.");
		return keys;
	}
	
	@Override
	public boolean hasDocumentation() {
		return true;
	}
	
	@Override
	public Contribution createContribution(ContributionContext context) throws ScriptEnvironmentException {
		return new Odoo(context);
	}
	
	@Override
	public List<String> getClassImports() {
		// No import required since only simple values are used.
		return null;
	}
	
	/**
	 * Every failure goes straight to the caller; no exception type triggers a retry.
	 */
	@Override
	public boolean shouldRetry(Throwable ex) {
		// TODO: find exceptions for retrying.
		return false;
	}
	
	@Override
	public void shutdown() {}
	
	public class Odoo implements Contribution {
		
		private final Configuration	conf;
		private XMLRPCClient		commonClient, modelClient;
		private String				url, database, username, password;
		/**
		 * Null until authentication succeeds; every model call sends it.
		 */
		private Integer				uid;
		
		public Odoo(ContributionContext context) {
			// Only the configuration is kept here; nothing connects until the first model call.
			this.conf = context.getConfiguration();
		}
		
		/**
		 * Creates a new model entry for the given model name. The field values of the
		 * new entry can be set with the values list.
		 * 
		 * @param model
		 *            the name of the model for which the entry is created (e.g.
		 *            crm.case)
		 * @param values
		 *            a map with the field names and the values of the new entry.
		 * @return the database ID of the new entry.
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public int create(String model, Map<String, Object> values) throws XMLRPCException,
				ScriptExecutionException {
			// The map is the single positional argument. The result is unboxed to int, so a
			// non-integer reply fails on the cast.
			return (int) execute(model, "create", Arrays.asList(values));
		}
		
		/**
		 * Reads a single model entry with the given database id.
		 * 
		 * @param model
		 *            the model to search
		 * @param id
		 *            the database id of the entry
		 * @return the database entry or <code>null</code> if no entry was found
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Object read(String model, int id) throws XMLRPCException,
				ScriptExecutionException {
			Object[] read = read(model, Arrays.asList(id));
			// An empty result, e.g. for an unknown id, yields null instead of an exception.
			if (read.length == 0) {
				return null;
			} else {
				return read[0];
			}
		}
		
		/**
		 * Reads a single model entry with the given database id and only the given
		 * fields.
		 * 
		 * @param model
		 *            the model to search
		 * @param id
		 *            the database id of the entry
		 * @param fields
		 *            list of field names to read
		 * @return the database entry or <code>null</code> if no entry was found
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Object read(String model, int id, List<String> fields) throws XMLRPCException,
				ScriptExecutionException {
			Object[] read = read(model, Arrays.asList(id), fields);
			if (read.length == 0) {
				return null;
			} else {
				return read[0];
			}
		}
		
		/**
		 * Reads the model entries with the given database ids.
		 * 
		 * @param model
		 *            the model to search
		 * @param ids
		 *            list with the database ids
		 * @return the database entries
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Object[] read(String model, List<Integer> ids) throws XMLRPCException, ScriptExecutionException {
			// The id list is wrapped, so the server receives one positional argument that is the
			// whole list.
			return (Object[]) execute(model, "read", Arrays.asList(ids));
		}
		
		/**
		 * Reads the model entries with the given database ids and a selection of fields.
		 * 
		 * @param model
		 *            the model to search
		 * @param ids
		 *            list with the database ids
		 * @param fields
		 *            list of field names to read
		 * @return the database entries
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Object[] read(String model, List<Integer> ids, List<String> fields) throws XMLRPCException,
				ScriptExecutionException {
			prepareClients();
			Map<String, Object> options = new HashMap<>();
			// Null fields sends no "fields" keyword, so the server decides which fields to return.
			if (fields != null) {
				options.put("fields", fields);
			}
			return (Object[]) execute(model, "read", Arrays.asList(ids), options);
		}
		
		/**
		 * Updates the entry with the given database ID with the given values, where the
		 * value map contains the field names as keys.
		 * 
		 * @param model
		 *            the name of the model to search within
		 * @param id
		 *            the ID of the database entry
		 * @param values
		 *            values map, with the field names as keys
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public void write(String model, int id, Map<String, Object> values) throws XMLRPCException,
				ScriptExecutionException {
			// The id and the map are sent as two separate positional arguments.
			execute(model, "write", Arrays.asList(id, values));
		}
		
		/**
		 * Deletes the record with the given ID from the model.
		 * 
		 * @param model
		 *            the name of the model the record is in
		 * @param id
		 *            the ID of the record
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public void unlink(String model, int id) throws XMLRPCException, ScriptExecutionException {
			// The single id is wrapped into a one-element list and delegated.
			unlink(model, Arrays.asList(id));
		}
		
		/**
		 * Deletes the records with the given IDs from the model.
		 * 
		 * @param model
		 *            the name of the model the records are in
		 * @param ids
		 *            list of IDs
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public void unlink(String model, List<Integer> ids) throws XMLRPCException,
				ScriptExecutionException {
			execute(model, "unlink", Arrays.asList(ids));
		}
		
		/**
		 * Searches the database for records matching the domain filter.
		 * 
		 * @param model
		 *            the name of the model
		 * @param domainFilter
		 *            the filter for searching the database.
		 * @return the list of matching record IDs
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public List<Integer> search(String model, List<Object> domainFilter) throws XMLRPCException,
				ScriptExecutionException {
			// -1 for both leaves out offset and limit, so all matches are returned.
			return search(model, domainFilter, -1, -1);
		}
		
		/**
		 * Searches the database for records matching the domain filter.
		 * 
		 * @param model
		 *            the name of the model
		 * @param domainFilter
		 *            the filter for searching the database.
		 * @param offset
		 *            the offset used when retrieving results
		 * @param limit
		 *            the maximum number of records to return (default: all)
		 * @return the list of matching record IDs
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public List<Integer> search(String model, List<Object> domainFilter, int offset, int limit)
				throws XMLRPCException, ScriptExecutionException {
			prepareClients();
			Map<String, Object> options = new HashMap<>();
			// Negative values leave the keyword out entirely. Zero is still sent, so a limit of 0
			// goes to the server as 0 and does not mean "all".
			if (offset >= 0) {
				options.put("offset", offset);
			}
			if (limit >= 0) {
				options.put("limit", limit);
			}
			// The filter list is wrapped, so it arrives as one positional argument.
			Object[] r = (Object[]) execute(model, "search", Arrays.asList(domainFilter), options);
			List<Integer> result = new ArrayList<>(r.length);
			// Each returned id is cast to Integer; a non-integer element fails with a
			// ClassCastException.
			for (Object id : r) {
				result.add((Integer) id);
			}
			return result;
		}
		
		/**
		 * Search without pagination.
		 * 
		 * @param model
		 *            the name of the model
		 * @param domainFilter
		 *            the filter for searching the database.
		 * @return the matching data sets
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Object[] searchRead(String model, List<Object> domainFilter) throws XMLRPCException,
				ScriptExecutionException {
			// -1 for both means no pagination keywords are sent.
			return searchRead(model, domainFilter, -1, -1);
		}
		
		/**
		 * Search with pagination.
		 * 
		 * @param model
		 *            the name of the model
		 * @param domainFilter
		 *            the filter for searching the database.
		 * @param offset
		 *            the offset used when retrieving results
		 * @param limit
		 *            the maximum number of records to return (default: all)
		 * @return the matching data sets
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Object[] searchRead(String model, List<Object> domainFilter, int offset, int limit)
				throws XMLRPCException, ScriptExecutionException {
			return searchRead(model, domainFilter, offset, limit, null);
		}
		
		/**
		 * Search with pagination.
		 * 
		 * @param model
		 *            the name of the model
		 * @param domainFilter
		 *            the filter for searching the database.
		 * @param offset
		 *            the offset used when retrieving results
		 * @param limit
		 *            the maximum number of records to return (default: all)
		 * @param fields
		 *            optional list of field names to read (default: all)
		 * @return the matching data sets
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Object[] searchRead(String model, List<Object> domainFilter, int offset, int limit, List<String> fields)
				throws XMLRPCException, ScriptExecutionException {
			prepareClients();
			Map<String, Object> options = new HashMap<>();
			// Same rule as in search: only non-negative offset and limit are sent.
			if (offset >= 0) {
				options.put("offset", offset);
			}
			if (limit >= 0) {
				options.put("limit", limit);
			}
			// Null fields leaves the keyword out, so the server decides which fields to return.
			if (fields != null) {
				options.put("fields", fields);
			}
			return (Object[]) execute(model, "search_read", Arrays.asList(domainFilter), options);
		}
		
		/**
		 * Searches the database to get the number of records in the database.
		 * 
		 * @param model
		 *            the name of the model
		 * @return the number of records in the database
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Integer searchCount(String model) throws XMLRPCException, ScriptExecutionException {
			return searchCount(model, null);
		}
		
		/**
		 * Searches the database to get the number of records matching the given filter.
		 * 
		 * @param model
		 *            the name of the model
		 * @param domainFilter
		 *            the filter for searching the database.
		 * @return the number of records in the database
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Integer searchCount(String model, List<Object> domainFilter) throws XMLRPCException,
				ScriptExecutionException {
			// A null filter becomes an empty filter, so all records of the model are counted.
			if (domainFilter == null) {
				domainFilter = Collections.emptyList();
			}
			return (Integer) execute(model, "search_count", Arrays.asList(domainFilter));
		}
		
		/**
		 * General RPC interface for method execution.
		 * 
		 * @param model
		 *            the (full) name of the model
		 * @param method
		 *            the name of the method inside the model
		 * @param arguments
		 *            the positional arguments of the method
		 * @return the result of the call
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Object execute(String model, String method, List<?> arguments) throws XMLRPCException,
				ScriptExecutionException {
			return execute(model, method, arguments, null);
		}
		
		/**
		 * General RPC interface for method execution with multiple arguments and a
		 * keyword argument.
		 * 
		 * @param model
		 *            the (full) name of the model
		 * @param method
		 *            the name of the method inside the model
		 * @param arguments
		 *            the positional arguments of the method
		 * @param options
		 *            the keyword arguments of the method
		 * @return the result of the call
		 * @throws XMLRPCException
		 * @throws ScriptExecutionException
		 */
		public Object execute(String model, String method, List<?> arguments, Map<String, Object> options)
				throws XMLRPCException, ScriptExecutionException {
			prepareClients();
			// Null arguments and options become empty collections, so the remote call always
			// receives a positional list and a keyword map.
			if (arguments == null) {
				arguments = Collections.emptyList();
			}
			if (options == null) {
				options = Collections.emptyMap();
			}
			// The array order matches execute_kw: database, user id, password, model, method,
			// positional arguments, keyword arguments. Every model call sends the password again.
			return modelClient.call("execute_kw", new Object[] { database, uid, password, model, method, arguments,
					options });
		}
		
		private void prepareClients() throws XMLRPCException, ScriptExecutionException {
			// The user id doubles as the initialization flag: configuration is read, clients are
			// built and authentication runs only while it is null. A failed authentication leaves
			// it null, so the next call repeats the whole setup.
			if (uid == null) {
				url = conf.getString(CONF_URL);
				database = conf.getString(CONF_DATABASE);
				username = conf.getString(CONF_USERNAME);
				password = conf.getString(CONF_PASSWORD);
				if (!url.endsWith("/")) {
					url += "/";
				}
				URL u;
				try {
					u = new URL(url + "xmlrpc/2/common");
					commonClient = new XMLRPCClient(u);
					u = new URL(url + "xmlrpc/2/object");
					modelClient = new XMLRPCClient(u);
				} catch (MalformedURLException ex) {
					throw new ScriptExecutionException("Odoo server URL is not a URL: " + url, ex);
				}
				// A rejected login comes back as Boolean.FALSE rather than as an exception, so it
				// is checked explicitly below.
				Object userId = commonClient.call("authenticate", database, username, password,
						Collections.emptyMap());
				if (Boolean.FALSE.equals(userId)) {
					String msg = "Failed to authenticate user '%s' at database '%s' and URL '%s'.";
					msg = String.format(msg, username, database, url);
					throw new ScriptExecutionException(msg);
				}
				// Any other result is cast to Integer, so a non-integer reply fails here with a
				// ClassCastException instead of a ScriptExecutionException.
				uid = (Integer) userId;
			}
		}
		
		@Override
		public void _close() {}
	}
}
