/*
 * Writes the rows carried by a database event into the output parameters of the activity the event
 * belongs to. canHandle admits only unconsumed MemoryResultSetEvent or ResultSetEvent instances,
 * and only while the current thread is not interrupted. processEvent then opens an ActivityData
 * for the activity and passes the event's result set to DatabaseComponentHelpers, which maps its
 * columns onto output parameters. A JDBC result set with no first row is an error only when a
 * mandatory output parameter is configured with ColumnIndex or ColumnName. processEvent returns
 * the configured IsConsuming flag.
 */
package de.bellero.adept2.extensions.sqlsupport.eventhandler;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.ActivityEventManager;
import de.bellero.adept2.core.eventmanager.common.AbstractActivityEventHandler;
import de.bellero.adept2.extensions.sqlsupport.common.DatabaseComponentHelpers;
import de.bellero.adept2.model.common.MemoryResultSet;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.MemoryResultSetEvent;
import de.bellero.adept2.model.events.ResultSetEvent;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.Configuration;

/**
 * The class handles a MemoryResultSetEvent or a ResultSetEvent by writing
 * the event's result set to the handled activity's output parameters. Normally
 * an event handler does not consume events.<br>
 * <br>
 * It provides the following configuration properties:
 * <dl>
 * <dt>IsConsuming</dt>
 * <dd>Whether the handler consumes events or not. Normally this is FALSE.</dd>
 * <dt>IsCritical</dt>
 * <dd>Whether the handler is critical and problems handling an event should
 * abort all handling of the current event. Normally this is TRUE.</dd>
 * </dl>
 */
@ConfigurationDescription(properties = {
	@Property(name = DBEventActivityHandler.CONF_IS_CRITICAL,
		type = Property.Type.BOOLEAN,
		defaultValue = "true",
		description = "Whether the event handler is critical and problems handling the event should abort all handling of the current event."),
	@Property(name = DBEventActivityHandler.CONF_IS_CONSUMING,
		type = Property.Type.BOOLEAN,
		defaultValue = "false",
		description = "Whether the event handler is is consuming and therefore additional handlers may not consume it again. Usually an activity handler does not consume."),
	@Property(name = "ColumnIndex",
		documentationOnly = true,
		type = Property.Type.LONG,
		description = "This is a configuration value at an output parameter of the corresponding activity. "
			+ "This zero-based index refers to the column in the result set of which to store the value in the corresponding output parameter."),
	@Property(name = "ColumnName",
		documentationOnly = true,
		type = Property.Type.STRING,
		description = "This is a configuration value at an output parameter of the corresponding activity. "
			+ "The name refers to the column in the result set of which to store the value in the corresponding output parameter.")
	})
public class DBEventActivityHandler 
extends AbstractActivityEventHandler 
{
	/*
	 * ######################### CONSTANTS #########################
	 */
	
	public static final String CONF_IS_CRITICAL = "IsCritical";
	// Both flag keys are read once in the constructor and handed to the base class.
	public static final String CONF_IS_CONSUMING = "IsConsuming";
	
	
	/*
	 * ######################### CONSTRUCTORS & INIT #########################
	 */
	
	/**
	 * Creates the handler with the given configuration.
	 */
	public DBEventActivityHandler(Configuration conf, ActivityEventManager eventManager, Registry registry) 
	{
		// getBoolean is called without a fallback value, so the given Configuration has to hold
		// both IsConsuming and IsCritical; Commons Configuration throws when such a key is absent.
		super(
				registry,
				true,
				conf.getBoolean(CONF_IS_CONSUMING),
				conf.getBoolean(CONF_IS_CRITICAL),
				eventManager
		);
	}

	
	/*
	 * ######################### IMPLEMENTING ABSTRACT METHODS #########################
	 */

	@Override
	public boolean canHandle(Event event, boolean consumed) 
	{
		// Rejects an event that an earlier handler has already consumed, and rejects every event
		// once the current thread's interrupt flag is set.
		return 	((event instanceof MemoryResultSetEvent) || (event instanceof ResultSetEvent))
				&& (!consumed)
				&& (!Thread.currentThread().isInterrupted());
	}

	// SneakyThrows lets checked exceptions raised in the body, or by closing the ActivityData,
	// leave without a throws clause.
	@Override
	@SneakyThrows
	protected boolean processEvent(Event event, ActivityInstance activity, DataContext dataContext)
	{
		String msg = "Processing result set for activity '%s/%s/%s/%s' while handling DB event.";
		msg = String.format(msg,
				activity.getExecutableComponentName(),
				activity.getOperationName(),
				activity.getActivityName(),
				activity.getID());
		logger.finest(msg);
	
		// try-with-resources closes the ActivityData on every exit from this block, whether normal
		// or through one of the exceptions thrown below.
		try (ActivityData activityData = 
				new ActivityData(activity, dataContext, logger)) 
		{
			// Set when at least one non-optional output parameter has a ColumnIndex or ColumnName
			// write configuration and so expects a value from the result set; the loop stops at
			// the first such parameter. The flag is read only when there is no row to map.
			boolean hasMandatoryOutputParams = false;
			for(Parameter param : activityData.getOutputParams())
			{
				if (!param.isOptional() && 
						(activityData.hasParamConf(ActivityConstants.AccessType.WRITE, param.getName(), "ColumnIndex") 
								|| activityData.hasParamConf(ActivityConstants.AccessType.WRITE, param.getName(), "ColumnName")))
				{
					hasMandatoryOutputParams = true;
					break;
				}
			}
			
			// At most one of the two is set, according to the event's concrete type.
			ResultSet resultSet = null;
			MemoryResultSet memoryResultSet = null;
			if (event instanceof ResultSetEvent)
			{
				resultSet = ((ResultSetEvent) event).getResultSet();
			}
			else if (event instanceof MemoryResultSetEvent)
			{
				memoryResultSet = ((MemoryResultSetEvent) event).getResultSet();
			}
			
			try 
			{			
				// ResultSet.first moves the cursor to the first row and returns false for an empty
				// set; JDBC throws SQLException here for a forward-only result set, which leads to
				// the catch below.
				if (resultSet != null && resultSet.first()) 
				{
					DatabaseComponentHelpers.processResultSet(resultSet, activityData, activity.getName(), logger);
				}
				else if (memoryResultSet != null)
				{
					// An in-memory result set is passed on whatever its row count; no emptiness
					// check is made for it.
					DatabaseComponentHelpers.processMemoryResultSet(memoryResultSet, activityData, activity.getName(), logger);
				}
				else if(hasMandatoryOutputParams) 
				{
					// Reached for an empty or null JDBC result set when a mandatory parameter is
					// mapped. Example: an empty ResultSet with one mandatory parameter configured
					// with ColumnName fails with code 1100005. If only optional parameters are
					// mapped, the method returns normally and writes no output.
					msg = "The result set produced by the SQL statement of activity '%s/%s/%s/%s' does not contain any rows!";
					msg = String.format(msg, 
							activity.getExecutableComponentName(), 
							activity.getOperationName(),
							activity.getActivityName(),
							activity.getID());
				
					throw new ApplicationFailedException(msg, 
							"BelleRo:SQLSupport:ActivityEventHandler:MandatoryOutputParameterRequired",
							1100005L);
				}
			} 
			catch (SQLException e) 
			{
				// Wraps any SQLException raised in the try block with code 1300001 and keeps it as
				// the cause.
				msg = "Seeking the first row in the result set produced by the SQL"
						+ "statement of activity '%s/%s/%s/%s' has failed.";
				msg = String.format(msg,
						activity.getExecutableComponentName(),
						activity.getOperationName(),
						activity.getActivityName(),
						activity.getID());
				
				throw new ApplicationFailedException(
						msg,
						"BelleRo:SQLSupport:ActivityEventHandler:ResultSet:SQLException",
						1300001L,
						e);
			}
		}
		
		msg = "Processed result set for activity '%s/%s/%s/%s' while handling DB event.";
		msg = String.format(msg, 
				activity.getExecutableComponentName(),
				activity.getOperationName(),
				activity.getActivityName(),
				activity.getID());
		logger.finest(msg);
		
		// Tells the caller whether this handler consumed the event, as set by IsConsuming.
		return isConsuming();
	}
}
