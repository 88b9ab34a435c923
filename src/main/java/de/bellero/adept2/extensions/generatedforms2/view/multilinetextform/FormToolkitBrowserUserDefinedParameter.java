/*
 * Shows a URL-valued process parameter as a browser page inside an SWT form. createUIElements lays
 * out the name label, an optional description and the browser widget, and stores the browser as
 * valueControl. The value and null observables are built from the initial value given to the
 * constructor, not from anything read back from the browser.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.databinding.ReadOnlyObservableValue;
import de.bellero.adept2.extensions.generatedforms2.databinding.ReadOnlySWTObservableValue;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.net.URL;
import java.util.logging.Logger;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitBrowserUserDefinedParameter extends GraphicalParameter<URL> {

	protected final Logger logger;


	private Browser browser;

	protected final FormToolkit formToolkit;

	public FormToolkitBrowserUserDefinedParameter(URL initialValue, FormToolkit formToolkit, final Logger logger) {
		super(initialValue);

		this.formToolkit = formToolkit;
		this.logger = logger;
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, URL initialValue, boolean isNull, boolean editable, Composite parent) {
		// The parameter name gets a trailing asterisk only when the form is editable and the
		// parameter is required, so an editable mandatory parameter named "Link" shows as "Link*".
		StringBuilder label = new StringBuilder(parameter.getName());

		if (editable && !parameter.isOptional()) {
			label.append('*');
		}

		name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
		GridData gridData = new GridData(SWT.LEAD, SWT.TOP, false, false);
		gridData.widthHint = 120;
		name.setLayoutData(gridData);

		// The description label spans two grid columns and is created only for a non-empty
		// description; null and "" are both skipped.
		if (parameter.getDescription() != null && parameter.getDescription().length() > 0) {
			Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);
		}

		// The browser is built here, so createValueControl returns null. A null initial value shows
		// an empty page.
		browser = MultiLineTextFormConstants.createBrowserWidget( parent, initialValue == null ? "" : initialValue.toString(), formToolkit );
		valueControl = browser;
	}

	@Override
	public void dispose() {
	}

	@Override
	protected Control createValueControl(Composite parent) {
		// do nothing
		return null;
	}

	@Override
	protected void enableValueControl(boolean enabled) {
		// do nothing
	}

	/**
	 * The observable holds the constructor's initial value rather than anything taken from the
	 * browser page.
	 */
	@Override
	protected IObservableValue createValueObservable() {
		return new ReadOnlyObservableValue(getInitialValue());
	}

	/**
	 * The null state is fixed when this is called: true exactly when the initial URL was null, and
	 * tied to the browser control for SWT binding.
	 */
	@Override
	public ISWTObservableValue getNullObservable() {
		return new ReadOnlySWTObservableValue(getInitialValue() == null, valueControl);
	}

}
