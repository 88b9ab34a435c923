package de.bellero.adept2.ui.worklistview.widgets;

import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.provider.actionProvider.WorklistItemActionProvider;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.TableWidgetFilter;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.WorklistViewMessagesLoader;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This is another more simple Worklist Widget, only table and filter.
 * 
 */
public class SimpleWorklistWidget extends Composite
{
    /** The widget for the actual worklist table. */
    protected WorklistTableWidget tableWidget;

    /** The Composite to put the contents into. */
    private Composite client;

    /**
     * Default constructor.
     * 
     * @param parent
     *            The parent.
     * @param style
     *            The widget style.
     * @param contextMenuId
     *            The context menu id.
     * @param originalActionProvider
     *            The original action provider.
     * @param contextMenuSite
     *            The {@link IWorkbenchPartSite}.
     * @param contributionPart
     *            Instance of the IViewPart to make it accessible for contribution.
     * @param mlBundle
     *            The {@link WorklistTableWidgetProvider} to determine which items belong to the worklist.
     */
    public SimpleWorklistWidget(Composite parent, int style, String contextMenuId,
	    WorklistItemActionProvider originalActionProvider, IWorkbenchPartSite contextMenuSite,
	    IViewPart contributionPart, WorklistTableWidgetProvider mlBundle)
    {
	// Always adds the filter widget above the table.
	this(parent, style, contextMenuId, originalActionProvider, contextMenuSite, contributionPart, mlBundle, true);
    }

    /**
     * Default constructor.
     * 
     * @param parent
     *            The parent.
     * @param style
     *            The widget style.
     * @param contextMenuId
     *            The context menu id.
     * @param originalActionProvider
     *            The original action provider.
     * @param contextMenuSite
     *            The {@link IWorkbenchPartSite}.
     * @param contributionPart
     *            Instance of the IViewPart to make it accessible for contribution.
     * @param mlBundle
     *            The {@link WorklistTableWidgetProvider} to determine which items belong to the worklist.
     * @param initFilterWidget
     *            True if the filter widget should be added, otherwise false.
     */
    public SimpleWorklistWidget(Composite parent, int style, String contextMenuId,
	    WorklistItemActionProvider originalActionProvider, IWorkbenchPartSite contextMenuSite,
	    IViewPart contributionPart, WorklistTableWidgetProvider mlBundle, boolean initFilterWidget)
    {
	super(parent, SWT.NONE);

	// fill layout
	this.setLayout(new FillLayout());

	FormToolkit toolkit = new FormToolkit(parent.getDisplay());

	client = toolkit.createComposite(this, 4);
	// One column with no margins, so the filter and the table stack vertically and sit flush with
	// the widget's edges.
	GridLayout gl = new GridLayout(1, false);
	gl.marginWidth = 0;
	gl.marginHeight = 0;

	client.setLayout(gl);

	// Filter to filter the table, e.g. by search text
	Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
	Messages msg = WorklistViewMessagesLoader.forLocale(locale);

	// Stays null when no filter is wanted, so every later use must check initFilterWidget again.
	TableWidgetFilter filterWidget = null;
	if (initFilterWidget)
	{
	    // Created before the table, so it is laid out above it in the single-column grid.
	    filterWidget = new TableWidgetFilter(client, SWT.NONE, msg);

	    // set layout data
	    GridData gd = GridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create();
	    // Grabs only horizontal space, so its height stays fixed with a 5 pixel top indent.
	    filterWidget.setLayoutData(gd);
	}

	// Table to view worklist items
	tableWidget = new WorklistTableWidget(client, SWT.NONE, contextMenuId, contextMenuSite, originalActionProvider,
		mlBundle, contributionPart);

	// set layout data
	GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	// Grabs both directions, so the table takes all height the filter leaves free.
	tableWidget.setLayoutData(gd);

	if (initFilterWidget)
	{
	    // Has to wait until the table exists, because the filter is bound to the inner table
	    // widget.
	    filterWidget.setTableWidget(tableWidget.getTableWidget());
	    WorklistWidget.WorklistItemQuickSearchProvider filterProvider = new WorklistWidget.WorklistItemQuickSearchProvider();
	    filterWidget.setFilterProvider(filterProvider);
	}
    }

    /**
     * Returns the table widget.
     * 
     * @return The table widget.
     */
    public WorklistTableWidget getWorklistTableWidet()
    {
	return tableWidget;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Widget#dispose()
     */
    @Override
    public void dispose()
    {
	// Disposing a parent does not call an overridden dispose() on its children, so this is done
	// explicitly to run the table widget's own cleanup.
	tableWidget.dispose();
	super.dispose();
    }
}
