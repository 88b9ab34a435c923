/*
 * Builds a filterable SWT table whose rows are the entries of a map from instance UUID to
 * InstanceReference. setInput stores the maps and gives the viewer the map's entry set. As a
 * result, each label provider receives a Map.Entry and reads the name, execution state or modified
 * flag from its value. Because the entry set is a view of the map, later changes to the map appear
 * once the viewer is refreshed.
 */
package de.bellero.adept2.app.processtemplateeditor.views;

import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;

import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * List of test client instances showing name, execution state and modification state.
 */
public class InstanceListUIComponent
		extends FilteredListUIComponent {

	private final static String COL_INSTANCE_NAME = "instanceName";
	private final static String	COL_INSTANCE_EXEC_STATE		= "instanceExecState";
	private final static String	COL_INSTANCE_MODIFIED_STATE	= "instanceModified";

	private Map<UUID, InstanceReference> instances;
	private Map<UUID, Editor> editors;

	public InstanceListUIComponent(Composite parent) {
		super(parent, SWT.FULL_SELECTION);
		setDefaultColumnComparator(new LabelColumnComparator());
	}

	@Override
	protected void registerColumns() {
		super.registerColumns();

		registerColumn(COL_INSTANCE_NAME, "Name", SWT.LEFT, new ColumnData(2.0F),
			new ColumnLabelProvider() {

				@Override
				public String getText(Object element) {
					// The cast holds only because setInput passes the map's entry set; any other
					// input element would throw ClassCastException here.
					Map.Entry<UUID, InstanceReference> e = (Map.Entry<UUID, InstanceReference>) element;
					return e.getValue().getName();
				}
			}, null);

		registerColumn(COL_INSTANCE_EXEC_STATE, "Execution State", SWT.CENTER,
			new ColumnData(2.0F), new ColumnLabelProvider() {

				@Override
				public String getText(Object element) {
					Map.Entry<UUID, InstanceReference> e = (Map.Entry<UUID, InstanceReference>) element;
					// Shows the status's readableName field rather than the enum constant's name.
					return e.getValue().getExecutionStatus().readableName;
				}
			}, null);

		registerColumn(COL_INSTANCE_MODIFIED_STATE, "Modified", SWT.CENTER,
			new ColumnData(2.0F), new ColumnLabelProvider() {

				@Override
				public String getText(Object element) {
					Map.Entry<UUID, InstanceReference> e = (Map.Entry<UUID, InstanceReference>) element;
					// Renders the boolean modified flag as the text yes or no.
					return (e.getValue().isModified()) ? "yes" : "no";
				}
			}, null);
	}

	public void setInput(Map<UUID, InstanceReference> instances, Map<UUID, Editor> editors) {
		this.instances = instances;
		this.editors = editors;
		// Hands the live entry set to the viewer, so later puts and removals on the map show after
		// a refresh without calling setInput again; a null instances map throws here.
		super.setInput(instances.entrySet());
	}
}
