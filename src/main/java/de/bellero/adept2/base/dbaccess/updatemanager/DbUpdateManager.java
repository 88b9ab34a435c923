/*
 * Runs a chain of schema migrations for one named service. Updates are registered under their
 * source version, and registration also tracks the highest target version. performUpdates reads
 * the stored version from the connection and applies the update registered for it. It writes the
 * new version back and looks up the next step, until no update matches. If the chain stops below
 * the highest known target, a severe message is logged but no exception is thrown. Any other
 * failure is wrapped in UpdateException.
 */
package de.bellero.adept2.base.dbaccess.updatemanager;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbUpdateManager {
	
	/**
	 * One migration step from sourceVersion to targetVersion. Only the target is checked for being
	 * negative, so a negative source is allowed, and such updates run without any log messages.
	 */
	public static abstract class Update {
		
		private final int sourceVersion;
		private final int targetVersion;
		/**
		 * Set by registerUpdate to the manager's logger, so getLogger returns null before
		 * registration.
		 */
		private Logger logger;
		
		protected Update(int sourceVersion, int targetVersion) {
			ArgChecks.checkForNegative(targetVersion, "targetVersion");
			this.sourceVersion = sourceVersion;
			this.targetVersion = targetVersion;
		}
		
		public abstract void performUpdate(ExtendedConnection con) throws Exception;
		
		public final int getSourceVersion() {
			return sourceVersion;
		}
		
		public final int getTargetVersion() {
			return targetVersion;
		}
		
		protected Logger getLogger() {
			return logger;
		}
	}
	
	
	
	protected final String serviceName;
	protected final Logger logger;
	protected final Map<Integer, Update> updates = new HashMap<>();
	/**
	 * Stays -1 while nothing is registered, so performUpdates then never reports a missing path.
	 */
	private int latestVersion = -1;
	
	
	
	public DbUpdateManager(Class<?> serviceInterface, Logger logger) {
		this(serviceInterface.getSimpleName(), logger);
	}
	
	public DbUpdateManager(String serviceName, Logger logger) {
		ArgChecks.checkForNull(serviceName, "serviceName");
		
		this.serviceName = serviceName;
		// A null logger falls back to one obtained for this manager.
		this.logger = logger != null ? logger : LoggerTools.getLogger(this);
	}
	
	public void registerUpdate(Update update) {
		ArgChecks.checkForNull(update, "update");
		
		// Only one step may start at each version, which keeps the update path unambiguous.
		if(updates.containsKey(update.getSourceVersion())) {
			String msg = "there's already a registered update for source version %d";
			msg = String.format(msg, update.getSourceVersion());
			throw new IllegalArgumentException(msg);
		}
		
		// For example, registering 0→1 and then 1→3 leaves latestVersion at 3.
		latestVersion = Math.max(latestVersion, update.getTargetVersion());
		updates.put(update.getSourceVersion(), update);
		update.logger = logger;
	}
	
	public int getLatestVersion() {
		return latestVersion;
	}
	
	public void performUpdates(ExtendedConnection con) throws UpdateException {
		try {
			int currentVersion = con.getSchemaVersion(serviceName);
			Update update = updates.get(currentVersion);
			// Trace with updates {0→1, 1→3} and a stored version of 1: applies 1→3, stores 3,
			// finds no update keyed 3, and stops.
			while(update != null) {
				if(update.getSourceVersion() >= 0) {
					String msg = "Performing database schema update of %s from version %d to %d.";
					msg = String.format(msg, serviceName, update.getSourceVersion(), update.getTargetVersion());
					logger.warning(msg);
				}
				
				try {
					update.performUpdate(con);
				} catch(Exception ex) {
					if(update.getSourceVersion() >= 0) {
						String msg = "Database schema update of %s from version %d to %d failed.";
						msg = String.format(msg, serviceName, update.getSourceVersion(), update.getTargetVersion());
						logger.log(Level.SEVERE, msg, ex);
					}
					
					throw ex;
				}
				
				currentVersion = update.getTargetVersion();
				// The version is stored after each step, so progress already made is kept if a
				// later step fails.
				con.setSchemaVersion(serviceName, currentVersion);
				update = updates.get(currentVersion);
			}
			
			if(currentVersion < getLatestVersion()) {
				String msg = "No update path found for %s to update database schema from version %d to %d.";
				msg = String.format(msg, serviceName, currentVersion, getLatestVersion());
				logger.log(Level.SEVERE, msg);
			}
		} catch(UpdateException ex) {
			throw ex;
		} catch(Exception ex) {
			String msg = "Updating the database schema failed.";
			throw new UpdateException(msg, ex);
		}
	}
}
