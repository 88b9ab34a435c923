/*
 * Base for an activity's event source that never polls. It is attached to a shared polling source
 * and receives that source's events through handleEvent. It rebuilds each event into its own and
 * forwards it to its own handlers. In setConfiguration it builds its effective configuration by
 * layering the creation configuration, the added configuration and values from the activity's
 * session context into a new map, then verifies it. Only a verified configuration is published. It
 * reports its own event type as the shared source's event type.
 */
package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.sources.ActivityEventSource;
import de.bellero.adept2.model.events.sources.SharingSource;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.ConfigurationTools;

import org.apache.commons.configuration2.Configuration;

/**
 * A baseclass for the event sources of activities that don't poll themselves but share a polling
 * source with other activities: the event manager registers the source at a shared polling
 * source (of the shared source type) that supports its configuration, and the shared source hands
 * its events to this source, which forwards them to its own handlers.
 * <p>
 * The configuration of the source is merged from the configuration it was created with, the
 * configuration it is added with and the activity's session context (key "SimpleSessionContext"),
 * and then verified.
 *
 * @param <T> the type of the events
 */
public abstract class AbstractSharingActEventSource<T extends Event> extends AbstractEventSource<T>
		implements SharingSource<T>, ActivityEventSource<T> {

	/** The key of the activity's session context in the configuration the source is added with. */
	public static final String CONF_SIMPLE_SESSION_CONTEXT = "SimpleSessionContext";

	/**
	 * Used in handleEvent to filter and cast the events passed on by the shared source.
	 */
	protected final Class<T> eventClass;

	protected final String sharedSourceType;

	/** The configuration the source was created with. */
	protected final Configuration createConfiguration;

	/** The merged configuration, set by {@link #setConfiguration(Configuration, String)}. */
	protected volatile Configuration configuration;

	/**
	 * Set from the session context in setConfiguration, and stays null if no context was ever
	 * passed.
	 */
	protected volatile SerialisableDataContext dataContext;

	/**
	 * Set from outside through setSharedSourceId, and null until then.
	 */
	protected volatile String sharedSourceId;

	/**
	 * @param eventClass the class of the events
	 * @param eventType the type of the events of this source and of the shared source
	 * @param sharedSourceType the type of the shared polling source
	 */
	protected AbstractSharingActEventSource(Configuration conf, Registry registry, Class<T> eventClass, String eventType,
			String sharedSourceType) throws ConfigurationException {
		super(registry, eventType);
		this.eventClass = eventClass;
		this.sharedSourceType = sharedSourceType;
		this.createConfiguration = conf;
	}

	@Override
	public void setConfiguration(Configuration conf, String id) throws ConfigurationException {
		super.setConfiguration(conf, id);
		// A fresh map is built on each call, so a repeated setConfiguration keeps no values from
		// an earlier merge.
		Configuration target = ConfigurationTools.newMapConfiguration(null);
		takeOverConfValuesFromConfiguration(createConfiguration, target);
		// Order matters: the added configuration is copied after the creation configuration, and
		// the context last, so each later copy can overwrite a value an earlier one set.
		takeOverConfValuesFromConfiguration(conf, target);
		Object context = conf.getProperty(CONF_SIMPLE_SESSION_CONTEXT);
		// Any other value under the key, or none at all, is ignored, and dataContext keeps its
		// previous value.
		if (context instanceof SimpleSessionContext) {
			dataContext = ((SimpleSessionContext) context).getDataContext();
			takeOverConfValuesFromContext((SimpleSessionContext) context, target);
		}
		verifyConfigurationValues(target);
		// Assigned only after verification passes, so a failed verification leaves the previous
		// configuration visible to getConfiguration.
		configuration = target;
	}

	/**
	 * Copies the values this source needs from a configuration to the merged one.
	 */
	protected abstract void takeOverConfValuesFromConfiguration(Configuration source, Configuration target);

	/**
	 * Copies the values this source needs from the activity's session context (its activity
	 * configuration) to the merged configuration.
	 */
	protected abstract void takeOverConfValuesFromContext(SimpleSessionContext source, Configuration target);

	/**
	 * @throws ConfigurationException if the merged configuration lacks a needed value
	 */
	protected abstract void verifyConfigurationValues(Configuration configuration) throws ConfigurationException;

	/**
	 * @return the event this source forwards to its handlers for an event of the shared source
	 */
	protected abstract T createForwardEvent(T event);

	/**
	 * @return the data context of the activity, null if there is none
	 */
	public SerialisableDataContext getDataContext() {
		return dataContext;
	}

	@Override
	public Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public String getSharedSourceEventType() {
		// The shared source is matched on this same event type, and only the source type differs.
		return eventType;
	}

	@Override
	public String getSharedSourceType() {
		return sharedSourceType;
	}

	@Override
	public String getSharedSourceId() {
		return sharedSourceId;
	}

	@Override
	public void setSharedSourceId(String sharedSourceId) {
		this.sharedSourceId = sharedSourceId;
	}

	@Override
	public boolean isInterruptible() {
		return true;
	}

	/**
	 * Forwards an event of the shared source to the handlers of this source.
	 *
	 * @return whether the event is consumed
	 */
	@Override
	public boolean handleEvent(Event event, boolean consumed) throws EventHandlingException {
		if (!eventClass.isInstance(event)) {
			// Events of another class are ignored, and the incoming consumed flag is returned
			// unchanged.
			return consumed;
		}
		return forwardEvent(createForwardEvent(eventClass.cast(event)), consumed, false);
	}

	/**
	 * The shared source polls; this source only forwards.
	 */
	@Override
	protected void checkForAndHandleEvent() {
		// nothing to poll
	}

	@Override
	protected boolean nextHandler(T event, boolean consumed, boolean locked) {
		// Returns true for every event, whatever consumed and locked are.
		return true;
	}
}
