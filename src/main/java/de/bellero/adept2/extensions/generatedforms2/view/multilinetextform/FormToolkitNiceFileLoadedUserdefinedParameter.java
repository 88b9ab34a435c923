/*
 * Adapts the file-loaded user-defined parameter widget to this form's style: the inherited widgets
 * are built first, then the null checkbox and type label are hidden and a consistency label is
 * added. getConsistencyObservables wraps that label, so it can only be used after
 * createUIElements.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.formtoolkit.FormToolkitFileLoadedUserdefinedParameter;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitNiceFileLoadedUserdefinedParameter extends FormToolkitFileLoadedUserdefinedParameter
{
	private Label	lblConsistency;

	public FormToolkitNiceFileLoadedUserdefinedParameter(UDTValue initialValue, FormToolkit formToolkit, Composite parent)
			throws IOException
	{
		// May throw IOException, passed up from the superclass constructor.
		super(initialValue, formToolkit, parent);
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, String initialValue, boolean isNull, boolean editable,
			Composite parent)
	{
		// The superclass creates the name, type, null and value widgets first; the code below only
		// changes their layout and visibility.
		super.createUIElements(parameter, initialValue, isNull, editable, parent);

		// One GridData with exclude set is shared by the null checkbox and the type label, so
		// neither takes a grid cell.
		GridData gridData = new GridData();
		gridData.exclude = true;
		this.isNull.setLayoutData(gridData);

		this.isNull.setVisible(false);
		this.type.setLayoutData(gridData);
		this.type.setVisible(false);

		// Added after the inherited widgets, so it comes last in the parent.
		lblConsistency = formToolkit.createLabel(parent, "");
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		lblConsistency.setLayoutData(gridData);
	}

	@Override
	public Collection<ConsistencyControl<?>> getConsistencyObservables()
	{
		// Tooltip and icon observables on the consistency label, returned read-only.
		Set<ConsistencyControl<?>> ret = new HashSet<>(2);
		ret.add(new GraphicalParameter.ToolTipObservable(lblConsistency));
		ret.add(new IconObservable(lblConsistency));
		return Collections.unmodifiableCollection(ret);
	}

}
