/*
 * Builds the SWT form row for a URI-valued process parameter: a name label, a type label and null
 * checkbox that are both hidden, an optional description, an optional embedded browser, then a row
 * holding a single-line text field and a "^" button, and finally a consistency label. The widgets
 * are created one after another in parent, whose GridData cells they fill in that order, and the
 * inherited fields name, type, isNull, valueControl, textValue and button are assigned along the
 * way. The "BrowserURL" configuration entry chooses between an embedded browser and an extra
 * open-browser button that carries the initial value. getConsistencyObservables exposes the
 * consistency label as both a tooltip target and an icon target.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.formtoolkit.FormToolkitURIParameter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitNiceURIParameter extends FormToolkitURIParameter {

	/**
	 * Set only when BrowserURL holds a value other than "button" (in any letter case); otherwise
	 * it stays null.
	 */
	private Browser browser;

	/**
	 * Created last in createUIElements; getConsistencyObservables wraps it, so that method needs
	 * createUIElements to have run first.
	 */
	private Label lblConsistency;
	
	public FormToolkitNiceURIParameter(URI initialValue, FormToolkit formToolkit, Composite parent) {
		super(initialValue, formToolkit, parent);
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, String initialValue, boolean isNull,
			boolean editable, Composite parent) {

		StringBuilder label = new StringBuilder(parameter.getName());
		// Required parameters get a trailing asterisk, but only when editable; e.g. a parameter
		// named "Link" that is not optional and is editable is labelled "Link*".
		if (editable && !parameter.isOptional()) {
			label.append('*');
		}
		name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
		GridData gridData = new GridData();
		gridData.widthHint = 120;
		name.setLayoutData(gridData);

		type = formToolkit.createLabel(parent, parameter.getDataType().toString());
		gridData = new GridData();
		// The type label is created but excluded from layout, so it takes no grid cell.
		gridData.exclude = true;
		type.setLayoutData(gridData);

		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		// The checkbox stays hidden and excluded from layout, yet it still holds the isNull
		// selection and the editable state.
		this.isNull.setVisible(false);
		gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		gridData.exclude = true;
		this.isNull.setLayoutData(gridData);
		// The description spans two columns and the empty label fills the third, so the widgets
		// that follow begin a fresh row.
		if (parameter.getDescription() != null && parameter.getDescription().length() > 0) {
			Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);
			
			// Empty label for third column
			formToolkit.createLabel(parent, "", SWT.NONE);
		}
		String browserURL = parameter.getConfiguration().getString("BrowserURL");
		// A missing or empty BrowserURL entry produces neither a browser nor an open button.
		if(!(browserURL == null || browserURL.length() <= 0)) {
			// The value "button" shows a button to open the link instead of an embedded browser.
			if(!browserURL.toLowerCase().equals("button")) {
				// The browser widget is built from initialValue and placed in its own grid cell
				// ahead of the value composite.
				browser = MultiLineTextFormConstants.createBrowserWidget(parent, initialValue, formToolkit);
			}
		}

		Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
		// The composite, not the text field, becomes valueControl, so the text field and its
		// buttons behave as one grid cell.
		valueControl = valueComposite;
		RowLayout row = new RowLayout();
		row.marginBottom = 0;
		row.marginLeft = 0;
		row.marginTop = 0;
		row.marginRight = 0;
		row.wrap = false;
		// Without wrapping, the text field and buttons stay on one line; fill gives them all the
		// same height.
		row.fill = true;
		valueComposite.setLayout(row);

		textValue = formToolkit.createText(valueComposite, null, SWT.BORDER | SWT.SINGLE);
		
		// Width hint in pixels instead of character units.
		int calculatedWidth = calculateTextFieldWidth(textValue);
		// A height of -1 keeps the default height.
		textValue.setLayoutData(new RowData(calculatedWidth, -1));

		if (initialValue != null) {
			textValue.setText(initialValue);
		}
		textValue.setEditable(editable);
		
		button = formToolkit.createButton(valueComposite, "^", SWT.NONE);
		// The width hint is 20 pixels, and the height hint is whatever the text field reports as
		// its current height.
		button.setLayoutData(new RowData(button.computeSize(20, textValue.getSize().y)));
		button.setEnabled(editable);
		
		// Only the exact lower-case value "button" with a non-null value adds the open button; its
		// data slot holds the initial value string.
		if (browserURL != null && browserURL.equals("button") && !isNull) {
			Button browserButton = MultiLineTextFormConstants.createOpenBrowserButton(valueComposite, formToolkit);
			browserButton.setData(initialValue);
		}
		lblConsistency = formToolkit.createLabel(parent, "");
		// No horizontal fill for the consistency label.
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		lblConsistency.setLayoutData(gridData);

		// Called last, once button and textValue have both been assigned.
		setButtonInteraction();
	}

	/**
	 * An empty override: it releases no widgets and does not call the superclass dispose.
	 */
	@Override
	public void dispose() {
	}

	@Override
	public Collection<ConsistencyControl<?>> getConsistencyObservables() {
		// Both observables wrap the same label; the set is returned as a read-only view.
		Set<ConsistencyControl<?>> ret = new HashSet<ConsistencyControl<?>>(2);
		ret.add(new GraphicalParameter.ToolTipObservable(lblConsistency));
		ret.add(new IconObservable(lblConsistency));
		return Collections.unmodifiableCollection(ret);
	}
}
