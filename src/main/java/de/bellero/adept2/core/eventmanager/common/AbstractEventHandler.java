/*
 * Base for event handlers that holds an ID and three fixed flags: exclusive, consuming and
 * critical. The ID is either given directly or taken from a Registry as the simple name of its
 * instance name. The three-flag Registry constructor sets critical to false.
 */
package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * A baseclass for event handler implementations.
 * <ul>
 * <li>An exclusive handler handles an event without being interrupted: interruptions of the
 * handling thread are deferred until it is done.</li>
 * <li>A consuming handler consumes the events it handles, so that the following handlers get
 * them as consumed.</li>
 * <li>A critical handler's failures stop the handling of the event by the further handlers.</li>
 * </ul>
 */
public abstract class AbstractEventHandler implements EventHandler {

	protected final Logger logger = LoggerTools.getLogger(this);

	protected final String id;

	protected final boolean exclusive;

	protected final boolean consuming;

	protected final boolean critical;

	/**
	 * @param id the ID of this handler
	 */
	protected AbstractEventHandler(String id, boolean exclusive, boolean consuming, boolean critical) {
		this.id = id;
		this.exclusive = exclusive;
		this.consuming = consuming;
		this.critical = critical;
	}

	/**
	 * Uses the registry's simple instance name (the name the handler is configured under) as ID.
	 */
	protected AbstractEventHandler(Registry registry, boolean exclusive, boolean consuming, boolean critical) {
		// The registry is queried during construction, so its instance name has to be available at
		// that point.
		this(registry.getSimpleInstanceName(registry.getInstanceName()), exclusive, consuming, critical);
	}

	/**
	 * Creates a handler that is not critical.
	 */
	protected AbstractEventHandler(Registry registry, boolean exclusive, boolean consuming) {
		this(registry, exclusive, consuming, false);
	}

	@Override
	public String getID() {
		return id;
	}

	/**
	 * @return false for an exclusive handler
	 */
	@Override
	public boolean isInterruptible() {
		// Interruptibility is derived, not stored. An exclusive handler reports false and every
		// other handler reports true, so the two can never disagree.
		return !exclusive;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public boolean isConsuming() {
		return consuming;
	}

	/**
	 * @return whether a failure of this handler stops the handling of the event
	 */
	public boolean isCritical() {
		return critical;
	}
}
