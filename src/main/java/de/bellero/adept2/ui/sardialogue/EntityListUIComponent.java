/*
 * Shows entities in a multi-select, bordered list with full-row selection. Its quick search goes
 * through an EntityQuickSearchFilterProvider built from the given filter factory. registerColumns
 * adds one entity column and makes it the ascending default sort column when it is shown.
 */
package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * List of given users, roles and orgunits .
 */
public class EntityListUIComponent extends FilteredListUIComponent {

	public static final String COL_ENTITY = "entity";

	public EntityListUIComponent(Composite parent, FilterFactory filterFactory) {
		super(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION, new EntityQuickSearchFilterProvider(
				filterFactory));
	}

	@Override
	protected void registerColumns() {
		// The base class registers its own columns first; this column is then added after them.
		super.registerColumns();

		// Labels read like "jdoe (#42)"; an entity without a userName attribute falls back to its
		// name attribute.
		registerColumn(COL_ENTITY, "Entity", SWT.LEFT, new ColumnData(1.0f), new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Entity e = (Entity) element;

				// use userName or name
				String usedAttribute;
				if (e.containsAttribute("userName")) {
					usedAttribute = "userName";
				} else {
					usedAttribute = "name";
				}
				String displayName = e.getString(usedAttribute);

				// display id as secondary information
				String displayId = e.get("id").toString();
				// An id equal to Long.MIN_VALUE is rendered as "<unknown>", giving for example
				// "Sales (#<unknown>)".
				if (e.getInteger("id") == Long.MIN_VALUE) {
					displayId = "<unknown>";
				}

				return displayName + " (#" + displayId + ")";
			}
		}, null);

		// set the default sort column
		final boolean sortAscending = true;
		final String sortColumn = COL_ENTITY;
		// The sort is only set when the column is shown, so a hidden entity column leaves the sort
		// order unchanged.
		if (isColumnShown(sortColumn)) {
			setSortColumn(sortColumn, sortAscending);
		}

	}

}
