/*
 * A modal SWT dialog that shows a duration given in milliseconds as weeks, days, hours and minutes
 * in four spinners. It also shows a drop-down of five duration kinds, preselected from the name
 * passed to the constructor. open builds the widgets in createContents, then loads the stored
 * duration into the spinners, then pumps events until the shell is disposed. Cancel closes the
 * shell, which ends that loop, and open then returns an empty string.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class DurationDialog extends Dialog
{
    /**
     * Name of the duration kind, turned into a drop-down index by getIndex when the widgets are
     * built.
     */
    private String         selectedSpinner;

    private Combo          combo;
    private Spinner        weekSpinner;
    private Spinner        daySpinner;
    private Spinner        hourSpinner;
    private Spinner        minuteSpinner;

    /**
     * Duration in milliseconds, split across the spinners when open runs.
     */
    private long           timeStamp;

    /**
     * Uses dialog trim and application-modal style, so the dialog blocks input to the other
     * windows of the application while it is shown.
     */
    public DurationDialog(Shell parent, String spinner, long duration)
    {
        this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, spinner);
        this.selectedSpinner = spinner;
        this.timeStamp = duration;
    }

    private DurationDialog(Shell parent, int style, String spinner)
    {
        super(parent, style);
        setText("Update Duration");
        selectedSpinner = spinner;
    }

    /**
     * Blocks the caller: it dispatches pending events and sleeps when none are queued, until the
     * shell is disposed.
     */
    public String open()
    {
        Shell shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        createContents(shell);
        // Must follow createContents, because the spinner fields are only created there.
        setTimestampToSpinner(timeStamp);
        shell.pack();
        shell.open();

        Display display = getParent().getDisplay();

        while (!shell.isDisposed())
            if (!display.readAndDispatch())
            {
                display.sleep();
            }

        return ""; //$NON-NLS-1$
    }

    private void createContents(final Shell shell)
    {
        // Four equal-width columns, so the row of four labels sits above the row of four spinners;
        // the drop-down spans all four columns.
        shell.setLayout(new GridLayout(4, true));
        GridData gridData = new GridData();
        gridData.horizontalSpan = 4;
        Combo combo = new Combo(shell, SWT.DROP_DOWN);
        combo.setItems(new String[] { "ExpectedDuration", "LowerMinimumDuration", "UpperMinimumDuration",
                "LowerMaximumDuration", "UpperMaximumDuration" });
        // getIndex maps the name to its position in the list above; an unknown name selects the
        // first item.
        combo.select(getIndex(selectedSpinner));
        combo.setSize(200, 200);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 4;
        combo.setLayoutData(gridData);
        combo.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e)
            {
                setSpinnerName(((Combo) e.getSource()).getSelectionIndex());
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
        Label label = new Label(shell, SWT.NONE);
        label.setText("weeks");
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        label.setLayoutData(gridData);

        label = new Label(shell, SWT.NONE);
        label.setText("days");
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        label.setLayoutData(gridData);
        label = new Label(shell, SWT.NONE);
        label.setText("hours");
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        label.setLayoutData(gridData);
        label = new Label(shell, SWT.NONE);
        label.setText("minutes");
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        label.setLayoutData(gridData);
        weekSpinner = new Spinner(shell, SWT.BORDER);
        weekSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // The maxima match the remainders in setTimestampToSpinner, where days run 0 to 6, hours 0
        // to 23 and minutes 0 to 59. SWT fits a selection outside the range back into it, so weeks
        // above 208 show as 208.
        weekSpinner.setMaximum(208);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        weekSpinner.setLayoutData(gridData);
        daySpinner = new Spinner(shell, SWT.BORDER);
        daySpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        daySpinner.setMaximum(6);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        daySpinner.setLayoutData(gridData);
        hourSpinner = new Spinner(shell, SWT.BORDER);
        hourSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        hourSpinner.setMaximum(23);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        hourSpinner.setLayoutData(gridData);
        minuteSpinner = new Spinner(shell, SWT.BORDER);
        minuteSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        minuteSpinner.setMaximum(59);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        minuteSpinner.setLayoutData(gridData);
        shell.pack();
        shell.open();

        // The buttons come after the four spinners, so they fill the first two cells of a new grid
        // row.
        Button buttonOK = new Button(shell, SWT.PUSH);
        buttonOK.setText("OK");
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        buttonOK.setLayoutData(gridData);
        buttonOK.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
            }
        });

        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("Cancel");
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        buttonCancel.setLayoutData(gridData);
        buttonCancel.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                // Closing disposes the shell, which ends the event loop in open.
                shell.close();
            }
        });
        // Pressing Enter in the shell activates the OK button.
        shell.setDefaultButton(buttonOK);
    }

    /**
     * The checks are not in list order, but each returned index matches the item order set in
     * createContents.
     */
    private int getIndex(String name)
    {
        if (name.equals("ExpectedDuration"))
            return 0;
        if (name.equals("LowerMinimumDuration"))
            return 1;
        if (name.equals("LowerMaximumDuration"))
            return 3;
        if (name.equals("UpperMinimumDuration"))
            return 2;
        if (name.equals("UpperMaximumDuration"))
            return 4;
        return 0;
    }

    private void setSpinnerName(int index)
    {
    }

    /**
     * Integer division drops seconds and milliseconds. For example, 90061000 ms gives 90061 s and
     * then 1501 minutes, so minute is 1501 % 60 = 1. Hours are 25, so hour is 25 % 24 = 1. Days
     * are 1, so days is 1 % 7 = 1 and weeks is 0.
     */
    private void setTimestampToSpinner(long duration) {
        int minute = (int) (((duration / 1000 / 60) % 60));
        int hour = (int) (((duration / 1000 / 60 / 60) % 24));
        int days = (int) (((duration / 1000 / 60 / 60 / 24) % 7));
        // Weeks take no modulo, so this value can exceed the week spinner's maximum.
        int weeks = (int) (((duration / 1000 / 60 / 60 / 24 / 7)));
        minuteSpinner.setSelection(minute);
        hourSpinner.setSelection(hour);
        daySpinner.setSelection(days);
        weekSpinner.setSelection(weeks);
    }
    
    public Combo getCombo()
    {
        return this.combo;
    }

}
