/*
 * Lets the user move data elements between two filterable lists, the available ones on the left
 * and the selected ones on the right. The constructor keeps the two caller-supplied collections as
 * they are, and createDialogArea shows each in its own list component. The arrow buttons and
 * double-clicks all call moveDataElements, which moves the selected items between the collections
 * and refreshes both lists. Because the collections are changed in place, the caller reads the
 * final choice from the same collections it passed in. All texts come from the message bundle for
 * the active agent's locale.
 */
package de.bellero.adept2.ui.dataelementselection;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Collection;
import java.util.Locale;

import nl.DESMessagesLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class DataElementSelectionDialogue extends Dialog
{

    /**
     * Texts for the active agent's locale, loaded once in the constructor.
     */
    protected final Messages            messages;
    /**
     * The caller's collection shown in the left list; moveDataElements adds to and removes from it
     * directly.
     */
    protected final Collection<TemplTreeDataElement>
                                        availableDe;
    /**
     * The caller's collection shown in the right list, changed in place just like availableDe.
     */
    protected final Collection<TemplTreeDataElement>
                                        selectedDe;

    /**
     * Preferred list size in pixels, applied as width and height hints in
     * createFilteredListComponent.
     */
    private static final int            SELECTION_LIST_WIDTH  = 500;

    private static final int            SELECTION_LIST_HEIGHT = 400;

    /**
     * Viewer of the left list; it is assigned only at the end of createDialogArea, so it is null
     * until the dialog area has been built.
     */
    private StructuredViewer            availableList;

    private StructuredViewer            selectedList;

    public DataElementSelectionDialogue( Shell parentShell, Collection<TemplTreeDataElement> availableDe,
        Collection<TemplTreeDataElement> selectedDe )
    {
        super( parentShell );
        // The locale comes from the active agent of the administration service, reached through
        // this package's activator.
        AdministrationService admService = Activator.getDefault().getAdministrationService();
        Locale locale = admService.getActiveAgent().getLocale();
        this.messages = DESMessagesLoader.forLocale( locale );
        this.availableDe = availableDe;
        this.selectedDe = selectedDe;
    }

    /**
     * Sets the window title from the DESTitle key after the superclass has prepared the shell.
     */
    @Override
    protected void configureShell( Shell newShell )
    {
        super.configureShell( newShell );
        newShell.setText( this.messages.getString( "DESTitle" ) );
    }

    /**
     * Builds a three-column grid: a first row of headings, then a row with the left list, the
     * arrow buttons and the right list, one child per column.
     */
    @Override
    protected Control createDialogArea( Composite parent )
    {
        Composite container = (Composite) super.createDialogArea( parent );
        container.setLayout( new GridLayout( 3, false ) );

        // labels
        createLabels( container, this.messages.getString( "DESAvailDeLabel" ), this.messages.getString( "DESSelDeLabel" ) );

        // left composite (for available data elements)
        // - contains the DataElementsListUIComponent for the available data elements
        Composite dataElementComposite = new Composite( container, SWT.NONE );
        GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        dataElementComposite.setLayoutData( gridData );
        GridLayout layout = new GridLayout( 1, false );
        // Zero margins let the list fill its whole grid cell.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        dataElementComposite.setLayout( layout );

        DataElementsListUIComponent availableDataElementsUiComponent = createFilteredListComponent( dataElementComposite );
        availableDataElementsUiComponent.setInput( this.availableDe );
        // Double-clicking in the left list moves whatever rows are currently selected there to the
        // right list.
        availableDataElementsUiComponent.getColumnViewer()
            .addDoubleClickListener( e -> moveDataElements( this.availableList, this.availableDe, this.selectedList, this.selectedDe ) );

        // middle composite (for arrow buttons)
        // - contains two arrow buttons to move data elements from left to right and vice versa
        Composite compositeButtons = new Composite( container, SWT.NONE );
        // The button column does not grab extra space; it stays centred between the two lists with
        // a 50 by 50 pixel size hint.
        gridData = new GridData( SWT.CENTER, SWT.CENTER, false, false );
        gridData.widthHint = 50;
        gridData.heightHint = 50;
        compositeButtons.setLayoutData( gridData );
        // The vertical fill layout stacks the two buttons and splits the height equally between
        // them.
        compositeButtons.setLayout( new FillLayout( SWT.VERTICAL ) );

        Button arrowRightButton = new Button( compositeButtons, SWT.PUSH | SWT.CENTER );
        arrowRightButton.setText( ">" );
        arrowRightButton.addSelectionListener( new SelectionAdapter()
        {

            @Override
            public void widgetSelected( SelectionEvent e )
            {
                // Moves from available to selected. The viewer fields are read when the button is
                // pressed, so they are already set even though they are assigned after this
                // listener is added.
                moveDataElements( DataElementSelectionDialogue.this.availableList,
                    DataElementSelectionDialogue.this.availableDe, DataElementSelectionDialogue.this.selectedList,
                    DataElementSelectionDialogue.this.selectedDe );
            }
        } );

        Button arrowLeftButton = new Button( compositeButtons, SWT.PUSH | SWT.CENTER );
        arrowLeftButton.setText( "<" );
        arrowLeftButton.addSelectionListener( new SelectionAdapter()
        {

            @Override
            public void widgetSelected( SelectionEvent e )
            {
                // Moves from selected back to available.
                moveDataElements( DataElementSelectionDialogue.this.selectedList, DataElementSelectionDialogue.this.selectedDe,
                    DataElementSelectionDialogue.this.availableList, DataElementSelectionDialogue.this.availableDe );
            }
        } );

        // right composite (for selected data elements)
        // - contains the DataElementsListUIComponent for the selected data elements
        Composite dataElementComposite2 = new Composite( container, SWT.NONE );
        gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        dataElementComposite2.setLayoutData( gridData );
        layout = new GridLayout( 1, false );
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        dataElementComposite2.setLayout( layout );

        DataElementsListUIComponent selectedDataElementsUiComponent = createFilteredListComponent( dataElementComposite2 );
        selectedDataElementsUiComponent.setInput( this.selectedDe );
        selectedDataElementsUiComponent.getColumnViewer()
            .addDoubleClickListener( e -> moveDataElements( this.selectedList, this.selectedDe, this.availableList, this.availableDe ) );

        // Stored only after both components exist; the listeners above read these fields at event
        // time, not at registration.
        this.availableList = availableDataElementsUiComponent.getColumnViewer();
        this.selectedList = selectedDataElementsUiComponent.getColumnViewer();

        return container;
    }

    /**
     * Adds one label per grid column; the empty middle label fills the column above the buttons,
     * so the right heading lands over the right list.
     */
    private void createLabels( Composite parent, String availableEntityText, String selectedEntityText )
    {
        // headline of left list
        Label labelAvailableDEs = new Label( parent, SWT.LEFT );
        labelAvailableDEs.setText( availableEntityText );
        GridData gridData = new GridData( GridData.FILL_HORIZONTAL );
        labelAvailableDEs.setLayoutData( gridData );
        // empty label to place other labels correctly
        Label dummyLabel = new Label( parent, SWT.CENTER );
        dummyLabel.setText( "" );
        // headline of right list
        Label labelSelectedDEs = new Label( parent, SWT.LEFT );
        labelSelectedDEs.setText( selectedEntityText );
        gridData = new GridData( GridData.FILL_HORIZONTAL );
        labelSelectedDEs.setLayoutData( gridData );
    }

    /**
     * Creates a multi-select list with a visible header row and no grid lines that grows with the
     * dialog from a 500 by 400 preferred size. The cast assumes the component's column control is
     * a Table.
     */
    private DataElementsListUIComponent createFilteredListComponent( Composite parent )
    {
        DataElementsListUIComponent uiComponent = new DataElementsListUIComponent( parent, SWT.MULTI );
        Table columnControl = (Table) uiComponent.getColumnControl();
        columnControl.setLinesVisible( false );
        columnControl.setHeaderVisible( true );

        GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        gridData.grabExcessVerticalSpace = true;
        gridData.widthHint = SELECTION_LIST_WIDTH;
        gridData.heightHint = SELECTION_LIST_HEIGHT;

        uiComponent.getControl().setLayoutData( gridData );
        return uiComponent;
    }

    /**
     * Moves every item selected in sourceViewer from sourceData to targetData, then refreshes both
     * viewers once. For example, selecting A and B on the left and pressing > removes both from
     * availableDe, adds them to selectedDe and redraws both lists. With an empty selection nothing
     * changes and no refresh happens.
     */
    @SuppressWarnings( "unchecked" )
    void moveDataElements( StructuredViewer sourceViewer, Collection<TemplTreeDataElement> sourceData, StructuredViewer targetViewer,
        Collection<TemplTreeDataElement> targetData )
    {
        StructuredSelection selection = (StructuredSelection) sourceViewer.getSelection();
        if ( !selection.isEmpty() )
        {
            for ( var it = selection.iterator(); it.hasNext(); )
            {
                TemplTreeDataElement selectedItem = (TemplTreeDataElement) it.next();
                // Each item leaves the source before it enters the target; what add does with an
                // item already present depends on the caller's collection type.
                sourceData.remove( selectedItem );
                targetData.add( selectedItem );
            }
            // update display
            sourceViewer.refresh();
            targetViewer.refresh();
        }
        // else -> nothing selected, no move
    }

}
