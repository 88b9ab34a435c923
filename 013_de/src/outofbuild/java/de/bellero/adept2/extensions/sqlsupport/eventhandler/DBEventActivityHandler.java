/*
 * Handles database result-set events that no earlier handler has consumed, and runs the activity
 * registered for each event's source. Under a lock on the inherited contexts map, it looks up the
 * session context registered for the source ID and starts that activity through the event manager.
 * After a successful start it passes the result set to processResultSet to fill the activity's
 * output parameters. It then reports the activity as closed or failed to the runtime environment
 * and finally calls remove for the source ID. Errors before or during the start are thrown as
 * EventHandlingException. Errors after the start are turned into application failures.
 */
package de.bellero.adept2.extensions.sqlsupport.eventhandler;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.eventmanager.ActivityEventManager;
import de.bellero.adept2.core.eventmanager.common.AbstractActivityEventHandler;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.extensions.sqlsupport.DatabaseComponentHelpers;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.ResultSetEvent;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.types.Pair;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;

import org.apache.commons.configuration.Configuration;

/**
 * This class handles {@link ResultSetEvent}s. For each event the registered
 * activity of the event source is started, the result set is written to its
 * output parameters and the activity is closed (or failed).
 */
public class DBEventActivityHandler extends AbstractActivityEventHandler {
	
	/**
	 * Supplies both the activity start and the runtime environment used for close and fail
	 * reports. It is never null, because the constructor checks it.
	 */
	protected final ActivityEventManager eventManager;
	

	public DBEventActivityHandler(Configuration conf,
			ActivityEventManager eventManager, Registry registry) {
		
		super(registry, true, false);
		
		// handleEvent dereferences eventManager without further checks, so null is rejected here
		// instead of failing later on the first event.
		ArgChecks.checkForNull(eventManager, "eventManager");
		
		this.eventManager = eventManager;
		
	}
	
	/**
	 * Returns false for events that are not ResultSetEvents or that are already consumed. Returns
	 * true once the activity has started, even if processing then fails the activity. Throws if
	 * the source is not registered or the start does not succeed.
	 */
	@Override
	public boolean handleEvent(Event eve, boolean consumed)
			throws EventHandlingException {
		
		boolean ret = false;
		
		if (eve instanceof ResultSetEvent && ! consumed) {
			
			ResultSetEvent event = (ResultSetEvent) eve;
			String sourceID = event.getSourceID();
			
			Pair<SessionToken, SimpleSessionContext> newContext;
			Exception innerException = null;
			String msg;
			
			try {
				
        // The containsKey check, the get and the start happen together while holding the lock on
        // contexts, so threads that also lock it cannot change this registration in between.
        synchronized (contexts) {
					
          String msg1 = "Try to get context for source '%s'.";
          msg1 = String.format(msg1, sourceID);
					logger.finer(msg1);
					
					// This throw and the start failures below happen before the try whose finally
					// calls remove, so on these paths the source registration is left in place.
					if (!contexts.containsKey(sourceID)) {
						
						msg1 = "The activity for event '%s/%s/%s/%s' (service: '%s') is not registered. Cannot handle it.";
						msg1 = String.format(msg1, eve.getEventType(),
								eve.getSourceType(), sourceID, eve.getID(),
								Arrays.toString(eve.getEventManager()));
						
						throw new EventHandlingException(msg1);
						
					}
					
					SimpleSessionContext oldContext = contexts.get(sourceID);
					EBPInstanceReference activity = oldContext
							.getEBPInstanceReference();
					
					msg1 = "Start activity '%s' with source '%s'.";
					msg1 = String.format(msg1, activity, sourceID);
					logger.finest(msg1);
					
					// The returned pair holds the session token and the new session context; a
					// null result is handled below as a timeout.
					newContext = eventManager.startActivity(activity,
							ProcessConstants.ExecutionMode.PRODUCTION);
					
				}
				
			} catch (InvalidActivityStateException iase) {
				String msg1 = "Could not start/resume activity for DB event '%s/%s/%s/%s' (service: '%s'). The activity has the wrong state. Maybe it has already been started and the corresponding worklist update is pending.";
				msg1 = String.format(msg1, eve.getEventType(),
						eve.getSourceType(), sourceID, eve.getID(),
						Arrays.toString(eve.getEventManager()));
				throw new EventHandlingException(msg1, iase);
			} catch (InvalidInstanceStateException iise) {
				String msg1 = "Could not start/resume activity for DB event '%s/%s/%s/%s'  (service: %s). The corresponding instance has an invalid state for activity execution. Maybe the corresponding worklist update is pending.";
				msg1 = String.format(msg1, eve.getEventType(),
						eve.getSourceType(), sourceID, eve.getID(),
						Arrays.toString(eve.getEventManager()));
				throw new EventHandlingException(msg1, iise);
			} catch (InterruptedException ie) {

				msg = "Could not start/resume activity for DB event '%s/%s/%s/%s' (service: %s) since "
						+ "the runtime service is terminating. Try again later.";
				msg = String.format(msg, eve.getEventType(),
						eve.getSourceType(), sourceID, eve.getID(),
						Arrays.toString(eve.getEventManager()));
				throw new EventHandlingException(msg, ie);

			}
			
			if (newContext == null) {
				
				msg = "Could not start/resume activity for DB event '%s/%s/%s/%s' (service: %s). A timeout elasped when waiting "
						+ "for the start/resume of the activity. The activity may be in the wrong state now. Please check and reset "
						+ "it if appropriate.";
				msg = String.format(msg, eve.getEventType(),
						eve.getSourceType(), sourceID, eve.getID(),
						Arrays.toString(eve.getEventManager()));
				throw new EventHandlingException(msg);
				
			}
			
			// From here on the event counts as handled. Every later error is reported against the
			// started activity instead of being thrown.
			ret = true;
			SessionToken session = newContext.getFirst();
			SimpleSessionContext context = newContext.getSecond();
			
			try {
				
				// The inner try turns processing errors into applicationFailed reports. The outer
				// try catches UnknownSessionException from either the close or the fail report.
				try {
					
					processResultSet(event.getResultSet(),
							context.getActivityInstance(),
							context.getDataContext());
					
					// The activity is closed only after all output parameters have been written
					// into its data context.
					RemoteRuntimeEnvironment environment = eventManager
							.getRuntimeEnvironment();
					
					environment.applicationClosed(session,
							context.getSessionID(), context.getDataContext());
					
				} catch (SQLException sqle) {
					
					// Recording the cause lets the outer handler tell whether a close or a fail
					// was being reported when the session turned out to be unknown.
					innerException = sqle;
					msg = "An SQL exception occurred when handling the DB event '%s/%s/%s/%s' (service: %s). We fail the corresponding activity.";
					msg = String.format(msg, eve.getEventType(),
							eve.getSourceType(), sourceID, eve.getID(),
							Arrays.toString(eve.getEventManager()));
					
					eventManager
							.getRuntimeEnvironment()
							.applicationFailed(
									session,
									context.getSessionID(),
									msg,
									"BelleRo:SQLSupport:ActivityEventHandler:ResultSet:SQLException",
									1300001L,
									context.getDataContext());
					
				} catch (ApplicationEnvironmentException aee) {
					
					innerException = aee;
					eventManager.getRuntimeEnvironment().applicationFailed(
							session, context.getSessionID(), aee.getMessage(),
							"BelleRo:SQLSupport:ActivityEventHandler:ApplicationEnvironmentException",
							aee.getErrorCode(),
							context.getDataContext());
					
				} catch (ApplicationFailedException afe) {
					
					// The state and error code come from the exception itself. For an empty result
					// set from processResultSet, these are "...MandatoryOutputParameterRequired"
					// and 1100005.
					innerException = afe;
					eventManager.getRuntimeEnvironment().applicationFailed(
							session, context.getSessionID(), afe.getMessage(),
							afe.getState(), afe.getErrorCode(),
							context.getDataContext());
					
				}
				
			} catch (UnknownSessionException use) {
				
				String innerMsg;
				
				// When a failure was being reported, its message and stack trace are appended so
				// the log shows both the session error and the original cause.
				if (innerException != null) {
					
					innerMsg = " Inner exception causing the failing: %s.\n%s";
					innerMsg = String.format(innerMsg,
							innerException.getMessage(), StackTraceTools
									.stackTraceToString(innerException));
					
				} else {
					innerMsg = "";
				}
				
				msg = "Could not %s activity when handling the DB event '%s/%s/%s/%s' (service: %s). The activity is running "
						+ "but we handle the event and terminate the activity. The activity is in the wrong state now. Please "
						+ "reset it.%s";
				msg = String.format(msg,
						innerException == null ? "close" : "fail",
						eve.getEventType(), eve.getSourceType(), sourceID,
						eve.getID(), Arrays.toString(eve.getEventManager()),
						innerMsg);
				// Logged rather than rethrown, so handleEvent still returns true and the finally
				// block below still runs.
				logger.log(Level.SEVERE, msg, use);
			} finally {
				
				// Runs after any start that succeeded, whether closing, failing or reporting
				// threw.
				remove(sourceID);
				
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Throws ApplicationFailedException when the result set has no rows but some non-optional
	 * output parameter maps a column. Example: an empty result and one mandatory parameter with
	 * ColumnName set cause a failure. If every mapped parameter is optional, the empty result is
	 * accepted and no outputs are written.
	 */
	protected void processResultSet(ResultSet rs, ActivityInstance activity,
			DataContext dataContext) throws SQLException {
		
		boolean hasMandatoryOutputParams = false;
		
		Collection<ProcessModelParameter> outParams = activity
				.getParameters(ActivityConstants.AccessType.WRITE);
		for (Parameter outputParam : outParams) {
			ActivityConfiguration conf = outputParam.getConfiguration();
			if (!outputParam.isOptional()) {
				if (conf.getString("ColumnIndex") != null
						|| conf.getString("ColumnName") != null) {
					hasMandatoryOutputParams = true;
					// One matching parameter is enough to decide, so the scan stops there.
					break;
				}

			}
		}

		// In JDBC, first() needs a scrollable result set and returns false when there are no rows.
		if (rs.first()) {
			
			DatabaseComponentHelpers.processResultSet(rs, outParams,
					dataContext, activity.getName());
			
		} else {
			
			/*
			 * Throw an exception when the result set has no rows but
			 * mandatory output parameters are mapped to columns
			 */
			if (hasMandatoryOutputParams) {

				String msg = "The result set produced by the SQL statement of activity '%s' does not contain any rows!";
				msg = String.format(msg, activity.getName());

				// This exception reaches the ApplicationFailedException catch in handleEvent,
				// which fails the activity with this state and code.
				throw new ApplicationFailedException(
						msg,
						"BelleRo:SQLSupport:ActivityEventHandler:MandatoryOutputParameterRequired",
						1100005L);
			}
		}
	}
	
}
