/*
 * Edits the single boolean attribute of an abort escalation action through one checkbox. setInput
 * reads the flag from the attribute map through a typed view and ticks the box to match. getInput
 * writes the box state into a new map the same way. isModified compares the box against the state
 * that saveInitialValues records after creation, after setInput and on unsetModified.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites;

import de.bellero.adept2.model.common.plugindata.AbortProcessStepMeasureData;
import de.bellero.adept2.model.common.viewer.ModelViewer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class AbortProcessStepComposite extends AbstractEscalationComposite
{
    protected Button abortButton;
    /**
     * Checkbox state at the last save point; isModified reports a change only when the current
     * selection differs from it.
     */
    protected boolean initialChecked;

    public AbortProcessStepComposite(Composite parent, int style)
    {
        super(parent, style);

        // Must run after super, which creates the form and toolkit that createChildControls builds
        // on.
        createChildControls();
    }

    @Override
    protected void createChildControls()
    {
        form.setText("Attributes of 'Abort Item' action");
        final Composite body = form.getBody();
        body.setLayout(new GridLayout(1, false));

        abortButton = toolkit.createButton(body, "Abort if item is already running/suspended", SWT.CHECK);

        saveInitialValues();
    }

    @Override
    public Map<String, String> getInput()
    {
        // A new map is returned on each call; the flag is set on it through a view created over
        // it.
        Map<String, String> escAttrs = new HashMap<>();

        AbortProcessStepMeasureData abortMeasureData = ModelViewer.createView(escAttrs,
                AbortProcessStepMeasureData.class);
        abortMeasureData.setAbortStartedItem(abortButton.getSelection());

        return escAttrs;
    }

    @Override
    public void setInput(ISelection selection, Map<String, String> escAttrs)
    {
        AbortProcessStepMeasureData abortMeasureData = ModelViewer.createView(escAttrs,
                AbortProcessStepMeasureData.class);
        abortButton.setSelection(abortMeasureData.getAbortStartedItem());

        // Rebaselines so that freshly loaded values do not count as user edits.
        saveInitialValues();
    }

    @Override
    public boolean isModified()
    {
        boolean ret = false;
        if ( !isDisposed() )
        {
            // XOR is true exactly when the box differs from its saved state; a disposed composite
            // always reports no change.
            ret |= initialChecked ^ abortButton.getSelection();
        }
        return ret;
    }

    @Override
    public void unsetModified()
    {
        saveInitialValues();
    }

    private void saveInitialValues()
    {
        initialChecked = abortButton.getSelection();
    }
}
