/*
 * Composite that edits one TimeDistance with minute, second and millisecond spinners plus an
 * "Infinity" checkbox. setTimeDistance loads the three spinners from a distance and checks the box
 * for an infinite one. getTimeDistance returns the shared positive-infinite constant while the box
 * is checked, and otherwise builds a new DefaultTimeDistance from the spinners. The spinners stay
 * disabled while Infinity is checked; setInfinity and the setEnabled override keep it that way.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.wizards;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * <p>
 * Displays a TimeDistance and allows to choose a new value using Spinner controls.
 * 
 * </p>
 * 
 */
public class TimeDistanceControl extends Composite
{

    private Spinner sp_min;
    private Spinner sp_sec;
    private Spinner sp_milis;
    private Button btnInfinity;
    private Label lblMs;
    private Label lblM;
    private Label lblS;

    /**
     * Create the composite.
     * 
     * @param parent
     * @param style
     */
    public TimeDistanceControl(Composite parent, int style)
    {
        super(parent, style);
        createContent(this);
    }

    private void createContent(TimeDistanceControl composite)
    {
        // Sets its own layout data, so the parent must use a GridLayout; both pages in this
        // package do.
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Nine columns: an empty label, three spinner and unit pairs, a spacer and the checkbox (1
        // + 6 + 1 + 1).
        GridLayout layout = new GridLayout(9, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);

        Label labelControl = new Label(composite, SWT.NONE);
        // This empty label grabs the spare width, pushing the spinners toward the right edge.
        labelControl.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));

        sp_min = new Spinner(composite, SWT.BORDER);
        // An SWT Spinner's default maximum is 100. Raising it to Integer.MAX_VALUE lets each field
        // go far beyond 59 or 999, and values are not normalized, so 90 s stays 90 s.
        sp_min.setMaximum(Integer.MAX_VALUE);

        lblM = new Label(composite, SWT.NONE);
        GridData gd_lblM = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_lblM.minimumWidth = 10;
        lblM.setLayoutData(gd_lblM);
        lblM.setText("m");

        sp_sec = new Spinner(composite, SWT.BORDER);
        sp_sec.setMaximum(Integer.MAX_VALUE);

        lblS = new Label(composite, SWT.NONE);
        GridData gd_lblS = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_lblS.minimumWidth = 10;
        lblS.setLayoutData(gd_lblS);
        lblS.setText("s");

        sp_milis = new Spinner(composite, SWT.BORDER);
        sp_milis.setMaximum(Integer.MAX_VALUE);

        lblMs = new Label(composite, SWT.NONE);
        GridData gd_lblMs = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_lblMs.minimumWidth = 10;
        lblMs.setLayoutData(gd_lblMs);
        lblMs.setText("ms");
        
        Label sep = new Label(composite, SWT.NONE);
        GridData gd_sep = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_sep.widthHint = 25;
        sep.setLayoutData(gd_sep);

        btnInfinity = new Button(composite, SWT.CHECK);
        btnInfinity.setText("Infinity");
        btnInfinity.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                setInfinity(btnInfinity.getSelection());
            }

            // Default selection (such as the Enter key) is ignored; only toggling the box matters.
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
    }

    /**
     * Only the spinners are toggled; the unit labels keep their state.
     */
    private void setInfinity(boolean infinity)
    {
        sp_milis.setEnabled(!infinity);
        sp_min.setEnabled(!infinity);
        sp_sec.setEnabled(!infinity);
    }

    public void setTimeDistance(TimeDistance td)
    {
        // Each getter's result is cast to int before it is shown in its spinner.
        sp_milis.setSelection((int) td.getMilliseconds());
        sp_sec.setSelection((int) td.getSeconds());
        sp_min.setSelection((int) td.getMinutes());

        // Only an infinite distance changes the checkbox. A finite one leaves the box and the
        // spinner states as they were.
        if (td.isInfinity())
        {
            btnInfinity.setSelection(true);
            setInfinity(true);
        }
    }

    public TimeDistance getTimeDistance()
    {
        TimeDistance td;
        if (btnInfinity.getSelection())
        {
            // The shared constant is returned, so the same instance comes back on each call while
            // the box is checked.
            td = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
        }
        else
        {
            int milis = sp_milis.getSelection();
            int sec = sp_sec.getSelection();
            int min = sp_min.getSelection();
            // The spinner values go in milliseconds, seconds, minutes order, and the three larger
            // units are zero. Example: 1 m 30 s 0 ms gives (0, 30, 1, 0, 0, 0).
            td = new DefaultTimeDistance(milis, sec, min, 0L, 0L, 0L);
        }
        return td;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        sp_milis.setEnabled(enabled);
        sp_min.setEnabled(enabled);
        sp_sec.setEnabled(enabled);
        lblM.setEnabled(enabled);
        lblMs.setEnabled(enabled);
        lblS.setEnabled(enabled);
        btnInfinity.setEnabled(enabled);
        // On enable, the infinity state is applied again so the spinners stay disabled while
        // Infinity is checked. On disable, the loop above has already disabled everything.
        if (enabled)
        {
            setInfinity(btnInfinity.getSelection());
        }
    }
}
