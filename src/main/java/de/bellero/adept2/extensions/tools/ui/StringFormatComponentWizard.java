/*
 * Provides a plug-in wizard with one configuration page for a string-formatting component, where
 * the user picks a locale, a format style and which read parameters serve as format arguments, in
 * what order. The page builds its widgets in createControl, fills them from the activity
 * configuration in loadData and writes them back in saveData. Listeners from the base page's
 * getAutoCommit methods are attached to each input widget. The wizard refreshes every page
 * whenever read parameters change, because the argument list is built from the activity's read
 * parameters.
 */
package de.bellero.adept2.extensions.tools.ui;

import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent.FormatStyle;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;
import de.bellero.adept2.ui.util.components.LocaleUIComponent;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class StringFormatComponentWizard extends ExecutableComponentWizard {

	public StringFormatComponentWizard() {
		addPage(new StringFormatWizardPage(this));
	}

	@Override
	public void changeNotify(PnPWizardChangeType type, Object affectedObject) {
		super.changeNotify(type, affectedObject);
		switch (type) {
		case READ_PARAMETER_ADDED:
		case READ_PARAMETER_REMOVED:
		case READ_PARAMETER_CHANGED:
			refreshAllPages();
			break;
		default:
			break;
		}
	}

	private static class StringFormatWizardPage extends ExecutableComponentWizardPage {

		public static final String PAGE_NAME = "de.bellero.tools.StringFormat";

		private LocaleUIComponent formatLocale;
		private ComboViewer formatStyle;
		/**
		 * The style-selection listener below dereferences this field, so no style may be selected
		 * before it is assigned further down in createControl.
		 */
		FormatArgumentUIComponent formatArguments;

		public StringFormatWizardPage(ExecutableComponentWizard pageSet) {
			super(pageSet, PAGE_NAME);
			setTitle("Configuration");
			setDescription("Format strings using process data.");
		}

		@Override
		public void createControl(Composite parent) {
			Composite page = new Composite(parent, SWT.NONE);
			GridLayoutFactory.fillDefaults().applyTo(page);

			Group formatSettingsArea = new Group(page, SWT.NONE);
			GridLayoutFactory.fillDefaults().numColumns(2).margins(LayoutConstants.getSpacing())
					.applyTo(formatSettingsArea);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(formatSettingsArea);
			formatSettingsArea.setText("Format Settings");

			Label label = new Label(formatSettingsArea, SWT.NONE);
			GridDataFactory.fillDefaults().applyTo(label);
			label.setText("Locale:");

			formatLocale = new LocaleUIComponent(formatSettingsArea);
			formatLocale.getCombo().addModifyListener(getAutoCommitModifyListener());
			GridDataFactory.fillDefaults().grab(true, false).applyTo(formatLocale.getControl());

			label = new Label(formatSettingsArea, SWT.NONE);
			GridDataFactory.fillDefaults().applyTo(label);
			label.setText("Format Style:");
			formatStyle = new ComboViewer(formatSettingsArea, SWT.READ_ONLY);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(formatStyle.getControl());
			formatStyle.setContentProvider(new ArrayContentProvider());
			formatStyle.setLabelProvider(new LabelProvider() {

				@Override
				public String getText(Object element) {
					FormatStyle formatStyle = (FormatStyle) element;
					int maxArgCount = formatStyle.maxArgumentCount();
					String text = formatStyle.token();
					if (maxArgCount != Integer.MAX_VALUE) {
						text += " (" + maxArgCount + " args max)";
					}
					return text;
				}
			});
			formatStyle.setInput(FormatStyle.values());
			formatStyle.addSelectionChangedListener(getAutoCommitSelectionChangedListener());
			// This second listener passes the chosen style to the argument component; an empty
			// selection yields a null first element, which is ignored.
			formatStyle.addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					StructuredSelection selection = (StructuredSelection) event.getSelection();
					FormatStyle formatStyle = (FormatStyle) selection.getFirstElement();
					if (formatStyle != null) {
						formatArguments.setFormatStyle(formatStyle);
					}
				}
			});

			Label formatSettingsArgumentOrderLabel = new Label(formatSettingsArea, SWT.NONE);
			GridDataFactory.fillDefaults().applyTo(formatSettingsArgumentOrderLabel);
			formatSettingsArgumentOrderLabel.setText("Argument Order:");
			formatArguments = new FormatArgumentUIComponent(formatSettingsArea, getLocale());
			// A fixed height hint of 150 pixels is used, and only horizontal space is grabbed.
			GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 150).grab(true, false).applyTo(formatArguments.getControl());
			formatArguments.addSelectionListener(getAutoCommitSelectionListener());

			Text help1 = new Text(formatSettingsArea, SWT.WRAP);
			help1.setText("Select the input parameters that should be used as format arguments and arrange them in the desired order.");
			GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(help1);
			help1.setBackground(formatSettingsArea.getBackground());

			Text help2 = new Text(page, SWT.WRAP);
			help2.setText("For each string to be formatted an output parameter must be created. The format string itself can be defined in its activity parameter configuration or come from an input parameter with the same name.");
			GridDataFactory.fillDefaults().grab(true, false).applyTo(help2);
			help2.setBackground(page.getBackground());

			// The page control is registered before refresh and commit, which operate on the
			// widgets just created.
			setControl(page);
			refresh();
			commit();
		}

		@Override
		protected void loadData() {
			formatLocale.getCombo().setText(confGet("FormatLocale"));
			// A missing or unknown style token falls back to PRINTF_FORMATTER, so the style combo
			// always has a selection after loading.
			FormatStyle formatStyle = FormatStyle.fromToken(confGet("FormatStyle"));
			if (formatStyle == null) {
				formatStyle = FormatStyle.PRINTF_FORMATTER;
			}
			this.formatStyle.setSelection(new StructuredSelection(formatStyle));
			formatArguments.setInputParameters(getData().getParameters(AccessType.READ));
		}

		@Override
		protected void saveData() {
			ChangeableActivityConfiguration conf = getData().getConfiguration();

			if (formatLocale.getCombo().getText().trim().equals("")) {
				conf.remove("FormatLocale");
			} else {
				conf.setString("FormatLocale", formatLocale.getCombo().getText());
			}

			// This relies on loadData having selected a style; an empty selection would give a
			// null element here.
			FormatStyle formatStyle = (FormatStyle) ((StructuredSelection) this.formatStyle.getSelection()).getFirstElement();
			conf.setString("FormatStyle", formatStyle.token());

			// as we have the (semi-) dynamic argument order of the UI component, we need to adapt all read
			// parameter configurations in order to be persisted correctly
			for (ProcessModelParameter param : getData().getParameters(AccessType.READ)) {
				// The argument component returns the parameter's configuration carrying its
				// argument settings.
				ChangeableActivityConfiguration paramConf = formatArguments.adaptParameterConfiguration(param);

				// the adapted configuration is applied by replacing the whole parameter with one that has exactly
				// the same settings as before, except for the new configuration
				ProcessModelParameter newParam = Activator.getDefault()
						.getActivityManagerService()
						.getProcessModelFactory()
						.createProcessModelParameter(param.getName(), param.getDescription(), param.getDataType(),
								param.getUDTName(), param.getIdentifierID(), param.isOptional(), param.isVirtual(),
								param.isFailure(), param.getDefaultValue(), paramConf, param, param.getUserAttributes());
				// The read parameter is swapped for the rebuilt one; all other attributes are
				// copied from the old parameter.
				getData().changeParameter(param, newParam, AccessType.READ);
			}
		}

	}

}
