/*
 * Builds a case-insensitive substring filter for entity tables: an entity matches when its id
 * text, or for agents its userName, firstName or lastName, or for other types its name, contains
 * the search string.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.ui.util.list.FilterProvider;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class EntityFilterProvider implements FilterProvider {

	@Override
	public ViewerFilter getFilter(String searchString, String searchKey) {
		return new ViewerFilter() {
			// Lowercased once per filter, so select only has to lowercase the entity's own values.
			private String lowerCaseSearch = searchString.toLowerCase();

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				Entity entity = (Entity) element;
				// The id always takes part, so searching "12" also matches id 3124.
				String id = entity.get("id").toString();
				if (id.toLowerCase().contains(lowerCaseSearch))
					return true;

				if (entity.getType() == EntityType.AGENT) {
					// Each attribute is checked for presence and null before lowercasing, so an
					// entity lacking it simply does not match on that attribute.
					if (entity.containsAttribute("userName") && entity.getString("userName") != null && entity.getString("userName").toLowerCase().contains(lowerCaseSearch))
						return true;
					if (entity.containsAttribute("firstName") && entity.getString("firstName") != null && entity.getString("firstName").toLowerCase().contains(lowerCaseSearch))
						return true;
					if (entity.containsAttribute("lastName") && entity.getString("lastName") != null && entity.getString("lastName").toLowerCase().contains(lowerCaseSearch))
						return true;
				} else {
					if (entity.containsAttribute("name") && entity.getString("name") != null && entity.getString("name").toLowerCase().contains(lowerCaseSearch))
						return true;
				}
				return false;
			}
		};
	}

}
