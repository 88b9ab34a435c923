/*
 * Builds display text for either a single entity, shown as its name plus id, or an orgunit and
 * role pair passed as an Entity array, with the two parts joined by AND.
 */
package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.model.orgmodel.Entity;

import org.eclipse.jface.viewers.LabelProvider;

class OrgUnitEntityLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof Entity) {     // TODO replace with proper classes
			Entity e = (Entity) element;
			String displayName = e.getString("name");
			String displayId = e.get("id").toString();
			// An id equal to Long.MIN_VALUE is shown as "<unknown>".
			if (e.getInteger("id") == Long.MIN_VALUE) {
				displayId = "<unknown>";
			}
			return displayName + " (#" + displayId + ")";
		} else {

			// Any element that is not an Entity is cast to Entity[], and slots 0 and 1 are read as
			// orgunit and role; an array with fewer than two elements throws.
			Entity[] entityArray = (Entity[]) element;

			// orgUnit + role
			Entity orgUnit = entityArray[0];
			Entity role = entityArray[1];

			// orgUnit name + id
			String orgUnitDisplayName = orgUnit.getString("name");
			String orgUnitDisplayId = orgUnit.get("id").toString();
			if (orgUnit.getInteger("id") == Long.MIN_VALUE) {
				orgUnitDisplayId = "<unknown>";
			}

			// role name + id
			String roleDisplayName = role.getString("name");
			String roleDisplayId = role.get("id").toString();
			if (role.getInteger("id") == Long.MIN_VALUE) {
				roleDisplayId = "<unknown>";
			}
			// Example result: "Sales (#3) AND Manager (#7)".
			return orgUnitDisplayName + " (#" + orgUnitDisplayId + ") AND " + roleDisplayName + " (#" + roleDisplayId + ")";
		}
	}

}
