/*
 * Edits a time span preference with minute, second and millisecond spinners plus an Infinity check
 * box, and saves it as a single long from TimeDistance.toMilliseconds. Loading reads that long
 * back, builds a DefaultTimeDistance from it and spreads its parts into the spinners; with no
 * stored value the constructor defaults are shown, or the controls stay unchanged when those are
 * null. Checking Infinity disables the three spinners, and the enabled flag keeps loading from
 * switching them back on while the whole editor is disabled.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class TimeDistanceFieldEditor extends FieldEditor
{

    private Spinner sp_min;

    private Spinner sp_sec;

    private Spinner sp_milis;

    /**
     * Holds the label and all controls in one row; it is created in doFillIntoGrid, so
     * adjustForNumColumns and setEnabled need that to have run.
     */
    private Composite composite;

    /**
     * May be null, in which case doLoadDefault leaves the controls as they are.
     */
    private TimeDistance defaults;

    private Label lblM;

    private Label lblS;

    private Label lblMs;

    private Button btnInfinity;

    /**
     * Last value given to setEnabled; starts true so a fresh editor applies the Infinity state on
     * load.
     */
    private boolean enabled = true;


    public TimeDistanceFieldEditor(String name, String labelText, Composite parent, TimeDistance defaults)
    {
        super(name, labelText, parent);
        this.defaults = defaults;
    }

    @Override
    protected void adjustForNumColumns(int numColumns)
    {
        ((GridData)composite.getLayoutData()).horizontalSpan = numColumns;
        composite.layout();
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns)
    {
        composite = new Composite(parent, SWT.NULL);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, numColumns, 1));
        // Nine columns: label, three spinner and unit pairs, a blank filler label and the check
        // box.
        GridLayout layout = new GridLayout(9, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);

        Label labelControl = getLabelControl(composite);
        labelControl.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));

        // The minute and second spinners keep SWT's default range; only the millisecond spinner
        // gets a maximum.
        sp_min = new Spinner(composite, SWT.BORDER);
        lblM = new Label(composite, SWT.NONE);
        GridData gd_lblM = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_lblM.minimumWidth = 10;
        lblM.setLayoutData(gd_lblM);
        lblM.setText("m");

        sp_sec = new Spinner(composite, SWT.BORDER);
        lblS = new Label(composite, SWT.NONE);
        GridData gd_lblS = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_lblS.minimumWidth = 10;
        lblS.setLayoutData(gd_lblS);
        lblS.setText("s");

        sp_milis = new Spinner(composite, SWT.BORDER);
        sp_milis.setMaximum(999);
        lblMs = new Label(composite, SWT.NONE);
        GridData gd_lblMs = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_lblMs.minimumWidth = 10;
        lblMs.setLayoutData(gd_lblMs);
        lblMs.setText("ms");

        // Empty label filling the eighth column before the check box.
        new Label(composite, SWT.NONE);

        btnInfinity = new Button(composite, SWT.CHECK);
        btnInfinity.setText("Infinity");
        btnInfinity.addSelectionListener(new SelectionListener()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Only the spinners follow the check box; the unit labels stay enabled.
                setInfinity(btnInfinity.getSelection());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
    }

    private void setInfinity(boolean infinity)
    {
        sp_milis.setEnabled(!infinity);
        sp_min.setEnabled(!infinity);
        sp_sec.setEnabled(!infinity);
    }

    @Override
    protected void doLoad()
    {
        // A missing key means nothing was saved yet, so the constructor defaults are shown.
        if (!getPreferenceStore().contains(getPreferenceName()))
        {
            doLoadDefault();
        }
        else
        {
            long milis = getPreferenceStore().getLong(getPreferenceName());
            // The stored long goes in as the first constructor argument, the same slot doStore
            // fills from the millisecond spinner.
            TimeDistance td = new DefaultTimeDistance(milis, 0, 0, 0, 0, 0);
            setTimeDistance(td);
        }
    }

    private void setTimeDistance(TimeDistance td)
    {
        // Each part is narrowed to int for its spinner.
        sp_milis.setSelection((int)td.getMilliseconds());
        sp_sec.setSelection((int)td.getSeconds());
        sp_min.setSelection((int)td.getMinutes());
        btnInfinity.setSelection(td.isInfinity());
        // Spinner state follows the Infinity flag only while the editor is enabled, so loading
        // into a disabled editor keeps its spinners disabled.
        if (enabled)
        {
            setInfinity(td.isInfinity());
        }
    }

    @Override
    protected void doLoadDefault()
    {
        if (defaults != null)
        {
            setTimeDistance(defaults);
        }
    }

    @Override
    protected void doStore()
    {
        int milis = sp_milis.getSelection();
        int sec = sp_sec.getSelection();
        int min = sp_min.getSelection();

        TimeDistance td;
        // With Infinity checked the spinner values are read but ignored and the positive infinite
        // distance is stored.
        if (btnInfinity.getSelection())
        {
            td = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
        }
        else
        {
            // For example 2 min, 5 s and 250 ms become DefaultTimeDistance(250, 5, 2, 0, 0, 0),
            // stored as its toMilliseconds value.
            td = new DefaultTimeDistance(milis, sec, min, 0, 0, 0);
        }
        getPreferenceStore().setValue(getPreferenceName(), td.toMilliseconds());

    }

    @Override
    public int getNumberOfControls()
    {

        return 1;
    }

    @Override
    public void setEnabled(boolean enabled, Composite parent)
    {
        // The base class looks for the label in this editor's own composite, where doFillIntoGrid
        // created it, not in the passed parent.
        super.setEnabled(enabled, composite);
        sp_milis.setEnabled(enabled);
        sp_min.setEnabled(enabled);
        sp_sec.setEnabled(enabled);
        lblM.setEnabled(enabled);
        lblMs.setEnabled(enabled);
        lblS.setEnabled(enabled);
        btnInfinity.setEnabled(enabled);
        if (enabled)
        {
            // Enabling above switched the spinners on, so the Infinity state is applied again to
            // turn them off if the box is checked.
            setInfinity(btnInfinity.getSelection());
        }
        // Recorded last so setTimeDistance knows whether it may touch the spinners' state.
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
