/*
 * Extends the common parameter with a developer description and a configuration description; being
 * Serializable, it can travel through Java object streams.
 */
package de.bellero.adept2.model.activitymodel;

import java.io.Serializable;

import de.bellero.adept2.model.common.Parameter;

import de.bellero.adept2.model.common.ConfigurationDescription;

/**
 * A parameter of an activity template.
 */
public interface ATParameter extends Parameter, Serializable {

	String getDeveloperDescription();

	ConfigurationDescription getConfigurationDescription();
}
