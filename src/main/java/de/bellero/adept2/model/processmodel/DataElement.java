/*
 * Describes a process variable by ID, name, type, icon, identifier and flags. toLocalisedString
 * renders it for messages and reads the name and ID from a localised view only when a factory and
 * a non-root locale are both given.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

/**
 * A data element (process variable) of a template.
 */
public interface DataElement extends PluginDataContainer, UserAttributeContainer, LocalisedString, Serializable {

	/**
	 * @return the ID of the data element, unique within its template
	 */
	int getID();

	/**
	 * @return the name of the data element
	 */
	String getName();

	/**
	 * @return the description of the data element
	 */
	String getDescription();

	/**
	 * @return the data type of the data element
	 */
	AdeptDataType getDataType();

	/**
	 * @return the name of the user defined type (only for {@link AdeptDataType#USERDEFINED})
	 */
	String getUDTName();

	/**
	 * @return the ID of the icon of the data element (may be <code>null</code>)
	 */
	UUID getIconID();

	/**
	 * @return the identifier describing the meaning of the content
	 */
	UUID getIdentifierID();

	/**
	 * @return whether the data element is public
	 */
	boolean isPublic();

	/**
	 * @return whether the data element is virtual (its value is not stored)
	 */
	boolean isVirtual();

	@Override
	default Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// Starting from the element itself means a missing factory, a missing locale or the root
		// locale all print the stored name.
		DataElement e = this;
		// localised only with a factory and a locale other than the root locale
		if (locFac != null && loc != null && !Locale.ROOT.equals(loc))
			e = locFac.createLocalisedView(DataElement.class, e, loc);
		// The output keeps the single quotes, e.g. a name of Amount and an ID of 7 give 'Data
		// element Amount (7)'; the ID goes through %s and so prints as a plain decimal.
		return String.format("'Data element %s (%s)'", e.getName(), e.getID());
	}
}
