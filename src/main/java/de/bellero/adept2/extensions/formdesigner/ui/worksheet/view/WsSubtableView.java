/*
 * Displays a subtable worksheet node as a full-size Vaadin table without rows. Its columns mirror
 * the SubtableViewColumnProperties nodes found anywhere below the model.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.Table;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableViewColumnProperties;

import java.beans.PropertyChangeEvent;

/**
 * Shows an empty table with one column per column of the subtable view, headed by the column's
 * caption, or its name when the caption is empty.
 */
public class WsSubtableView extends AbstractWorksheetView {
	private Table table;

	public WsSubtableView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		table = new Table();
		table.setSizeFull();
		table.addStyleName("arista-model-subtable");
		updateColumns();
		return table;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		// The table caption follows "description". The columns are rebuilt on every property
		// change, whatever the property, so any edit to a column node shows up.
		if (evt.getPropertyName().equals("description"))
			table.setCaption((String) evt.getNewValue());
		updateColumns();
	}

	/**
	 * Rebuilds the table columns from the column nodes of the model, in their order.
	 */
	private void updateColumns() {
		// The ids are copied into an array first, because removing properties while iterating the
		// live collection could fail.
		for (Object propertyId : table.getContainerPropertyIds().toArray()) {
			table.removeContainerProperty(propertyId);
		}
		for (AbstractWorksheetNode column : model.getChildsOfClassRecursivly(SubtableViewColumnProperties.class)) {
			// The column node itself is the property id, so two columns with the same name still
			// stay separate.
			table.addContainerProperty(column, String.class, null);
			String caption = column.getProperty("caption").getStringValue();
			// For example, caption "Price" gives the header "Price", while an empty caption with
			// name "amount" gives "amount".
			table.setColumnHeader(column, caption != null && caption.length() > 0 ? caption : column.getProperty("name").getStringValue());
		}
	}
}
