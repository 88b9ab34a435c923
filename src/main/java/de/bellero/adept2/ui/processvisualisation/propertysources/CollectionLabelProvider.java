package de.bellero.adept2.ui.processvisualisation.propertysources;

import java.util.Collection;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Shows the size of a {@link Collection}.
 */
public class CollectionLabelProvider extends LabelProvider {

	/**
	 * Constructor of {@link CollectionLabelProvider}
	 */
	public CollectionLabelProvider() {

	}

	/**
	 * Null counts as empty, "[0]". A non-collection element fails the cast, prints the stack trace
	 * and shows "ERROR".
	 */
	@Override
	public String getText(Object element) {
		if (element == null)
			return "[0]";

		try {
			StringBuilder buffer = new StringBuilder();
			buffer.append("[");
			buffer.append(((Collection<?>) element).size());
			buffer.append("]");
			return buffer.toString();
		} catch (Exception e) {
			// should not happen
			e.printStackTrace();
		}

		return "ERROR";
	}

}
