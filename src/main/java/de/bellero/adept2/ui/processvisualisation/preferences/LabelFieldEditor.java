/*
 * Field editor that shows only a text label in a preference page, spanning all grid columns at the
 * bottom of its row and bound to no stored value.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LabelFieldEditor extends FieldEditor
{

    public LabelFieldEditor()
    {
    }

    public LabelFieldEditor(String labelText, Composite parent)
    {
        // The empty preference name means no stored value belongs to this editor.
        super("", labelText, parent);
    }

    @Override
    protected void adjustForNumColumns(int numColumns)
    {
        // The cast relies on doFillIntoGrid having set a GridData on the label, so that method has
        // to run first.
        Label labelControl = getLabelControl();

        ((GridData)labelControl.getLayoutData()).horizontalSpan = numColumns;
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns)
    {
        Label labelControl = getLabelControl(parent);

        GridData data = new GridData(SWT.FILL, SWT.BOTTOM, false, false, numColumns, 1);

        // Bottom-aligned label with a minimum height of 15 pixels.
        data.minimumHeight = 15;
        labelControl.setLayoutData(data);
    }

    /**
     * Load, load-default and store are empty because the editor holds no value.
     */
    @Override
    protected void doLoad()
    {
    }

    @Override
    protected void doLoadDefault()
    {
    }

    @Override
    protected void doStore()
    {
    }

    @Override
    public int getNumberOfControls()
    {
        return 1;
    }
}
