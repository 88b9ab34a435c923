package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.model.orgmodel.Entity;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Uses <code>userName</code> if available or <code>Name</code> as fallback.
 */
class DefaultEntityLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		Entity e = (Entity) element;

		// use userName or name
		String usedAttribute;
		// Entities carrying userName show it; all others fall back to name.
		if (e.containsAttribute("userName")) {
			usedAttribute = "userName";
		} else {
			usedAttribute = "name";
		}
		String displayName = e.getString(usedAttribute);

		// display id as secondary information
		String displayId = e.get("id").toString();
		// An id equal to Long.MIN_VALUE is shown as "<unknown>" instead of its number, e.g. "jdoe
		// (#<unknown>)".
		if (e.getInteger("id") == Long.MIN_VALUE) {
			displayId = "<unknown>";
		}

		return displayName + " (#" + displayId + ")";
	}

}
