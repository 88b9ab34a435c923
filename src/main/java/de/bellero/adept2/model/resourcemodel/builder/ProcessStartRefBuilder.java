/*
 * Makes a process start reference mutable. The setters change the reference itself, so it can be
 * read as a ProcessStartRef while it is being filled.
 */
package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.ProcessStartRef;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;

import java.util.UUID;

/**
 * Builds a {@link ProcessStartRef}; the builder is the reference itself.
 */
public interface ProcessStartRefBuilder extends ProcessStartRef
{
	ProcessStartRefBuilder setTemplate(ProcessTemplateRef template);

	/**
	 * Records one more started instance.
	 */
	ProcessStartRefBuilder addStartedInstance(UUID instanceId);
}
