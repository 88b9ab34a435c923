/*
 * Builds the form row for a text parameter as a text field whose size comes from the parameter's
 * "Lines" and "Columns" settings. It can add a browser widget or an open-browser button, chosen by
 * the data type and the "BrowserURL" setting. createUIElements adds the widgets to the parent in
 * this order: name label, hidden type label and null checkbox, optional description, value row,
 * browser part, consistency label. getConsistencyObservables then binds a tooltip and an icon to
 * that last label, so it must run after createUIElements.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.formtoolkit.FormToolkitTextParameter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitMultilineTextParameter extends FormToolkitTextParameter
{
	/**
	 * Receives warnings when the Lines or Columns settings cannot be parsed as integers.
	 */
	protected final Logger	logger;

	private Browser			browser;
	/**
	 * Created last in createUIElements; the consistency observables show their state on this
	 * label.
	 */
	private Label			lblConsistency;

	public FormToolkitMultilineTextParameter(String initialValue, FormToolkit formToolkit, Logger logger)
	{
		super(initialValue, formToolkit);
		this.logger = logger;
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, String initialValue, boolean isNull,
			boolean editable, Composite parent)
	{
		// An asterisk is added only when the field is editable and the parameter is not optional.
		StringBuilder label = new StringBuilder(parameter.getName());
		if (editable && !parameter.isOptional())
		{
			label.append('*');
		}
		this.name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
		GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gridData.widthHint = 120;
		this.name.setLayoutData(gridData);

		// The type label and null checkbox are still created, but they are hidden and excluded
		// from the grid, so they take no space.
		this.type = formToolkit.createLabel(parent, parameter.getDataType().toString());
		this.type.setVisible(false);
		gridData = new GridData();
		gridData.exclude = true;
		this.type.setLayoutData(gridData);

		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		this.isNull.setVisible(false);

		gridData = new GridData();
		gridData.exclude = true;
		this.isNull.setLayoutData(gridData);

		if (parameter.getDescription() != null && parameter.getDescription().length() > 0)
		{
			Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
			gridData.widthHint = 600;
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);
			// An empty filler label takes one more cell after the description, which spans two
			// columns.
			formToolkit.createLabel(parent, "", SWT.NONE);
		}

		String linesString = parameter.getConfiguration().getString("Lines");
		String colsString = parameter.getConfiguration().getString("Columns");

		int swtOptions;
		// Any Lines value other than the literal "1" gives a scrolling, wrapping multi-line field,
		// even if it later fails to parse.
		if (linesString != null && !linesString.equals("1"))
			swtOptions = SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER;
		else
			swtOptions = SWT.SINGLE | SWT.BORDER;

		// Defaults are 1 line by 30 columns. Columns is parsed first, so a bad Columns value skips
		// the Lines parse as well. For example, Columns "x" with Lines "4" stays 1×30 but has the
		// multi-line style, while Columns "40" with Lines "x" gives 1×40.
		int lines = 1, cols = 30;
		try
		{
			if (colsString != null)
				cols = Integer.parseInt(colsString);

			if (linesString != null)
				lines = Integer.parseInt(linesString);
		}
		catch (NumberFormatException e)
		{
			logger.warning("Illegal setting of Lines / Columns");
		}

		// The text field sits in its own zero-margin, non-wrapping row so a browser button can be
		// placed beside it.
		Composite valueComposite = formToolkit.createComposite(parent);
		final RowLayout row = new RowLayout();
		row.marginBottom = 0;
		row.marginLeft = 0;
		row.marginTop = 0;
		row.marginRight = 0;
		row.wrap = false;
		row.fill = true;
		valueComposite.setLayout(row);

		textValue = formToolkit.createText(valueComposite, null, swtOptions);

		valueControl = textValue;
		// Height is the line count times one line's height. For example, Lines "5" gives five
		// times the single-line height, and the width is derived from the column count.
		int calculatedWidth = calculateTextFieldWidth(textValue, cols);
		int calculatedHeight = lines * calculateTextFieldHeight(textValue);
		textValue.setLayoutData(new RowData(calculatedWidth, calculatedHeight));

		if (initialValue != null)
			textValue.setText(initialValue);

		textValue.setEditable(editable);

		String url = parameter.getConfiguration().getString("BrowserURL");
		// The browser part is chosen here. A URI parameter with a non-empty BrowserURL of "button"
		// (any case) gets a button in the value row; that button holds initialValue and is
		// disabled when the value is null. Any other non-empty BrowserURL on a URI parameter gets
		// a browser widget built from initialValue. Everything else gets a browser widget built
		// from the configuration.
		if (parameter.getDataType() == ProcessConstants.AdeptDataType.URI && url != null && !"".equals(url))
		{
			if (url.toLowerCase().equals("button"))
			{
				Button browserButton = MultiLineTextFormConstants.createOpenBrowserButton(valueComposite, formToolkit);
				browserButton.setData(initialValue);
				browserButton.setEnabled(!isNull);
			}
			else
				browser = MultiLineTextFormConstants.createBrowserWidget(parent, initialValue, formToolkit);
		}
		else
			browser = MultiLineTextFormConstants.createBrowserWidget(parent, parameter.getConfiguration(), formToolkit);

		lblConsistency = formToolkit.createLabel(parent, "");
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		lblConsistency.setLayoutData(gridData);
	}

	@Override
	public void dispose()
	{
		// no ressources to be released
	}

	@Override
	public Collection<ConsistencyControl<?>> getConsistencyObservables()
	{
		// Both observables wrap the same consistency label, one for its tooltip and one for its
		// icon. The set is wrapped read-only before it is returned.
		Set<ConsistencyControl<?>> ret = new HashSet<>(2);
		ret.add(new GraphicalParameter.ToolTipObservable(lblConsistency));
		ret.add(new IconObservable(lblConsistency));
		return Collections.unmodifiableCollection(ret);
	}

}
