/*
 * Describes a node of a process graph: its identity, texts, icon, staff assignment rule, group and
 * the executable business process it runs. It also maps parameter names to connector IDs per
 * access type, because data edges attach at connectors. getConnector and getParameterName
 * translate between a parameter of the executed process and a connector, and report a missing
 * mapping as Integer.MIN_VALUE or null respectively. toLocalisedString builds the text used in
 * messages, and reads it from a localised view when localisation applies.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A node of a process graph. A node executes an {@link ExecutableBusinessProcess} (activity, subprocess, ...) and maps the
 * parameters of it and its system parameters to connectors, to which the data edges are attached.
 */
public interface Node extends PluginDataContainer, UserAttributeContainer, LocalisedString, Serializable {

	/**
	 * @return the ID of the node, unique within its template
	 */
	int getID();

	/**
	 * @return the name of the node
	 */
	@Localised("Name")
	@SystemDataConsumer
	String getName();

	/**
	 * @return the description of the node
	 */
	@Localised("Description")
	@SystemDataConsumer
	String getDescription();

	/**
	 * @return the ID of the icon of the node (may be <code>null</code>)
	 */
	UUID getIconID();

	/**
	 * @return the staff assignment rule of the node
	 */
	@SystemDataConsumer
	String getStaffAssignmentRule();

	/**
	 * @return the executable business process of the node (<code>null</code> for nodes without one)
	 */
	ExecutableBusinessProcess getExecutableBusinessProcess();

	/**
	 * @return whether the node is started automatically for the performing agent
	 */
	boolean isAutoStartEnabled();

	/**
	 * @return the name of the group the node belongs to
	 */
	@SystemDataConsumer
	String getGroupName();

	/**
	 * @return the execution context of the group the node belongs to
	 */
	String getGroupExecutionContext();

	/**
	 * @param parameterName the name of a parameter
	 * @param accessType the access type of the parameter
	 * @return the connector of the parameter, <code>Integer.MIN_VALUE</code> if none exists
	 */
	int getConnector(String parameterName, AccessType accessType);

	/**
	 * @param connectorID a connector of the node
	 * @return the name of the parameter mapped to the connector, <code>null</code> if none exists
	 */
	String getParameterName(int connectorID);

	/**
	 * @param accessType the access type
	 * @return the mapping of parameter names to connectors for the access type
	 */
	Map<String, Integer> getConnectorMapping(AccessType accessType);

	/**
	 * @param name the name of the system parameter
	 * @param accessType the (system related) access type
	 * @return the system parameter, <code>null</code> if none exists
	 */
	ProcessModelParameter getSystemParameter(String name, AccessType accessType);

	/**
	 * @param accessType the (system related) access type
	 * @return the system parameters of the node for the access type
	 */
	Set<ProcessModelParameter> getSystemParameters(AccessType accessType);

	@Override
	default Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// Starting from the node itself means a missing factory, a missing locale or the root
		// locale all print the stored name.
		Node e = this;
		// localised only with a factory and a locale other than the root locale
		if (locFac != null && loc != null && !Locale.ROOT.equals(loc))
			e = locFac.createLocalisedView(Node.class, e, loc);
		// Example: a node named Review with ID 12 gives 'Node Review (12)' including the single
		// quotes; with a localised view both the name and the ID are read from that view.
		return String.format("'Node %s (%s)'", e.getName(), e.getID());
	}
}
