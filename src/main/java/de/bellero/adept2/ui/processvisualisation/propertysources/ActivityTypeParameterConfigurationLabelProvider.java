/*
 * Labels a ProcessModelParameter by the number of its configuration entries in brackets, such as
 * "[2]" for two entries, and shows "EMPTY" for null.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Shows the number of configuration entries of a {@link ProcessModelParameter}.
 */
public class ActivityTypeParameterConfigurationLabelProvider extends LabelProvider {

	/**
	 * Constructor of {@link ActivityTypeParameterConfigurationLabelProvider}.
	 */
	public ActivityTypeParameterConfigurationLabelProvider() {

	}

	@Override
	public String getText(Object element) {
		if (element == null)
			return "EMPTY";

		// Any non-null element must be a ProcessModelParameter; other types fail with a
		// ClassCastException.
		ProcessModelParameter parameter = (ProcessModelParameter) element;

		StringBuilder buffer = new StringBuilder();
		buffer.append("[");
		buffer.append(parameter.getConfiguration().getAllEntries().size());
		buffer.append("]");
		return buffer.toString();
	}
}
