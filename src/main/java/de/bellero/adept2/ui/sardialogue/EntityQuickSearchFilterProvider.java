package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.ui.util.list.FilterProvider;

import java.io.Serializable;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * User quick search filter. Searches for the entered string in the id and in either user name or name attribute of
 * the respective entities.
 */
public class EntityQuickSearchFilterProvider implements FilterProvider {
	final FilterFactory filterFac;
	final Attribute idAttribute;
	final Attribute usernameAttribute;
	final Attribute nameAttribute;

	/**
	 * Constructor.
	 * 
	 * @param filterFactory
	 *            filter factory needed to create the comparison filters
	 */
	public EntityQuickSearchFilterProvider(FilterFactory filterFactory) {
		this.filterFac = filterFactory;
		AttributeFactory afTempl = filterFactory.createAttributeFactory(Entity.class);
		// The attributes are built once here and reused by every filter created in getFilter.
		this.idAttribute = afTempl.selectAttribute("getInteger", new Serializable[] {"id"});
		this.usernameAttribute = afTempl.selectAttribute("getString", new Serializable[] {"userName"});
		this.nameAttribute = afTempl.selectAttribute("getString", new Serializable[] {"name"});
	}

	/**
	 * {@inheritDoc} The <code>searchKey</code> parameter is ignored.
	 */
	@Override
	public ViewerFilter getFilter(final String searchString, final String searchKey) {
		// searchString is captured, and the comparison filters are rebuilt for each element
		// checked.
		return new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof Entity) {
					/*
					 * element is of type Entity - it's argument is such an entity
					 */
					StringBuilder filter = new StringBuilder("*");
					// The search text is wrapped as "*text*", so "ab" becomes "*ab*" and matches
					// anywhere in the value.
					filter.append(searchString);
					filter.append("*");
					// The id is read through getInteger but compared with LIKE against the same
					// pattern as the name.
					Filter idFilter = filterFac.createComparisonFilter(idAttribute, ComparisonOperator.LIKE,
							filter.toString());
					// use username if available, otherwise name
					Attribute usedAttribute;
					// The attribute choice mirrors the label, so the search checks the same name
					// text the list shows.
					if (((Entity) element).containsAttribute("userName")) {
						usedAttribute = usernameAttribute;
					} else {
						usedAttribute = nameAttribute;
					}
					Filter nameFilter = filterFac.createComparisonFilter(usedAttribute, ComparisonOperator.LIKE,
							filter.toString());
					// An entity matches when either its id or its chosen name matches.
					Filter searchFilter = filterFac.createOrFilter(new Filter[] {idFilter, nameFilter});
					return searchFilter.matches(element);
				} else {
					/*
					 * element is of type Entity[] - it's argument is a pair of an orgunit and a role
					 */
					Entity[] entityArray = (Entity[]) element;
					// Any non-Entity element is cast to Entity[] and matches if any member does;
					// an empty array never matches.
					for (int i = 0; i < entityArray.length; i++) {
						if (select(viewer, parentElement, entityArray[i])) {
							return true;
						}
					}
					return false;
				}
			}
		};
	}

}
