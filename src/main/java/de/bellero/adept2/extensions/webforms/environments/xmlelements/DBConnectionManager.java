/*
 * Keeps the DBConnection objects of one runtime context by connection id, creating each at most
 * once and closing all of them together. A second createConnection with an existing id is ignored,
 * so its element is not parsed and its queries are not registered again.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Element;

public class DBConnectionManager {

	public Map<String, DBConnection> connections;

	private final RuntimeContext rc;

	public DBConnectionManager( RuntimeContext rc ) {
		this.rc = rc;
		connections = new HashMap<>();
	}

	public void createConnection( String id, String name, Element connectionElement, Map<String, String> controlQueryMapping, Map<String, String> controlColumnMapping ) {
		if ( ! connections.containsKey( id ) ) {
			DBConnection newConnection = new DBConnection( id, name, connectionElement, controlQueryMapping, controlColumnMapping, rc );
			connections.put( id, newConnection );
		}
	}

	public DBConnection getConnection( String id ) {
		return connections.get( id );
	}
	
	/**
	 * When a close fails, a warning is logged and the loop goes on with the remaining connections.
	 */
	public void closeAll() {
		for ( DBConnection con : connections.values() ) {
			try {
				con.close();
			} catch ( SQLException ex ) {
				String msg = "Could not close connection '%s'.";
				msg = String.format( msg, con.getName() );				
				rc.getLogger().log( Level.WARNING, msg, ex );
			}
		}
	}
}
