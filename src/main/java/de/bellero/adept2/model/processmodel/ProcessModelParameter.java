/*
 * Adds to the common Parameter a description, an identifier, optional, virtual and failure flags,
 * a default value held as a string, and an activity configuration. The same type serves template,
 * executable business process and node system parameters.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisedString;

import java.io.Serializable;
import java.util.UUID;

/**
 * A parameter of a template, an executable business process or a node (system parameter).
 */
public interface ProcessModelParameter extends Parameter, PluginDataContainer, UserAttributeContainer, LocalisedString, Serializable {

	String getDescription();

	/**
	 * @return the identifier describing the meaning of the value
	 */
	UUID getIdentifierID();

	boolean isOptional();

	boolean isVirtual();

	/**
	 * @return whether the parameter signals a failure
	 */
	boolean isFailure();

	String getDefaultValue();

	ActivityConfiguration getConfiguration();
}
