/*
 * Opens one database connection for a named data source and holds the queries that run on it. The
 * constructor reads the connection settings from the activity configuration and falls back to the
 * XML element for any that are missing. It registers every nested Query and the control mappings
 * with the runtime context's DataManager, then connects through the runtime's driver manager or a
 * naming lookup. Each inner Query rewrites its subtable references once when created. On execute
 * it puts current control values into its command text, runs it on the shared connection and
 * caches the result. DBConnectionManager.closeAll calls close to release the connection.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverNotFoundException;
import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.ConfigurationTools;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DBConnection {

	/**
	 * The match is reluctant, so "$a$ = $b$" yields the references "a" and "b" rather than one
	 * match spanning both.
	 */
	private static final Pattern REF_PATTERN = Pattern.compile("\\$(.*?)\\$");

	private String id;
	private String name;
	private String database;
	private String type;
	private String server;
	private String password;
	private String username;

	/**
	 * All queries of this connection share it; Query.execute returns an empty result while it is
	 * null.
	 */
	private Connection con;

	final RuntimeContext rc;

	/**
	 * Erstellt eine DB-Connection und führt ein Login mit Benutzername und
	 * Passwort am JDBC- Treiber durch.
	 */
	DBConnection( String id, String name, Element connectionElement, Map<String, String> controlQueryMapping,
			Map<String, String> controlColumnMapping, RuntimeContext rc ) {
		this.rc = rc;

		this.id = id;
		this.name = name;
		ActivityData activityData = rc.getActivityData();

		// Keys have the form DataSource.<name>.<Key>, e.g. DataSource.Sales.Server for the name
		// "Sales". A configured value wins, and the matching attribute of the XML element is read
		// only when the configuration returns null.
		String prefix = "DataSource." + name + ".";
		type = activityData.getConfString( prefix + "ServerType" );
		server = activityData.getConfString( prefix + "Server" );
		database = activityData.getConfString( prefix + "Database" );
		username = activityData.getConfString( prefix + "UserName" );
		password = activityData.getConfString( prefix + "Password" );

		if ( type == null ) {
			type = connectionElement.getAttribute( "type" );
		}
		if ( server == null ) {
			server = connectionElement.getAttribute( "server" );
		}
		if ( database == null ) {
			database = connectionElement.getAttribute( "database" );
		}
		if ( username == null ) {
			username = connectionElement.getAttribute( "username" );
		}
		if ( password == null ) {
			password = connectionElement.getAttribute( "password" );
		}
		
		if (password != null) {
			try {
				password = ConfigurationTools.parsePassword( password );
			}
			catch (GeneralSecurityException ex) {
			}
		}

		// getElementsByTagName finds Query elements at any depth below the connection element.
		// Queries are registered before any connection attempt, so they are already in the
		// DataManager when connecting fails.
		NodeList queryNodes = connectionElement.getElementsByTagName( "Query" );
		DataManager dm = rc.getDataManager();
		for ( int i = 0; i < queryNodes.getLength(); i++ ) {
			Element queryElement = (Element) queryNodes.item( i );
			String queryID = queryElement.getAttribute( "id" );
			String queryName = queryElement.getAttribute( "name" );
			String queryCommandText = queryElement.getAttribute( "commandtext" );
			Query query = new Query( queryID, queryName, queryCommandText );
			dm.addQuery( query );
			// controlQueryMapping maps control name to query name, so every control whose value
			// equals this query's name is bound to the same Query object.
			controlQueryMapping.entrySet().stream().filter( entry -> entry.getValue().equals( queryName ) ).map( e -> e.getKey() ).forEach( controlName -> dm.addControlQueryMapping( controlName, query ) );
		}
		controlColumnMapping.forEach( dm::addControlColumnMapping );

		// Error messages need a URL to show even when the failure happens before one is built, as
		// in the DataSource branch.
		String url = "<n/a>";
		try {
			DriverManager driverManager = rc.getSessionContext().getRuntimeEnvironment().getDriverManager();
			// Types are compared ignoring case, so "mysql" and "MySQL" take the same branch. Each
			// branch builds the JDBC URL from server and database, loads the driver class by name
			// through the runtime's DriverManager and then logs in with username and password.
			if ( type.equalsIgnoreCase( "MSSQL" ) ) {
				url = "jdbc:sqlserver://" + server + ";databaseName=" + database;
				driverManager.loadDriver( "com.microsoft.sqlserver.jdbc.SQLServerDriver" );
				con = driverManager.getConnection( url, username, password );
			} else if ( type.equalsIgnoreCase( "MySQL" ) ) {
				url = "jdbc:mysql://" + server + "/" + database;
				driverManager.loadDriver( "com.mysql.jdbc.Driver" );
				con = driverManager.getConnection( url, username, password );
			} else if ( type.equalsIgnoreCase( "Oracle" ) ) {
				url = "jdbc:oracle:thin:@//" + server + "/" + database;
				driverManager.loadDriver( "oracle.jdbc.OracleDriver" );
				con = driverManager.getConnection( url, username, password );
			} else if ( type.equalsIgnoreCase( "DB2" ) ) {
				url = "jdbc:db2://" + server + "/" + database;
				driverManager.loadDriver( "com.ibm.db2.jcc.DB2Driver" );
				con = driverManager.getConnection( url, username, password );
			} else if ( type.equalsIgnoreCase( "DB2_SystemI" ) ) {
				url = "jdbc:as400://" + server + "/" + database;
				driverManager.loadDriver( "com.ibm.as400.access.AS400JDBCDriver" );
				con = driverManager.getConnection( url, username, password );
			} else if ( type.equalsIgnoreCase( "PostgreSQL" ) ) {
				url = "jdbc:postgresql://" + server + "/" + database;
				driverManager.loadDriver( "org.postgresql.Driver" );
				con = driverManager.getConnection( url, username, password );
			} else if ( type.equalsIgnoreCase( "Derby" ) ) {
				if ( server.length() > 0 ) { // Network
					url = "jdbc:derby://" + server + "/" + database;
					driverManager.loadDriver( "org.apache.derby.jdbc.ClientDriver" );
				} else { // Embedded
					url = "jdbc:derby:" + database;
					driverManager.loadDriver( "org.apache.derby.jdbc.EmbeddedDriver" );
				}
				con = driverManager.getConnection( url, username, password );
			} else if ( type.equalsIgnoreCase( "H2" ) ) {
				url = "jdbc:h2:tcp://" + server + "/" + database;
				driverManager.loadDriver( "org.h2.Driver" );
				con = driverManager.getConnection( url, username, password );
			} else if ( type.equalsIgnoreCase( "Caché" ) || type.equalsIgnoreCase( "Cache" ) ) {
				url = "jdbc:Cache://" + server + "/" + database;
				driverManager.loadDriver( "com.intersys.jdbc.CacheDriver" );
				con = driverManager.getConnection( url, username, password );
			} else if ( type.equalsIgnoreCase( "IRIS" ) ) {
				url = "jdbc:IRIS://" + server + "/" + database;
				driverManager.loadDriver( "com.intersystems.jdbc.IRISDriver" );
				con = driverManager.getConnection( url, username, password );
			} else if ( type.equalsIgnoreCase( "DataSource" ) ) {
				// Get naming context
				Context ctx = new InitialContext();

				// It is expected, that the logical name of a javax.sql.DataSource is
				// specified in the server-field of data source element in the workflow model
				Object object = ctx.lookup( server );
				// Username, password and database are not used for this type. A null lookup result
				// also fails this check and is reported with null as its class name.
				if ( ! (object instanceof DataSource) ) {
					String msg = "The object referenced by the logical name '%s' is no javax.sql.DataSource: %s";
					msg = String.format( msg, server, object == null ? null : object.getClass().getName() );
					throw new ApplicationEnvironmentException( msg, 0L );
				}
				DataSource dataSource = (DataSource) object;
				con = dataSource.getConnection();
			} else {
				throw new ApplicationFailedException( "Unknown database type: " + type, "", 0L );
			}
		} catch ( DriverNotFoundException ex ) {
			String conInfo = "Could not connect to the database [ConnectionURL='%s'; UserName='%s']. The driver was not found.";
			conInfo = String.format( conInfo, url, username );
			throw new ApplicationFailedException( conInfo, "", 0L, ex );
		} catch ( SQLException ex ) {
			// The message names the URL and user but not the password.
			String conInfo = "Could not connect to the database [ConnectionURL='%s'; UserName='%s'].";
			conInfo = String.format( conInfo, url, username );
			throw new ApplicationFailedException( conInfo, "", 0L, ex );
		} catch ( NamingException ex ) {
			String msg = "Could not connect to the database. Failed to retrieve the DataSource by its logical name '%s'.";
			msg = String.format( msg, server );
			throw new ApplicationEnvironmentException( msg, 0L, ex );
		} catch ( Exception ex ) {
			String conInfo = "Could not connect to the database [ConnectionURL='%s'; UserName='%s']. The driver was not found.";
			conInfo = String.format( conInfo, url, username );
			throw new ApplicationFailedException( conInfo, "", 0L, ex );
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Called by DBConnectionManager.closeAll for each registered connection.
	 */
	void close() throws SQLException {
		con.close();
	}

	/**
	 * An inner class, so every query reads the enclosing connection's runtime context, database
	 * type and connection.
	 */
	public class Query {

		private String id;
		private String name;
		private String commandText;

		private CachedQueryResult result;

		Query( String id, String name, String commandtext ) {
			this.id = id;
			this.name = name;
			
			// References to subtable columns written as "$view_column$" are rewritten to
			// "$view:column$". For example, with subtable view "Orders", "$Orders_Qty$" becomes
			// "$Orders:Qty$".
			Matcher matcher = REF_PATTERN.matcher(commandtext);
			StringBuffer s = new StringBuffer();
			
			ControlManager cm = rc.getControlManager();

			while (matcher.find()) {
				String refControl = matcher.group(1);
				String subtableView = cm.getSubtableViewForControl(refControl);
				// The character right after the view-name prefix must be an underscore. References
				// that do not qualify get no appendReplacement call, so appendTail copies them
				// unchanged.
				if (subtableView != null && refControl.charAt(subtableView.length()) == '_') {
					refControl = "$" + refControl.substring(0, subtableView.length()) + ":" 
							+ refControl.substring(subtableView.length() + 1) + "$";
					matcher.appendReplacement(s, Matcher.quoteReplacement(refControl));
				}
			}

			matcher.appendTail(s);
			
			commandText = s.toString();
			
		}

		public String getID() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getCommandText() {
			return commandText;
		}
		
		/**
		 * Text set here is stored as given, without the subtable rewrite the constructor applies.
		 */
		public void setCommandText( String commandText ) {
			this.commandText = commandText;
		}

		/**
		 * Each "$field$" is replaced by its value from controls. Inside the given subtable view
		 * the row is appended to the key, so "Orders:Qty" at row 3 is looked up as "Orders:Qty:3".
		 * A missing key throws an SQLException, and execute turns that into an empty result.
		 */
		private String replaceCommandText( Map<String, String> controls, String subtableView, int row ) throws SQLException {
			rc.getLogger().info( "replaceable fields: " + controls.toString() );
			
			Matcher matcher = REF_PATTERN.matcher(commandText);	
			StringBuffer s = new StringBuffer();

			while (matcher.find()) {				
				String fieldToReplace = matcher.group( 1 );

				String fieldToReplaceElement = fieldToReplace;
				if (subtableView != null && fieldToReplace.startsWith( subtableView )) {
					fieldToReplaceElement = fieldToReplace + ':' + row;
				}

				if ( ! controls.containsKey( fieldToReplaceElement ) ) {
					String msg = "Could not replace '%s' in query.";
					msg = String.format( msg, fieldToReplaceElement );
					throw new SQLException( msg );
				}

				String replacedValue = controls.get( fieldToReplaceElement );
				rc.getLogger().info( "Replaced Value: " + replacedValue );

				// quoteReplacement keeps "$" and "\" in values from being read as group references
				// by the matcher.
				matcher.appendReplacement(s, Matcher.quoteReplacement(escapeValue(replacedValue)));
			}
			
			matcher.appendTail(s);
			String sql = s.toString();
			
			// Variable replacement runs on the already substituted text, so it also sees the
			// inserted control values.
			sql = new VariableReplacer( rc ).replaceVariables( sql );
			return sql;
		}

		/**
		 * Single quotes are doubled for every database, so O'Brien becomes O''Brien. For MySQL,
		 * backslashes are doubled first, so a\b becomes a\\b.
		 */
		private String escapeValue( String value ) {
			String escaped = value;
			if ( type.equalsIgnoreCase( "MySQL" ) ) {
				escaped = escaped.replace( "\\", "\\\\" );
			}
			return escaped.replace( "'", "''" );
		}

		/**
		 * Returns names in order of appearance with duplicates kept, in their rewritten form such
		 * as "Orders:Qty".
		 */
		public List<String> getReferencedControls() {
			List<String> controls = new ArrayList<>();
			
			Matcher matcher = REF_PATTERN.matcher(commandText);
			while (matcher.find()) {			
				controls.add(matcher.group( 1 ));
			}

			return controls;
		}

		/**
		 * The result is stored in the query so getQueryResult returns it later. Any SQL failure,
		 * including an unresolved field, yields an empty CachedQueryResult instead of an
		 * exception.
		 */
		public CachedQueryResult execute( Map<String, String> fields, String subtableView, int row ) {
			Statement stmt = null;
			Level logLevel = Level.WARNING;
			try {
				if ( con == null ) {
					result = new CachedQueryResult();
					return result;
				}
				stmt = con.createStatement();
				
				// The level is chosen before substitution, so a failure caused by an empty field
				// value is logged at INFO rather than WARNING.
				if ( logAsInfo( fields, subtableView, row ) ) {
					logLevel = Level.INFO;
				}

				String replacedQuery = replaceCommandText( fields, subtableView, row );
				rc.getLogger().info( "replaced query: " + replacedQuery );
				ResultSet rs = stmt.executeQuery( replacedQuery );
				result = new CachedQueryResult( rs );
				rs.close();
				stmt.close();
				// Clearing stmt keeps the finally block from closing it a second time.
				stmt = null;

			} catch ( SQLException e ) {
				result = new CachedQueryResult();
				String msg = "Could not execute query.";
				rc.getLogger().log( logLevel, msg, e );
			} finally {
				if ( stmt != null ) {
					try {
						stmt.close();
					} catch ( SQLException e ) {
						// do nothing
					}
				}
			}
			return result;
		}

		public CachedQueryResult getQueryResult() {			
			return result;
		}
		
		/**
		 * Returns true only when every referenced control exists and at least one referenced value
		 * is null or empty. The first unknown control returns false at once.
		 */
		private boolean logAsInfo( Map<String, String> fields, String subtableView, int row ) {
			boolean emptyValueFound = false;
			Matcher matcher = REF_PATTERN.matcher(commandText);	
			
			while (matcher.find()) {				
				String fieldToReplace = matcher.group( 1 );

				String fieldToReplaceElement = fieldToReplace;
				// Existence is checked with the plain name, before the row suffix is added for
				// subtable fields.
				boolean controlExists = rc.getControlManager().controlExists( fieldToReplaceElement );
				
				if (subtableView != null && fieldToReplace.startsWith( subtableView )) {
					fieldToReplaceElement = fieldToReplace + ':' + row;
				}

				if ( ! controlExists ) {
					return false;
				}

				String value = fields.get( fieldToReplaceElement );
				if ( value == null || value.isEmpty() ) {
					emptyValueFound = true;
				}
			}
			return emptyValueFound;
		}
	}
}
