/*
 * Shows the custom calendars held by a ScheduleManager in a list and lets the user add, edit or
 * remove them. The manager has to be handed in through init or open(ScheduleManager) before the
 * dialog area is built, because createDialogArea reads the known calendars right away. The content
 * provider turns the manager's id-to-Schedule map into its keys, so list elements and selections
 * are String ids. Each button opens CustomCalendarDialog or calls the manager, then resets the
 * viewer input from a fresh getKnownCustomCalendars map. A DataSourceException from any of these
 * calls is shown in an ErrorDialog instead of being thrown on.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import de.bellero.adept2.core.timemanager.ScheduleManager;
import de.bellero.adept2.model.timemodel.Schedule;
import de.bellero.adept2.util.DataSourceException;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class CustomCalendarsDialog extends TitleAreaDialog
{
    /**
     * Viewer over the id list; after each add, edit or remove its input is replaced with a new map
     * from the manager rather than updated in place.
     */
    private ListViewer listViewer;

    /**
     * Set by init or open(ScheduleManager) and used by createDialogArea and every button handler,
     * so it has to be non-null before the dialog area is created.
     */
    private ScheduleManager scheduleManager;

    /**
     * SWT list beneath listViewer; the selection listener that enables Edit and Remove is attached
     * to it.
     */
    private List list;

    /**
     * Starts disabled and is switched on by the first list selection.
     */
    private Button btnRemove;

    /**
     * Feeds the viewer the keys of a Map<String, Schedule> input, so only ids are listed, in the
     * map's key order, and the schedules stay in the manager.
     */
    public class CalendarContentProvider implements IStructuredContentProvider
    {
        @Override
        public void dispose()
        {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }

        @Override
        public Object[] getElements(Object inputElement)
        {
            // The unchecked cast holds because every setInput call in this dialog passes the map
            // from getKnownCustomCalendars.
            Map<String, Schedule> map = (Map<String, Schedule>)inputElement;
            return map.keySet().toArray();
        }
    }

    /**
     * Create the dialog.
     * 
     * @param parentShell
     */
    public CustomCalendarsDialog(Shell parentShell)
    {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("Custom Calendars");
    }

    /**
     * Create contents of the dialog.
     * 
     * @param parent
     */
    @Override
    protected Control createDialogArea(Composite parent)
    {
        setTitle("Custom Calendars");
        setMessage("Create or edit custom calendars.");
        // The base class supplies the container; the composite built inside it uses a two-column
        // grid with the list on the left and the button column on the right.
        Composite container = (Composite)super.createDialogArea(parent);

        Composite composite = new Composite(container, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        composite.setLayout(new GridLayout(2, false));

        listViewer = new ListViewer(composite, SWT.BORDER | SWT.V_SCROLL);
        list = listViewer.getList();
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // The content provider is set before any setInput call, which the viewer needs to turn the
        // map into elements.
        listViewer.setContentProvider(new CalendarContentProvider());

        Composite buttonBar = new Composite(composite, SWT.NONE);
        // Zero margins let the button column sit flush against the list in the outer grid.
        GridLayout gl_buttonBar = new GridLayout(1, false);
        gl_buttonBar.marginHeight = 0;
        gl_buttonBar.marginWidth = 0;
        buttonBar.setLayout(gl_buttonBar);
        buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

        Button btnAdd = new Button(buttonBar, SWT.NONE);
        btnAdd.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                CustomCalendarDialog dialog = new CustomCalendarDialog(getShell());
                // Only an OK close adds the calendar; cancelling leaves the manager untouched.
                if (dialog.open() == Window.OK)
                {
                    String id = dialog.getID();
                    Schedule schedule = dialog.getSchedule();
                    try
                    {
                        scheduleManager.addCustomCalendar(id, schedule);
                        // Reloading from the manager makes the list show what was actually stored.
                        listViewer.setInput(scheduleManager.getKnownCustomCalendars());
                    }
                    catch (DataSourceException exception)
                    {
                        String msg = "Error retrieving Custom Calendar.";
                        Status status = new Status(IStatus.ERROR, "TimeConstraintsPlugin", exception.getMessage(), exception);
                        ErrorDialog.openError(getShell(), "Error while saving!", msg, status);
                    }
                }
            }
        });
        btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnAdd.setText("Add");

        btnRemove = new Button(buttonBar, SWT.NONE);
        btnRemove.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                IStructuredSelection selection = (IStructuredSelection)listViewer.getSelection();
                Object element = selection.getFirstElement();
                // getFirstElement yields null on an empty selection, which this check filters out,
                // so Remove with nothing selected does nothing.
                if (element instanceof String)
                {
                    String id = (String)element;
                    try
                    {
                        scheduleManager.removeCustomCalendar(id);
                        listViewer.setInput(scheduleManager.getKnownCustomCalendars());
                    }
                    catch (DataSourceException exception)
                    {
                        String msg = "Error removing Custom Calendar.";
                        Status status = new Status(IStatus.ERROR, "TimeConstraintsPlugin", exception.getMessage(), exception);
                        ErrorDialog.openError(getShell(), "Error while saving!", msg, status);
                    }
                }
            }
        });
        {
            // Remove and Edit both begin disabled and only the list's selection listener turns
            // them on.
            btnRemove.setEnabled(false);
            btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
            btnRemove.setText("Remove");
        }

        Button btnEdit = new Button(buttonBar, SWT.NONE);
        btnEdit.setEnabled(false);
        btnEdit.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                IStructuredSelection selection = (IStructuredSelection)listViewer.getSelection();
                Object element = selection.getFirstElement();
                if (element instanceof String)
                {
                    try
                    {
                        String id = (String)element;
                        // The current schedule is looked up by id to prefill the editing dialog;
                        // the id itself is not changed by editing.
                        Schedule schedule = scheduleManager.getKnownCustomCalendars().get(id);
                        CustomCalendarDialog dialog = new CustomCalendarDialog(getShell());
                        if (dialog.open(id, schedule) == Window.OK)
                        {
                            schedule = dialog.getSchedule();
                            // The edited schedule is written back under the same id through
                            // addCustomCalendar, then the list is reloaded.
                            scheduleManager.addCustomCalendar(id, schedule);
                            listViewer.setInput(scheduleManager.getKnownCustomCalendars());
                        }

                    }
                    catch (DataSourceException exception)
                    {
                        String msg = "Error retrieving Custom Calendar.";
                        Status status = new Status(IStatus.ERROR, "TimeConstraintsPlugin", exception.getMessage(), exception);
                        ErrorDialog.openError(getShell(), "Error while saving!", msg, status);
                    }
                }
            }
        });
        btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnEdit.setText("Edit");

        // Any selection event enables both buttons; they are not disabled again here, and the
        // instanceof checks in the handlers cover a later empty selection.
        list.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                btnEdit.setEnabled(true);
                btnRemove.setEnabled(true);
            }
        });

        // Initial fill; on failure the list stays empty, the error is shown, and the dialog still
        // opens.
        try
        {
            listViewer.setInput(scheduleManager.getKnownCustomCalendars());
        }
        catch (DataSourceException exception)
        {
            String msg = "Error retrieving Custom Calendar.";
            Status status = new Status(IStatus.ERROR, "TimeConstraintsPlugin", exception.getMessage(), exception);
            ErrorDialog.openError(getShell(), "Error while saving!", msg, status);
        }

        return composite;
    }

    /**
     * Sets the manager without opening, for callers that then use the plain open().
     */
    public void init(ScheduleManager scheduleManager)
    {
        this.scheduleManager = scheduleManager;
    }

    /**
     * Stores the manager before the base open runs createDialogArea, and returns the Window return
     * code such as Window.OK.
     */
    public int open(ScheduleManager scheduleManager)
    {
        this.scheduleManager = scheduleManager;
        return super.open();
    }

}
