/*
 * A database event source for shared activities, producing MemoryResultSetEvent objects. Two
 * overrides copy JDBC connection settings, the select statement, poll time, result limit and three
 * statement-size limits into a target Configuration: one copies from another Configuration, the
 * other from the current activity's configuration. A third override rejects a configuration that
 * lacks any required key or a data context. The fourth builds the event that is forwarded. The
 * superclass receives the event class and two fixed name strings and decides when these hooks run.
 */
package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.PropertyNotSetException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.common.AbstractEventManager;
import de.bellero.adept2.core.eventmanager.common.AbstractSharingActEventSource;
import de.bellero.adept2.core.eventmanager.dbevents.MemoryResultSetEventImpl;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.events.MemoryResultSetEvent;
import de.bellero.adept2.model.events.sources.MemoryResultSetSource;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.ConfigurationTools;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares the three statement-limit keys with their types and defaults: 2000000 for statement
 * length, 2000 parameters per prepared statement and 1000 parameters per IN list.
 */
@ConfigurationDescription(properties = {
			@Property(name = SharingDBActEventSource.CONF_MAX_STATEMENT_LENGTH, description = "The maximum length of a statement created for this sharing event source.", type = Property.Type.INT, defaultValue = "2000000"),
			@Property(name = SharingDBActEventSource.CONF_MAX_PARAMETER_COUNT, description = "The maximum amount of parameters in a prepared statement created for this sharing event source.", type = Property.Type.INT, defaultValue = "2000"),
			@Property(name = SharingDBActEventSource.CONF_MAX_IN_OPERATOR_PARAMETER_COUNT, description = "The maximum amount of parameters directly in an  IN-part in a prepared statement created for this sharing event source.", type = Property.Type.INT, defaultValue = "1000") })
public class SharingDBActEventSource extends AbstractSharingActEventSource<MemoryResultSetEvent>
		implements MemoryResultSetSource {

	// These key names appear in the annotation and in the copy and verify methods, so changing one
	// string changes the key that all of them read and write.
	public static final String	CONF_MAX_STATEMENT_LENGTH			= "MaxStatementLength";
	public static final String	CONF_MAX_PARAMETER_COUNT			= "MaxParameterCount";
	public static final String	CONF_MAX_IN_OPERATOR_PARAMETER_COUNT	= "MaxInOperatorParameterCount";

	/**
	 * Creates a new db event source for shared data.
	 */
	public SharingDBActEventSource(Configuration conf, AbstractEventManager eventManager, Registry registry)
			throws ConfigurationException {
		// The eventManager argument is not passed on. Only conf and registry go to the superclass,
		// together with the event class and two fixed names.
		super(conf, registry, MemoryResultSetEvent.class, "DBMemoryResultSetEvent", "SharedDBSource");
	}

	// Copies a key only when the source contains it, so keys absent from the source keep whatever
	// value the target already has. PollTime is read as a long, and MaxResults and the limits as
	// ints; a value that cannot be converted makes the getter throw.
	@Override
	protected void takeOverConfValuesFromConfiguration(Configuration source, Configuration target) {
		if (source.containsKey("JDBCDataSource")) {
			target.setProperty("JDBCDataSource", source.getString("JDBCDataSource"));
		}
		if (source.containsKey("Driver")) {
			target.setProperty("Driver", source.getString("Driver"));
		}
		if (source.containsKey("ConnectionURL")) {
			target.setProperty("ConnectionURL", source.getString("ConnectionURL"));
		}
		if (source.containsKey("UserName")) {
			target.setProperty("UserName", source.getString("UserName"));
		}
		if (source.containsKey("Password")) {
			target.setProperty("Password", source.getString("Password"));
		}
		if (source.containsKey("SelectStatement")) {
			target.setProperty("SelectStatement", source.getString("SelectStatement"));
		}
		if (source.containsKey("PollTime")) {
			target.setProperty("PollTime", source.getLong("PollTime"));
		}
		if (source.containsKey("MaxResults")) {
			target.setProperty("MaxResults", source.getInt("MaxResults"));
		}
		if (source.containsKey(CONF_MAX_STATEMENT_LENGTH)) {
			target.setProperty(CONF_MAX_STATEMENT_LENGTH, source.getInt(CONF_MAX_STATEMENT_LENGTH));
		}
		if (source.containsKey(CONF_MAX_PARAMETER_COUNT)) {
			target.setProperty(CONF_MAX_PARAMETER_COUNT, source.getInt(CONF_MAX_PARAMETER_COUNT));
		}
		if (source.containsKey(CONF_MAX_IN_OPERATOR_PARAMETER_COUNT)) {
			target.setProperty(CONF_MAX_IN_OPERATOR_PARAMETER_COUNT,
					source.getInt(CONF_MAX_IN_OPERATOR_PARAMETER_COUNT));
		}
	}

	// Reads from the configuration of the session's current activity instance. A getter that
	// returns null counts as unset and leaves the target's value alone. Here PollTime is read as
	// an Integer, unlike the long in the Configuration variant. Each getter is called twice, once
	// for the null test and once for the value.
	@Override
	protected void takeOverConfValuesFromContext(SimpleSessionContext source, Configuration target) {
		ActivityConfiguration actConf = source.getActivityInstance().getConfiguration();

		if (actConf.getString("JDBCDataSource") != null) {
			target.setProperty("JDBCDataSource", actConf.getString("JDBCDataSource"));
		}
		if (actConf.getString("Driver") != null) {
			target.setProperty("Driver", actConf.getString("Driver"));
		}
		if (actConf.getString("ConnectionURL") != null) {
			target.setProperty("ConnectionURL", actConf.getString("ConnectionURL"));
		}
		if (actConf.getString("UserName") != null) {
			target.setProperty("UserName", actConf.getString("UserName"));
		}
		if (actConf.getString("Password") != null) {
			target.setProperty("Password", actConf.getString("Password"));
		}
		if (actConf.getString("SelectStatement") != null) {
			target.setProperty("SelectStatement", actConf.getString("SelectStatement"));
		}
		if (actConf.getInteger("PollTime") != null) {
			target.setProperty("PollTime", actConf.getInteger("PollTime"));
		}
		if (actConf.getInteger("MaxResults") != null) {
			target.setProperty("MaxResults", actConf.getInteger("MaxResults"));
		}
		if (actConf.getInteger(CONF_MAX_STATEMENT_LENGTH) != null) {
			target.setProperty(CONF_MAX_STATEMENT_LENGTH, actConf.getInteger(CONF_MAX_STATEMENT_LENGTH));
		}
		if (actConf.getInteger(CONF_MAX_PARAMETER_COUNT) != null) {
			target.setProperty(CONF_MAX_PARAMETER_COUNT, actConf.getInteger(CONF_MAX_PARAMETER_COUNT));
		}
		if (actConf.getInteger(CONF_MAX_IN_OPERATOR_PARAMETER_COUNT) != null) {
			target.setProperty(CONF_MAX_IN_OPERATOR_PARAMETER_COUNT,
					actConf.getInteger(CONF_MAX_IN_OPERATOR_PARAMETER_COUNT));
		}
	}

	// Checks keys in a fixed order and reports only the first problem it finds. For example, a
	// configuration with PollTime but with neither JDBCDataSource nor Driver fails with the driver
	// message, even if SelectStatement is also missing.
	@Override
	protected void verifyConfigurationValues(Configuration configuration) throws ConfigurationException {
		String msg = null;

		// When JDBCDataSource is present, Driver and ConnectionURL are not required. Without it,
		// both must be set.
		boolean jdbcManually = !ConfigurationTools.propertyPresent(configuration, "JDBCDataSource");

		if (!ConfigurationTools.propertyPresent(configuration, "PollTime")) {
			msg = "The poll time needs to be set for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), "PollTime");
		} else if (jdbcManually && !ConfigurationTools.propertyPresent(configuration, "Driver")) {
			// The format string contains '%ss', so the source name is followed by an extra letter
			// s in the message.
			msg = "A JDBC driver or a JDBC data source needs to be set for event source '%ss': %s or %s.";
			msg = String.format(msg, getHierarchicalSourceName(), "Driver", "JDBCDataSource");
		} else if (jdbcManually
				&& !ConfigurationTools.propertyPresent(configuration, "ConnectionURL")) {
			msg = "A JDBC connection URL or a JDBC data source needs to be set for event source '%s': %s or %s.";
			msg = String.format(msg, getHierarchicalSourceName(), "ConnectionURL", "JDBCDataSource");
		} else if (!ConfigurationTools.propertyPresent(configuration, "SelectStatement")) {
			msg = "The select statement needs to be set for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), "SelectStatement");
		} else if (!ConfigurationTools.propertyPresent(configuration, "MaxResults")) {
			msg = "The maximum amount of results needs to be set for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), "MaxResults");
		} else if (!ConfigurationTools.propertyPresent(configuration, CONF_MAX_STATEMENT_LENGTH)) {
			msg = "The maximum statement length needs to be set for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), CONF_MAX_STATEMENT_LENGTH);
		} else if (!ConfigurationTools.propertyPresent(configuration, CONF_MAX_PARAMETER_COUNT)) {
			msg = "The maximum amount of parameters for a prepared statement needs to be set for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), CONF_MAX_PARAMETER_COUNT);
		} else if (!ConfigurationTools.propertyPresent(configuration, CONF_MAX_IN_OPERATOR_PARAMETER_COUNT)) {
			msg = "The maximum amount of parameters for the IN-operaitor in a statement needs to be set for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), CONF_MAX_IN_OPERATOR_PARAMETER_COUNT);
		} else if (getDataContext() == null) {
			msg = "A data context needs to be provided via a session context for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), "SimpleSessionContext");
		}

		// A single PropertyNotSetException carries the message. No exception means every check
		// passed.
		if (msg != null) {
			throw new PropertyNotSetException(msg);
		}
	}

	// Builds a new event that keeps the incoming event's manager, event type, source type and
	// result set, and passes this source's getID() as the fourth constructor argument. The
	// incoming event object itself is not changed.
	@Override
	protected MemoryResultSetEvent createForwardEvent(MemoryResultSetEvent event) {
		// use the passed event object to create a new one with the information needed for the forwarding
		return new MemoryResultSetEventImpl(event.getEventManager(), event.getEventType(), event.getSourceType(),
				getID(), event.getResultSet());
	}
}
