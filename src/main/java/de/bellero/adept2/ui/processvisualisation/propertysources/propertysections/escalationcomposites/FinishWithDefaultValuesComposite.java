/*
 * Edits the attributes of a "finish with default values" escalation measure: three check boxes for
 * the finish state and a two-column table of the parameters that the selected node's executable
 * business process writes, each with an editable default value. setInput reads the attributes
 * through a FinishWithDefaultData view and fills two things: the shared values map (name to
 * value), and a parameter-to-value map that becomes the table input. getInput writes the boxes and
 * the values map back into a fresh attribute map. The editing support writes edits into the same
 * values map that the value label provider reads. isModified compares against the snapshot taken
 * by saveInitialValues, which runs after every load.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites;

import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.plugindata.FinishWithDefaultData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.util.ConfigurationTools;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FinishWithDefaultValuesComposite extends AbstractEscalationComposite {

	/**
	 * Final because ValueLabelProvider keeps this same instance, so it is cleared and refilled in
	 * place; package-visible so ValueEditingSupport can write edits into it.
	 */
	final Map<String, String> values = new HashMap<String, String>();
	/**
	 * Snapshot copy of values, compared against the live map in isModified.
	 */
	private Map<String, String> initialValues;
	private TableViewer tv;
	private Label lblWarning;
	private Button btnSuspendedState;
	private boolean initialSuspended;
	private Button btnRunningState;
	private boolean initialRunning;
	private Button btnSelectedState;
	private boolean initialSelected;
	/**
	 * Bold font created in createChildControls; this composite owns it and releases it in dispose.
	 */
	private Font fontToDispose;

	public FinishWithDefaultValuesComposite(Composite parent, int style) {
		super(parent, style);
		createChildControls();
	}

	@Override
	protected void createChildControls() {
		form.setText("Attributes of 'Finish With Default Values' action");
		Composite body = form.getBody();
		body.setLayout(new GridLayout(1, false));

		lblWarning = toolkit.createLabel(body,
				"NOTE: Finish With Default Values is not possible for nodes without an assigned activity!");
		lblWarning.setVisible(false);

		lblWarning.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));

		// The label's font data is copied with a bold style into a new Font; a Font created this
		// way must be disposed explicitly, hence fontToDispose.
		FontData[] fontData = lblWarning.getFont().getFontData();
		fontData[0].setStyle(SWT.BOLD);
		fontToDispose = new Font(getDisplay(), fontData[0]);
		lblWarning.setFont(fontToDispose);

		GridData gd = new GridData();
		// Excluding the hidden label keeps it from taking space in the GridLayout; setInput
		// switches exclude together with visibility.
		gd.exclude = true;
		lblWarning.setLayoutData(gd);
		
		toolkit.createLabel(body, "Options");
		btnSuspendedState = toolkit.createButton(body, "Finish in Suspended State", SWT.CHECK);
		btnRunningState = toolkit.createButton(body, "Finish in Running State", SWT.CHECK);
		btnSelectedState = toolkit.createButton(body, "Finish in Selected State", SWT.CHECK);

		toolkit.createLabel(body, "Enter the default values, * are required");
		tv = new TableViewer(body, SWT.SINGLE | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		tv.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tv.getTable().setHeaderVisible(true);
		tv.getTable().setLinesVisible(true);

		TableViewerColumn pc = new TableViewerColumn(tv, SWT.LEFT);
		pc.getColumn().setText("Parameter");
		pc.getColumn().setWidth(150);
		pc.setLabelProvider(new ParameterLabelProvider());

		TableViewerColumn vc = new TableViewerColumn(tv, SWT.LEFT);
		vc.getColumn().setText("Value");
		vc.getColumn().setWidth(350);
		vc.setLabelProvider(new ValueLabelProvider(values));
		// Edits go through the page's values map, so label provider and editor always see the same
		// data.
		vc.setEditingSupport(new ValueEditingSupport(this, tv));

		tv.setContentProvider(new ParameterContentProvider());
		// Snapshot of the empty map and unchecked boxes, so isModified is false before any input
		// is set.
		saveInitialValues();
	}

	@Override
	public void dispose() {
		// The guard lets dispose run more than once without disposing the font twice.
		if (fontToDispose != null && !fontToDispose.isDisposed()) {
			fontToDispose.dispose();
			fontToDispose = null;
		}
		super.dispose();
	}

	@Override
	public Map<String, String> getInput() {
		// The view writes its settings into this new map, so each call returns an independent
		// attribute map.
		Map<String, String> escalationAttributes = new HashMap<String, String>();
		FinishWithDefaultData finishData = ModelViewer.createView(escalationAttributes,
				FinishWithDefaultData.class);
		finishData.setValues(new DefaultPluginData("FinishWithDefaultMeasure", values));
		finishData.setFinishSuspendedState(btnSuspendedState.getSelection());
		finishData.setFinishRunningState(btnRunningState.getSelection());
		finishData.setFinishSelectedState(btnSelectedState.getSelection());

		return escalationAttributes;
	}

	@Override
	public boolean isModified() {
		boolean ret = false;

		// A disposed composite's widgets can no longer be queried, so it reports unmodified.
		if (!isDisposed()) {
			// Map equality compares entries, so editing a value and then back to its original
			// counts as unmodified; each XOR is true only when a box differs from its snapshot.
			ret |= !initialValues.equals(values);
			ret |= initialSuspended ^ btnSuspendedState.getSelection();
			ret |= initialRunning ^ btnRunningState.getSelection();
			ret |= initialSelected ^ btnSelectedState.getSelection();
		}

		return ret;
	}

	@Override
	public void unsetModified() {
		saveInitialValues();
	}

	private void saveInitialValues() {
		// A copy is needed because values is mutated in place by edits and by setInput.
		initialValues = new HashMap<String, String>(values);
		initialSuspended = btnSuspendedState.getSelection();
		initialRunning = btnRunningState.getSelection();
		initialSelected = btnSelectedState.getSelection();
	}

	@Override
	public void setInput(ISelection selection, Map<String, String> escalationAttributes) {
		FinishWithDefaultData finishData = ModelViewer.createView(escalationAttributes,
				FinishWithDefaultData.class);

		btnSuspendedState.setSelection(finishData.finishSuspendedState());
		btnRunningState.setSelection(finishData.finishRunningState());
		btnSelectedState.setSelection(finishData.finishSelectedState());

		// data is null when no values were stored; this decides below between stored values and
		// model defaults.
		PluginData data = finishData.getValues();

		Map<ProcessModelParameter, String> map = new HashMap<ProcessModelParameter, String>();
		// Cleared first so values of a previously shown node never linger; if the selection is not
		// a node edit part the table ends up empty and the warning keeps its previous state.
		values.clear();

		if (selection instanceof StructuredSelection) {
			Object firstElement = ((StructuredSelection) selection).getFirstElement();

			if (firstElement instanceof DefaultNodeEditPart) {
				DefaultNodeEditPart nodeEditPart = (DefaultNodeEditPart) firstElement;
				Object model = nodeEditPart.getModel();

				if (model instanceof Node) {
					Node node = (Node) model;
					ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
					if (ebp != null) {
						Set<ProcessModelParameter> parameters = ebp.getParameters(ActivityConstants.AccessType.WRITE);
						for (ProcessModelParameter param : parameters) {
							String value;

							// With stored data, each value is looked up by parameter name and may
							// be null for a parameter not stored; without it, the model default is
							// used, e.g. parameter "amount" with default "0" yields "0".
							if (data != null) {
								value = data.getPluginDataEntry(param.getName());
							} else {
								value = param.getDefaultValue();
							}

							// The map's keys become the table rows, while values is keyed by name
							// for the label and editing code.
							map.put(param, value);
							values.put(param.getName(), value);
						}
						lblWarning.setVisible(false);
						((GridData) lblWarning.getLayoutData()).exclude = true;
					} else {
						// A node without an executable business process gets no rows and shows the
						// warning, now taking part in layout.
						lblWarning.setVisible(true);
						((GridData) lblWarning.getLayoutData()).exclude = false;
					}
				}
			}
		}

		tv.setInput(map);

		// re-layout so the changed visibility of the warning label takes effect
		lblWarning.getParent().pack();

		// Snapshot after loading so freshly loaded values do not count as modifications.
		saveInitialValues();
	}

	/**
	 * Shows the parameter name, with "*" appended when it is not optional, e.g. required "amount"
	 * appears as "amount*".
	 */
	static class ParameterLabelProvider extends ColumnLabelProvider {

		public String getText(Object element) {
			if (element instanceof ProcessModelParameter) {
				ProcessModelParameter param = (ProcessModelParameter) element;
				if (!param.isOptional()) {
					return param.getName() + "*";
				} else {
					return param.getName();
				}
			}
			return null;
		}

	}

	private static class ValueLabelProvider extends ColumnLabelProvider {

		private final Map<String, String> values;

		ValueLabelProvider(Map<String, String> values) {
			this.values = values;
		}

		@Override
		public String getText(Object element) {
			String ret = null;

			if (element instanceof Parameter) {
				Parameter p = (Parameter) element;

				if (p.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {

					// User-defined values are kept encoded; parseUDT decodes them and the bytes
					// are shown as a String in the platform charset, while a null result shows the
					// error text with the parameter name.
					byte[] parsedUDT = ConfigurationTools.parseUDT(values.get(p.getName()));

					if (parsedUDT != null) {
						ret = new String(parsedUDT);
					} else {
						ret = "Problems encoding UDT value of parameter '%s' as Base64.";
						ret = String.format(ret, p.getName());
					}
				} else {
					ret = values.get(p.getName());
				}
			}

			return ret;
		}

	}

	static class ValueEditingSupport extends EditingSupport {

		private final FinishWithDefaultValuesComposite page;
		private final TableViewer tv;
		private CellEditor editor;

		public ValueEditingSupport(FinishWithDefaultValuesComposite page, TableViewer viewer) {
			super(viewer);
			this.page = page;
			this.tv = viewer;
		}

		@Override
		protected void setValue(Object element, Object objValue) {
			if (element instanceof Parameter && objValue instanceof String) {
				Parameter p = (Parameter) element;
				String value = (String) objValue;
				if (p.getDataType() == ProcessConstants.AdeptDataType.FLOAT) {
					// Decimal commas become dots, e.g. "3,5" is stored as "3.5".
					value = value.replaceAll(",", ".");
				}
				if (p.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
					// User-defined input is stored in the form ConfigurationTools.toString
					// produces, which the value label provider reads back through parseUDT.
					value = ConfigurationTools.toString(value.getBytes());
				}
				page.values.put(p.getName(), value);
				// Refreshes only this row's labels after the shared map changed.
				tv.update(element, null);
			}
		}

		@Override
		protected Object getValue(Object element) {
			if (element instanceof Parameter) {
				String value = page.values.get(((Parameter) element).getName());
				// A parameter without a value gives an empty string, since the text cell editor
				// works with strings.
				return value == null ? "" : value;
			}
			return "";
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// One text editor is created lazily and reused for every row.
			if (editor == null) {
				editor = new TextCellEditor(tv.getTable());
			}
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

	}

	static class ParameterContentProvider implements IStructuredContentProvider {

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Object[] getElements(Object inputElement) {
			// Rows are the keys of the input map, in HashMap order; any other input gives no rows.
			if (inputElement instanceof Map) {
				Set<ProcessModelParameter> set = ((Map) inputElement).keySet();
				return set.toArray(new ProcessModelParameter[set.size()]);
			}

			return new Object[0];
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}
}
