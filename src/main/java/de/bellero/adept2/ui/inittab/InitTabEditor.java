/*
 * Shows the init table as an editor with three collapsible sections, one each for boot, respawn
 * and shutdown entries. Each section holds an InitTabList table and Add, Edit and Remove buttons.
 * update() fetches the whole init table from the init tab manager with the session's token and
 * hands each type's entries to its table. Adding, editing or double-clicking opens an
 * InitTabEntryWizard, and Remove asks for confirmation before calling the manager directly. Each
 * confirmed wizard or removal, and the toolbar refresh, calls update() again to reload all three
 * tables. createPartControl must assign the three table fields before its first update(), because
 * update() uses all of them.
 */
package de.bellero.adept2.ui.inittab;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.inittab.InitTabManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitType;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.part.EditorPart;

/**
 * The editor container for init table components.
 */
public class InitTabEditor extends EditorPart
{

	/**
	 * The ID of the init tab editor.
	 */
	static public final String ID = Activator.getDefault().getPluginID() +  ".InitTabEditor";

	/**
	 * Logger instance of class {@link Logger}.
	 */
	protected final Logger logger = LoggerTools.getLogger( InitTabEditor.class );
	
	/** The init tab manager */
	protected final InitTabManager initTabMgr;
	/**
	 * Passed to every table and used by the remove dialog to look up the template's display name.
	 */
	protected final ProcessManager processManager;

	/**
	 * Null until createPartControl builds it; createInitTabPart adds its sections to this form's
	 * body.
	 */
	private ScrolledForm form;
	
	/**
	 * The three table fields are set in createPartControl and read by update() and by each Add
	 * button's listener.
	 */
	InitTabList bootTable;
	InitTabList respawnTable;
	InitTabList shutdownTable;
		
	

	/**
	 * Constructor that gets all necessary managers.
	 */
	public InitTabEditor()
	{
		// The service is fetched once, and both managers stay in final fields for the editor's
		// whole life.
		AdministrationService service = Activator.getDefault().getAdministrationService();
		processManager = service.getProcessManager();
		initTabMgr = service.getInitTabManager();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
	@Override
	public void init( IEditorSite site, IEditorInput input ) throws PartInitException
	{
		// Stores the site and input only; the input's type is not checked here.
		setSite(site);
		setInput(input);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#doSaveAs()
	 */
	@Override
	public void doSaveAs()
	{}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave( IProgressMonitor monitor )
	{}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#isDirty()
	 */
	@Override
	public boolean isDirty()
	{
		// doSave and doSaveAs do nothing, so the editor is never dirty and the workbench has
		// nothing to save.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
	 */
	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	@Override
	public void createPartControl( Composite parent )
	{
		// FillLayout makes the single scrolled form fill the whole editor area.
		parent.setLayout( new FillLayout() );

		FormToolkit toolkit = new FormToolkit( parent.getDisplay() );
		form = toolkit.createScrolledForm( parent );
		
		// The company name comes from the root-locale messages and prefixes the form title, giving
		// "<name> Init Tab".
		String compName = GlobalMessagesLoader.forLocale( Locale.ROOT ).getString( "CompanyName" );

		form.setText( compName + " Init Tab" );
		// The toolbar's refresh action reloads all three tables from the manager through update().
		form.getToolBarManager().add( new Action() {
			
			@Override
			public ImageDescriptor getImageDescriptor()
			{
				return Actions.getDescriptor("/images/actions/refresh-old16.gif" );
			}

			@Override
			public void run()
			{
				update();
			}
			
		} );
		// The toolbar must be updated after adding the action, or the refresh button is not shown.
		form.getToolBarManager().update( true );

		// A TableWrapLayout has one column by default, so the overview label and the three
		// sections stack vertically, 15 pixels apart.
		TableWrapLayout layout = new TableWrapLayout();
		layout.verticalSpacing = 15;
		Composite body = form.getBody();
		body.setFont( JFaceResources.getDefaultFont() );
		body.setLayout( layout );

		// Overview
		toolkit.createLabel( body, "The init tab service manages processes which shall be executed during " +
				"startup and shutdown, and also allows to keep an instance of a process alive while the system is running.", SWT.WRAP );

		// Boot section
		bootTable = createInitTabPart( toolkit, InitType.BOOT, "Boot Processes", "Processes which will be executed during start-up of the system.", new String[] {"templateID", "instanceID"} );
		
		// Respawn section
		respawnTable = createInitTabPart( toolkit, InitType.RESPAWN, "Respawn Processes", "Processes which will be kept running all the time.", new String[] {"templateID", "instanceID", "forking"} );
		
		// Shutdown section
		shutdownTable = createInitTabPart( toolkit, InitType.SHUTDOWN, "Shutdown Processes", "Processes which will be executed during shutdown of the system.", new String[] {"templateID", "instanceID", "forking"} );

		// Runs only after all three tables exist, since update() sets input on each of them.
		update();
	}
	
	/**
	 * Builds one expanded section for an init type, with the table on the left and a vertical
	 * button column on the right. hiddenCols names the table columns to hide in this section. The
	 * caller stores the returned table in the field for that type.
	 */
	private InitTabList createInitTabPart( final FormToolkit toolkit, final InitType type, String title, String description, String[] hiddenCols )
	{
		Section section = toolkit.createSection( form.getBody(), ExpandableComposite.TREE_NODE | Section.DESCRIPTION | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR );
		section.setText( title );
		section.setDescription( description );
		TableWrapData tableData = new TableWrapData( TableWrapData.FILL, TableWrapData.FILL );
		section.setLayoutData( tableData );
		Composite container = toolkit.createComposite( section );
		TableWrapLayout containerLayout = new TableWrapLayout();
		// Two columns: the table takes the first and the button composite the second.
		containerLayout.numColumns = 2;
		container.setLayout( containerLayout );
		
		section.setClient( container );
		final InitTabList table = new InitTabList( container, SWT.FULL_SELECTION, null, hiddenCols, initTabMgr, processManager );
		tableData = new TableWrapData( TableWrapData.FILL, TableWrapData.FILL );
		// grabHorizontal lets the table take spare width, but never more than 600 pixels.
		tableData.maxWidth = 600;
		tableData.grabHorizontal = true;
		table.getControl().setLayoutData( tableData );
		Composite buttonComposite = toolkit.createComposite( container );
		tableData = new TableWrapData( TableWrapData.FILL, TableWrapData.FILL );
		buttonComposite.setLayoutData( tableData );
		RowLayout buttonLayout = new RowLayout( SWT.VERTICAL );
		buttonLayout.fill = true;
		buttonLayout.marginRight = 50;
		buttonComposite.setLayout( buttonLayout );
		Button addButton = toolkit.createButton( buttonComposite, "Add...", SWT.PUSH );
		addButton.addSelectionListener( new SelectionListener()
		{
			
			@SuppressWarnings( "unchecked" )
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				Collection<InitTabEntry> tab;
				// Picks the table field that matches this section's type. Its input is the
				// collection of entries that update() set.
				switch( type )
				{
					case BOOT: {
						tab = (Collection<InitTabEntry>) bootTable.getColumnViewer().getInput();
						break;
					}
					case SHUTDOWN: {
						tab = (Collection<InitTabEntry>) shutdownTable.getColumnViewer().getInput();
						break;
					}
					case RESPAWN: {
						tab = (Collection<InitTabEntry>) respawnTable.getColumnViewer().getInput();
						break;
					}
					// An unknown type is logged, and an empty set is used, so the new entry starts
					// at level 0.
					default: {
						tab = Collections.emptySet();
						logger.severe( "Unknown entry type: " + type );
					}
				}
				// the new entry gets the level after the highest existing one
				int initialLevel = 0;
				if( tab != null ) {
					for( InitTabEntry entry : tab ) {
						if( entry.getLevel() >= initialLevel ) {
							initialLevel = entry.getLevel() + 1;
						}
					}
				}
				IWizard wizard = new InitTabEntryWizard( type, initialLevel );
				WizardDialog dialog = new WizardDialog( getSite().getShell(), wizard );
				// Tables reload only when the wizard finishes with OK; a cancel leaves them as
				// they were.
				if( dialog.open() == WizardDialog.OK ) {
					update();
				}
			}
			
			@Override
			public void widgetDefaultSelected( SelectionEvent e )
			{}
		} );
		
		Button editButton = toolkit.createButton( buttonComposite, "Edit...", SWT.PUSH );
		// Edit and Remove stay disabled until selectionChanged sees a non-empty selection in this
		// section's table.
		editButton.setEnabled( false );
		Button removeButton = toolkit.createButton( buttonComposite, "Remove...", SWT.PUSH );
		removeButton.setEnabled( false );
		// A single listener per section serves both buttons, the double click and the selection
		// changes, and is bound to that section's table.
		ButtonSelectionListener listener = new ButtonSelectionListener( editButton, removeButton, table );
		removeButton.addSelectionListener( listener );
		editButton.addSelectionListener( listener );
		table.getColumnViewer().addDoubleClickListener( listener );
		table.getColumnViewer().addSelectionChangedListener( listener );
		return table;
	}
	
	/**
	 * Each type maps to a TreeMap keyed by level, so values() gives the entries in ascending level
	 * order. Every one of the three types must be present in the map, or the get call returns null
	 * and values() fails.
	 */
	public void update()
	{
		Map<InitType, TreeMap<Integer, InitTabEntry>> initTab = initTabMgr.getInitTab( Activator.getDefault().getAdministrationService().getSessionToken() );
		bootTable.setInput( initTab.get( InitType.BOOT ).values() );
		respawnTable.setInput( initTab.get( InitType.RESPAWN ).values() );
		shutdownTable.setInput( initTab.get( InitType.SHUTDOWN ).values() );
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus()
	{
		form.setFocus();
	}

	/**
	 * Reacts to the Edit and Remove buttons, double clicks and selection changes of one section's
	 * table, and always reads the table's current selection.
	 */
	protected class ButtonSelectionListener implements SelectionListener, ISelectionChangedListener, IDoubleClickListener
	{
	    private final Button editButton;
	    private final Button removeButton;
	    private final InitTabList table;

        public ButtonSelectionListener( final Button editButton, final Button removeButton, final InitTabList table )
        {
        	this.removeButton = removeButton;
        	this.editButton = editButton;
        	this.table = table;
        }

        @Override
        public void selectionChanged( SelectionChangedEvent event )
        {
        	// Both buttons are enabled together exactly when the selection holds at least one
        	// element.
        	IStructuredSelection selection = (IStructuredSelection) table.getColumnViewer().getSelection();
        	editButton.setEnabled( !selection.isEmpty() );
        	removeButton.setEnabled( !selection.isEmpty() );
        }
        
        @Override
        public void widgetSelected( SelectionEvent e )
        {
            IStructuredSelection selection = (IStructuredSelection) table.getColumnViewer().getSelection();
            // Only the first selected element is used. The buttons are enabled only when the
            // selection is non-empty.
            final InitTabEntry entry = (InitTabEntry) selection.getFirstElement();
            AdministrationService admService = Activator.getDefault().getAdministrationService();
            if( e.widget == removeButton ) {
            	String templateName;
            	// An IllegalArgumentException from the lookup counts as a missing template. A
            	// placeholder name is shown so that the entry can still be removed.
            	try {
            		TemplateReference template = processManager.getTemplateManager().getTemplateReference( admService.getSessionToken(), entry.getTemplateID() );
            		templateName = template.getName();
				} catch( IllegalArgumentException ex ) {
            		templateName = "<Template does not exist!!!>";
				}
            	// The message names the entry by its type and level, and the template name follows
            	// in quotes.
            	String message = String.format( "Remove the %s init tab entry at level %s ('%s')?", entry.getInitType(), entry.getLevel(), templateName );
            	// The checkbox asks whether to stop running instances, and its state is read after
            	// the dialog closes.
            	MessageDialogWithCheckbox dialogue = new MessageDialogWithCheckbox( getSite().getShell(), "Remove init tab entry",  
            			null, message, MessageDialogWithCheckbox.QUESTION, "Stop any running instance?", true, 0, IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL );
            	dialogue.open();
            	int returnCode = dialogue.getReturnCode();
            	// MessageDialog.OK is 0, which matches the index of the first button, labelled
            	// Yes.
            	if( returnCode == MessageDialog.OK ) {
            		boolean abortInstance = dialogue.getToggleState(); 
            		// The entry is identified only by its type and level, and the checkbox state
            		// decides whether running instances are aborted.
            		initTabMgr.removeInitTabEntry( admService.getSessionToken(), entry.getInitType(), entry.getLevel(), abortInstance );
            		update();
            	}
            } else if( e.widget == editButton ) {
            	// The wizard is seeded with the selected entry, and the tables reload only on OK.
            	WizardDialog wizard = new WizardDialog( getSite().getShell(), new InitTabEntryWizard( entry ) );
            	if( wizard.open() == WizardDialog.OK ) {
            		update();
            	}
            }
        }

		@Override
		public void doubleClick( DoubleClickEvent event )
		{
            // Acts the same as Edit, using the first selected element.
            IStructuredSelection selection = (IStructuredSelection) table.getColumnViewer().getSelection();
            InitTabEntry entry = (InitTabEntry) selection.getFirstElement();
        	WizardDialog wizard = new WizardDialog( getSite().getShell(), new InitTabEntryWizard( entry ) );
        	if( wizard.open() == WizardDialog.OK ) {
        		update();
        	}
		}
        
		/**
		 * Default selection, such as pressing Enter on a button, is ignored.
		 */
		@Override
		public void widgetDefaultSelected( SelectionEvent e )
		{}
    }

}
