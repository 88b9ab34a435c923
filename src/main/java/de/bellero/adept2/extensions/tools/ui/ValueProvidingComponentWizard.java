/*
 * Provides a wizard with one page where the user types a constant value for each output parameter
 * in a two-column table of names and values. The page, the value label provider and the value
 * editing support share one map from parameter name to entered text. loadData fills that map from
 * each parameter's "DefaultParameterValue" setting and makes the write parameters the table input.
 * An edit stores the text in the map and commits the page. saveData converts each changed entry to
 * the parameter's data type and replaces the parameter with a copy carrying the new configuration.
 * Failed conversions store the raw text, show an error message and mark the page incomplete.
 */
package de.bellero.adept2.extensions.tools.ui;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Generic value-providing configuration. Each output parameter carries a default value in its configuration. This
 * value representation has to be convertible into the data type of that parameter, which is checked using the
 * {@link ConfigurationTools}. No semantic checks are performed, e.g. whether a URI 'exists'.
 */
public class ValueProvidingComponentWizard extends ExecutableComponentWizard {

	public ValueProvidingComponentWizard() {
		this.addPage(new ValueProvidingWizardPage(this));
	}

	private static class ValueProvidingWizardPage extends ExecutableComponentWizardPage {

		TableViewer tv;
		/**
		 * Holds the text shown and edited per output parameter, keyed by name; it keeps entries
		 * that could not be converted.
		 */
		final Map<String, String> values = new HashMap<String, String>();
		private final ProcessModelFactory pmf;

		public ValueProvidingWizardPage(ExecutableComponentWizard pageSet) {
			super(pageSet, "de.bellero.tools.ValueProvidingEnvironment");
			this.setTitle("Configuration");
			this.setDescription("Set the value for each output parameter.");
			// The factory is fetched once and used for every configuration copy and replacement
			// parameter this page creates.
			this.pmf = Activator.getDefault().getActivityManagerService().getProcessModelFactory();
		}

		@Override
		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NONE);
			container.setLayout(new FillLayout());

			tv = new TableViewer(container, SWT.SINGLE | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
			tv.getTable().setHeaderVisible(true);
			tv.getTable().setLinesVisible(true);

			TableViewerColumn pc = new TableViewerColumn(tv, SWT.LEFT);
			pc.getColumn().setText("Parameter");
			pc.getColumn().setWidth(150);
			pc.setLabelProvider(new ParameterLabelProvider());

			TableViewerColumn vc = new TableViewerColumn(tv, SWT.LEFT);
			vc.getColumn().setText("Value");
			vc.getColumn().setWidth(350);
			vc.setLabelProvider(new ValueLabelProvider(this.values));
			// The editing support receives the page itself so it can write into the shared map and
			// commit after each edit.
			vc.setEditingSupport(new ValueEditingSupport(this, tv));

			tv.setContentProvider(new ParameterContentProvider());
			this.setControl(container);

			refresh();
		}

		@Override
		protected void loadData() {
			// The stored setting is read as a string whatever the data type, and may be null when
			// none is set.
			Set<ProcessModelParameter> outParams = getData().getParameters(ActivityConstants.AccessType.WRITE);
			for (ProcessModelParameter param : outParams) {
				values.put(param.getName(), param.getConfiguration().getString("DefaultParameterValue"));
			}

			tv.setInput(outParams);
		}

		@Override
		protected void saveData() {
			boolean complete = true;
			for (ProcessModelParameter p : getData().getParameters(ActivityConstants.AccessType.WRITE)) {
				String oldValue = p.getConfiguration().getString("DefaultParameterValue");
				String newValue = values.get(p.getName());
				if (newValue != null && newValue.length() > 0 && !newValue.equals(oldValue)) {
					complete = complete && checkAndChangeParameterValue(p, oldValue, newValue);
				}
			}
			// The page is marked incomplete when a conversion fails.
			setPageComplete(complete);
		}

		@Override
		protected void commit() {
			super.commit();
		}

		@Override
		public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject) {
			if (PnPWizardChangeListener.PnPWizardChangeType.WRITE_PARAMETER_ADDED == type
					|| PnPWizardChangeListener.PnPWizardChangeType.WRITE_PARAMETER_REMOVED == type
					|| PnPWizardChangeListener.PnPWizardChangeType.WRITE_PARAMETER_CHANGED == type) {
				refresh();
			}
			super.changeNotify(type, affectedObject);
		}

		/*
		 * Stores the new value in the parameter configuration; if it cannot be converted into the parameter's data
		 * type, it is stored as string and an error message is shown.
		 */
		private boolean checkAndChangeParameterValue(ProcessModelParameter p, String oldValue, String newValue) {
			// Changes go into a changeable copy of the parameter's configuration, which is then
			// attached to a new parameter.
			ChangeableActivityConfiguration conf = this.pmf.createChangeableActivityConfiguration(p.getConfiguration());
			boolean success = false;
			// Each data type has its own parser; any type not listed leaves success false and is
			// handled as a failed conversion.
			switch (p.getDataType()) {
			case INTEGER:
				Long l = ConfigurationTools.parseInteger(newValue);
				if (l != null) {
					conf.setInteger("DefaultParameterValue", l);
					success = true;
				}
				break;
			case FLOAT:
				Double f = ConfigurationTools.parseFloat(newValue);
				if (f != null) {
					conf.setFloat("DefaultParameterValue", f);
					success = true;
				}
				break;
			case STRING:
				conf.setString("DefaultParameterValue", newValue);
				success = true;
				break;
			case BOOLEAN:
				Boolean b = ConfigurationTools.parseBoolean(newValue);
				if (b != null) {
					conf.setBoolean("DefaultParameterValue", b);
					success = true;
				}
				break;
			case DATE:
				Date d = ConfigurationTools.parseDate(newValue);
				if (d != null) {
					conf.setDate("DefaultParameterValue", d);
					success = true;
				}
				break;
			case URI:
				URI uri = ConfigurationTools.parseURI(newValue);
				if (uri != null) {
					conf.setURI("DefaultParameterValue", uri);
					success = true;
				}
				break;
			case USERDEFINED:
				byte[] bytes = ConfigurationTools.parseUDT(newValue);
				if (bytes != null) {
					conf.setUDT("DefaultParameterValue", bytes);
					success = true;
				}
				break;
			default:
				break;
			}

			// Messages are keyed by parameter name, so a successful conversion clears the error an
			// earlier failed attempt raised for that parameter.
			if (success) {
				removeMessage(p.getName());
				ProcessModelParameter newParam = this.pmf.createProcessModelParameter(p.getName(), p.getDescription(),
						p.getDataType(), p.getUDTName(), p.getIdentifierID(), p.isOptional(),
						p.isVirtual(), p.isFailure(), p.getDefaultValue(), conf, p, p.getUserAttributes());
				getData().changeParameter(p, newParam, ActivityConstants.AccessType.WRITE);
			} else {
				// For the input "abc" on an INTEGER parameter the message reads "'abc' is not
				// accepted as INTEGER value.".
				String msg = String.format("'%s' is not accepted as %s value.", newValue, p.getDataType().name());
				addMessage(p.getName(), IMessageProvider.ERROR, msg);
				// On failure the raw text is stored as a string under the same key, so the entered
				// value stays in the configuration.
				conf.setString("DefaultParameterValue", newValue);
				ProcessModelParameter newParam = this.pmf.createProcessModelParameter(p.getName(), p.getDescription(),
						p.getDataType(), p.getUDTName(), p.getIdentifierID(), p.isOptional(),
						p.isVirtual(), p.isFailure(), p.getDefaultValue(), conf, p, p.getUserAttributes());
				getData().changeParameter(p, newParam, ActivityConstants.AccessType.WRITE);
			}

			return success;
		}
	}

	/**
	 * Shows the parameter's name; rows that are not process model parameters get no text.
	 */
	static class ParameterLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof ProcessModelParameter) {
				ProcessModelParameter param = (ProcessModelParameter) element;
				return param.getName();
			}
			return null;
		}

	}

	private static class ValueLabelProvider extends ColumnLabelProvider {

		/**
		 * This is the page's own map, not a copy, so updates to it appear when the row is redrawn.
		 */
		private final Map<String, String> values;

		ValueLabelProvider(Map<String, String> values) {
			this.values = values;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof Parameter) {
				return this.values.get(((Parameter) element).getName());
			}

			return null;
		}
	}

	static class ValueEditingSupport extends EditingSupport {

		private final ValueProvidingWizardPage page;
		private final TableViewer tv;

		private CellEditor editor;

		public ValueEditingSupport(ValueProvidingWizardPage page, TableViewer viewer) {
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
					// replace all ',' with '.' for floats
					value = value.replaceAll(",", ".");
				}

				this.page.values.put(p.getName(), value);
				this.tv.update(element, null);
				this.page.commit();
			}
		}

		@Override
		protected Object getValue(Object element) {
			if (element instanceof Parameter) {
				String value = this.page.values.get(((Parameter) element).getName());
				return value == null ? "" : value;
			}
			return "";
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// One text editor is created lazily and reused for every row.
			if (this.editor == null) {
				this.editor = new TextCellEditor(this.tv.getTable());
			}
			return this.editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

	}

	static class ParameterContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof Set) {
				@SuppressWarnings("unchecked")
				Set<ProcessModelParameter> set = (Set<ProcessModelParameter>) inputElement;
				return set.toArray(new ProcessModelParameter[set.size()]);
			}

			return new Object[0];
		}

		@Override
		public void dispose() {}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}

}
