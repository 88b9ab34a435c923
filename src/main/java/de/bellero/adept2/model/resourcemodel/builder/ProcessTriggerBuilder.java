/*
 * Adds rule setters to the start reference builder, so a single object is both built and read as a
 * trigger.
 */
package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.ProcessTrigger;

/**
 * Builds a {@link ProcessTrigger}; the builder is the trigger itself.
 */
public interface ProcessTriggerBuilder extends ProcessTrigger, ProcessStartRefBuilder
{
	ProcessTriggerBuilder setOnRule(String rule);

	ProcessTriggerBuilder setOffRule(String rule);
}
