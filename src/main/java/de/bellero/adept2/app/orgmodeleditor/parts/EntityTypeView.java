package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.app.orgmodeleditor.Images;
import de.bellero.adept2.app.orgmodeleditor.util.SingleMaximisedItemExpandBarLayout;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * This view shows the attribute definitions of the OrgModel entity types.
 */
@SuppressWarnings( "restriction" )
public class EntityTypeView extends ViewPart implements IPropertyChangeListener
{

    /** Eclipse view id of the EntityTypeView. */
    public static final String ID = Activator.getDefault().getPluginID() + ".EntityTypeView";

    /** The logger for this class. */
    protected final Logger logger = LoggerTools.getLogger( this );

    /** The OrgModel manager. */
    OrgModelManager omm;

    /** The OM extension IDs that are known by the OM provider. */
    protected Collection<String> allKnownOmes;

    /** The expand bar which displays the details, e.g. expand items for the attribute definitions. */
    ExpandBar expandBar_entityTypes;

    /** This layout makes sure that only one item of the {@link #expandBar_entityTypes} is maximised. */
    SingleMaximisedItemExpandBarLayout expandBar_entityTypes_layout;

    /** Maps from an {@link EntityType} to the section handling that entity type. */
    private Map<EntityType, EntityTypeSection> entityTypeSections = new HashMap<EntityType, EntityTypeSection>();

    /** The selection provider. */
    EntityTypeSelectionProvider selectionProvider;

    /**
     * Runs before createPartControl. It fetches the manager and the list of known OM extensions
     * here because postInit() reads them straight away through refreshAttributeDefinitions(). The
     * extension list is read only once, so extensions added later are not offered in the attribute
     * dialogs.
     */
    @Override
    public void init( IViewSite site ) throws PartInitException
    {
        omm = Activator.getDefault().getAdministrationService().getOrgModelManager();
        SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
        allKnownOmes = omm.getOrgModelExtensions( session );

        // From here on, visibility preference changes reach propertyChange(), which expects the
        // sections created in createPartControl to exist.
        Activator.getDefault().getPreferenceStore().addPropertyChangeListener( this );

        super.init( site );
    }

    /**
     * Creates the actual content of this view.
     */
    @Override
    public void createPartControl( Composite parent )
    {
        Composite composite = new Composite( parent, SWT.NONE );
        GridLayout layoutComposite = new GridLayout( 1, false );
        layoutComposite.marginHeight = 0;
        layoutComposite.marginWidth = 0;
        composite.setLayout( layoutComposite );

        expandBar_entityTypes = new ExpandBar( composite, SWT.NONE );
        GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        expandBar_entityTypes.setLayoutData( gridData );
        expandBar_entityTypes.setSpacing( 2 );
        // The layout is kept in a field so that propertyChange() can call update() after sections
        // are shown or hidden.
        expandBar_entityTypes_layout = new SingleMaximisedItemExpandBarLayout( expandBar_entityTypes );
        // Only user expansion reaches this listener. selectionProvider is assigned in postInit(),
        // after the loop below has expanded the first item.
        expandBar_entityTypes.addExpandListener( new ExpandAdapter()
        {
            @Override
            public void itemExpanded( ExpandEvent e )
            {
                ExpandItem expandedItem = (ExpandItem) e.item;
                EntityType entityType = (EntityType) expandedItem.getData();
                // Publishes the entity type stored in the item's data by
                // createEntityTypeExpandItem().
                selectionProvider.selectedEntityTypeChanged( entityType );
            }
        } );

        // If no entity type is visible, no item is expanded and getOpenSection() returns null.
        boolean firstItem = true;
        for( EntityType entityType : EntityType.values() )
        {
            // Sections are created in enum order. A visible section creates its expand item inside
            // this constructor, while the section is not yet in the map. Its insert position is
            // computed only from earlier sections, which are already stored.
            EntityTypeSection section = new EntityTypeSection( entityType, MiscTools.isEntityTypeVisible( entityType ) );
            entityTypeSections.put( entityType, section );

            // Make sure that the first visible section is expanded.
            if( firstItem && section.isVisible() )
            {
                section.getExpandItem().setExpanded( true );
                firstItem = false;
            }
        }

        // Must run after all sections exist, because the refresh calls getSection() for every
        // entity type.
        postInit();
    }

    /**
     * Performs the final initialisation.
     */
    private void postInit()
    {
        // Initialise the selection provider.
        selectionProvider = new EntityTypeSelectionProvider();
        // Other parts observe the entity type of the opened section through this provider.
        getSite().setSelectionProvider( selectionProvider );

        // Trigger first display.
        refreshAttributeDefinitions();
    }

    /**
     * Creates an {@link ExpandItem}, which basically represents a section for displaying details about the specified
     * {@link EntityType}.
     *
     * @param section
     *            The section representing the {@link EntityType} to create the item for.
     * @param index
     *            The index to add the item at.
     *
     * @return A newly created {@link ExpandItem}.
     */
    ExpandItem createEntityTypeExpandItem( EntityTypeSection section, int index )
    {
        EntityType entityType = section.getEntityType();

        // The index keeps the items in enum order even when sections are shown out of order. See
        // EntityTypeSection.setVisible().
        ExpandItem item = new ExpandItem( expandBar_entityTypes, SWT.BORDER, index );
        item.setText( entityType.policyToken() );
        item.setControl( createEntityTypeArea( expandBar_entityTypes, section ) );
        // getOpenSection() and the expand listener both cast this data back to EntityType.
        item.setData( entityType );
        return item;
    }

    /**
     * Creates the actual content of the {@link #expandBar_entityTypes expand bar} section responsible for the specified
     * {@link EntityType}. It basically creates a small toolbar plus a list for displaying all attributes of the
     * specified {@link EntityType}.
     *
     * @param parent
     *            The parent {@link Composite}.
     * @param section
     *            The section of the {@link EntityType} for which to create the content.
     * @return A newly created {@link Control}.
     */
    Control createEntityTypeArea( Composite parent, EntityTypeSection section )
    {
        final EntityType entityType = section.getEntityType();

        // Create a composite.
        Composite composite = new Composite( parent, SWT.NONE );
        GridLayout layout = new GridLayout( 1, false );
        composite.setLayout( layout );
        // Use the list background colour.
        composite.setBackground( parent.getDisplay().getSystemColor( SWT.COLOR_LIST_BACKGROUND ) );
        // Forces the list background onto all children, including the toolbar and the table.
        composite.setBackgroundMode( SWT.INHERIT_FORCE );

        // Create a tool bar for the actions.
        ToolBar toolbar = new ToolBar( composite, SWT.FLAT | SWT.HORIZONTAL );
        GridData layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
        layoutData.horizontalAlignment = SWT.RIGHT;
        toolbar.setLayoutData( layoutData );
        // Use the list background colour.
        toolbar.setBackground( composite.getDisplay().getSystemColor( SWT.COLOR_LIST_BACKGROUND ) );
        ToolBarManager toolbarManager = new ToolBarManager( toolbar );
        // These action instances belong to the section and outlive this toolbar. Each time the
        // section becomes visible, a new toolbar is built around the same actions, so their
        // enabled state carries over.
        toolbarManager.add( section.getAddAttributeAction() );
        toolbarManager.add( section.getModifyAttributeAction() );
        toolbarManager.add( section.getDeleteAttributeAction() );
        toolbarManager.update( false );

        // Create the actual attribute table.
        layoutData = new GridData( SWT.FILL, SWT.FILL, true, true );
        // The section is created anew each time it becomes visible. While hidden, the previous
        // list refers to disposed widgets, which is why the refresh methods check isVisible()
        // first.
        section.attrList = new AttributeListUIComponent( composite );
        section.attrList.getColumnControl().setLayoutData( layoutData );

        // Add listeners to the list to perform the following tasks:
        // * Enable / disable the appropriate actions if an attribute is selected.
        // * Perform specified action if an attribute is double-clicked.
        final EntityType et = entityType;
        ((Table) section.attrList.getColumnControl()).addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                // Resolves the section from the map when the event fires instead of capturing the
                // creating section.
                EntityTypeSection section = getSection( et );

                if( ((Table) section.attrList.getColumnControl()).getSelectionCount() > 0 )
                {
                    // Enable modify action.
                    section.getModifyAttributeAction().setEnabled( true );

                    // Enable / disable delete action.
                    AttributeMetaData.MetaDataElement attrMeta = section.getSelectedAttribute();
                    // Mandatory attributes of the entity type can be modified but never deleted.
                    if( attrMeta == null || attrMeta.getEntityType().hasMandatoryAttribute( attrMeta.getName() ) )
                    {
                        section.getDeleteAttributeAction().setEnabled( false );
                    }
                    else
                    {
                        section.getDeleteAttributeAction().setEnabled( true );
                    }
                }
                else
                {
                    // Disable both actions.
                    section.getModifyAttributeAction().setEnabled( false );
                    section.getDeleteAttributeAction().setEnabled( false );
                }
            }
        } );
        // A double-click starts the modify action directly, whatever its current enabled state.
        section.attrList.getColumnViewer().addDoubleClickListener( new IDoubleClickListener()
        {

            @Override
            public void doubleClick( DoubleClickEvent event )
            {
                EntityTypeSection section = getSection( et );
                // Opens the modify dialog for the attribute selected in this section.
                section.getModifyAttributeAction().run();
            }
        } );

        return composite;
    }

    /**
     * Updates the attribute list of all the entity type sections.
     */
    void refreshAttributeDefinitions()
    {
        AttributeMetaData metaData;
        SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();

        try
        {
            // The first exception ends the loop, so sections after the failing one keep their old
            // content. Only one error status is reported.
            for( EntityType entityType : EntityType.values() )
            {
                EntityTypeSection section = getSection( entityType );

                // Sections that are not visible have no attribute list to update.
                if( !section.isVisible() )
                {
                    // Continue with next section.
                    continue;
                }

                // A remote call per visible entity type. Hidden types are never fetched.
                metaData = omm.getModelExplorer().getAttributeMetaData( session, entityType );
                section.attrList.setInput( metaData.toArray() );
            }
        }
        catch( Exception ex )
        {
            String msg = "An error occurred while fetching data from the OrgModel!";
            // Errors are reported through the status handling, not rethrown, so a failed refresh
            // leaves the view usable.
            StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), msg, ex );
        }
    }

    /**
     * Updates the attribute list of the section of the specified entity type.
     *
     * @param entityType
     *            The entity type to refresh the attribute list for.
     */
    void refreshAttributeDefinitions( EntityType entityType )
    {
        AttributeMetaData metaData;
        SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();

        try
        {
            // Determine the section of the entity type.
            EntityTypeSection section = getSection( entityType );

            // If the section is not visible, return without refreshing.
            if( !section.isVisible() )
            {
                // Hidden sections have no live attribute list. They are refreshed when they become
                // visible again, through propertyChange().
                return;
            }
            metaData = omm.getModelExplorer().getAttributeMetaData( session, entityType );
            section.attrList.setInput( metaData.toArray() );
        }
        catch( Exception ex )
        {
            String msg = "An error occurred while fetching information about the attributes from the OrgModel!";
            StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), msg, ex );
        }
    }

    /**
     * Returns the section of the currently opened {@link #expandBar_entityTypes expand bar} item. If there is no item
     * opened <code>null</code> is returned.
     *
     * @return The section of the opened {@link ExpandItem}. <code>null</code> if none is opened.
     */
    EntityTypeSection getOpenSection()
    {
        // Returns the first expanded item in bar order. Items of hidden sections are disposed and
        // therefore never counted.
        int count = expandBar_entityTypes.getItemCount();
        for( int i = 0; i < count; i++ )
        {
            ExpandItem item = expandBar_entityTypes.getItem( i );
            if( item.getExpanded() )
            {
                EntityType entityType = (EntityType) item.getData();
                return getSection( entityType );
            }
        }
        return null;
    }

    /**
     * Returns the section handling the specified entity type.
     *
     * @param entityType
     *            The entity type to get the section for.
     * @return The section of the entity type or <code>null</code> if there is none yet.
     */
    EntityTypeSection getSection( EntityType entityType )
    {
        // Null only for entity types whose section has not been stored yet, that is, during the
        // creation loop in createPartControl.
        EntityTypeSection section = entityTypeSections.get( entityType );
        return section;
    }

    @Override
    public void propertyChange( PropertyChangeEvent e )
    {
        // Null for preference changes that do not concern entity type visibility. Those are
        // ignored.
        EntityType entityType = MiscTools.getEntityTypeForVisibilityPropertyChangeEvent( e );
        if( entityType != null )
        {
            EntityTypeSection section = getSection( entityType );
            // If visibility did not change, setVisible() returns early, but a visible section is
            // still refreshed.
            boolean newIsVisible = MiscTools.isEntityTypeVisible( entityType );
            // This will implicitly rearrange the items.
            section.setVisible( newIsVisible );
            // Refresh content if necessary.
            if( newIsVisible )
            {
                refreshAttributeDefinitions( entityType );
            }

            // Re-applies the single-maximised layout after items were added or removed.
            expandBar_entityTypes_layout.update();

            // Make sure to fire a selection change event for the currently opened section.
            getSite().getShell().getDisplay().asyncExec( new Runnable()
            {

                @Override
                public void run()
                {
                    // Runs later on the UI thread, after this handler has returned. Hiding the
                    // opened section can change which section getOpenSection() finds.
                    EntityTypeSection openSection = getOpenSection();
                    if( openSection != null )
                    {
                        selectionProvider.selectedEntityTypeChanged( openSection.getEntityType() );
                    }
                }
            } );
        }

    }

    @Override
    public void setFocus()
    {
        expandBar_entityTypes.setFocus();
    }

    @Override
    public void dispose()
    {
        Activator.getDefault().getPreferenceStore().removePropertyChangeListener( this );
        super.dispose();
    }

    /**
     * Represents a section / item for a specific entity type.
     */
    private class EntityTypeSection
    {
        /** The entity type this section belongs to. */
        EntityType entityType;

        /** Whether this section is currently visible. */
        private boolean isVisible = false;

        /**
         * The expand item this section currently uses. <code>null</code> if the section is currently not visible.
         */
        private ExpandItem expandItem;

        /** The list of attributes. */
        AttributeListUIComponent attrList;

        /** Action for adding an attribute. */
        private IAction addAttributeAction;

        /** Action for modifying an attribute. */
        private IAction modifyAttributeAction;

        /** Action for deleting an attribute. */
        private IAction deleteAttributeAction;

        /**
         * Creates a section for the specified entity type.
         *
         * @param entityType
         *            The entity type of this section.
         * @param visible
         *            Whether the section is initially visible.
         */
        EntityTypeSection( EntityType entityType, boolean visible )
        {
            // The entity type is needed for the actions and as the key into the section map.
            if( entityType == null )
            {
                throw new NullArgumentException( "The parameter 'entityType' must not be null!" );
            }
            this.entityType = entityType;
            // The actions are created once per section and are reused every time the expand item
            // is rebuilt.
            addAttributeAction = new AddAttributeAction( entityType );
            modifyAttributeAction = new ModifyAttributeAction( entityType );
            deleteAttributeAction = new DeleteAttributeAction( entityType );

            // Starts from isVisible == false, so a visible section builds its expand item here and
            // a hidden one stays without an item.
            setVisible( visible );
        }

        EntityType getEntityType()
        {
            return entityType;
        }

        boolean isVisible()
        {
            return isVisible;
        }

        void setVisible( boolean visible )
        {
            // Guards against creating a second item or disposing a null item.
            if( visible == isVisible )
            {
                // Nothing changed -> early return.
                return;
            }

            isVisible = visible;

            if( isVisible )
            {
                // Need to create an expand item for this entity type and make sure it is
                // added at the correct position.
                int insertIndex = 0;
                // insertIndex ends up one past the last visible section with a smaller ordinal.
                // Example: types at ordinals 0 to 3 with 1 and 3 visible, items [1, 3]. Showing 2
                // gives index 0 + 1 = 1, so the items become [1, 2, 3].
                for( EntityType entityType : EntityType.values() )
                {
                    if( entityType.ordinal() < getEntityType().ordinal() )
                    {
                        EntityTypeSection section = getSection( entityType );
                        // Only while the sections are still being created in createPartControl can
                        // an earlier entity type be missing from the map.
                        if( section == null )
                        {
                            /*
                             * EntityTypeSection is currently not initialised -> stop searching.
                             */
                            break;
                        }
                        else if( section.isVisible() )
                        {
                            // Later visible sections overwrite this, so the last visible
                            // predecessor wins.
                            insertIndex = expandBar_entityTypes.indexOf( section.getExpandItem() ) + 1;
                        }

                    }
                    else
                    {
                        break;
                    }
                }

                // Also creates a new toolbar and attribute list, replacing attrList.
                expandItem = createEntityTypeExpandItem( this, insertIndex );
            }
            else
            {
                // Item should be removed.
                expandItem.getControl().dispose();
                // Disposing the item does not dispose its control, so the control is disposed
                // separately just above.
                expandItem.dispose();

                // Make sure this item is not used anymore. Might be used again later.
                expandItem = null;
            }
        }

        /**
         * Returns the currently selected attribute or <code>null</code> if none is selected.
         *
         * @return Returns the currently selected attribute.
         */
        AttributeMetaData.MetaDataElement getSelectedAttribute()
        {
            // The table is single-selection, so the first element is the only selected attribute.
            StructuredSelection selection = (StructuredSelection) attrList.getColumnViewer().getSelection();
            AttributeMetaData.MetaDataElement ret = null;
            if( !selection.isEmpty() )
            {
                ret = (AttributeMetaData.MetaDataElement) selection.getFirstElement();
            }
            return ret;
        }

        IAction getAddAttributeAction()
        {
            return addAttributeAction;
        }

        IAction getModifyAttributeAction()
        {
            return modifyAttributeAction;
        }

        IAction getDeleteAttributeAction()
        {
            return deleteAttributeAction;
        }

        ExpandItem getExpandItem()
        {
            return expandItem;
        }
    }

    /**
     * Action for adding an attribute to the selected section.
     */
    class AddAttributeAction extends Action
    {
        /** The entity type for which this action should perform the action. */
        private EntityType entityType;

        /**
         * Adding needs no selected attribute, so unlike modify and delete this action starts
         * enabled.
         */
        public AddAttributeAction( EntityType entityType )
        {
            super( "Add Attribute", Images.getDescriptor( "/images/attribute_add.gif" ) );

            this.entityType = entityType;
        }

        @Override
        public void run()
        {
            SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
            EntityTypeViewAttributeDialog dialog = new EntityTypeViewAttributeDialog( getSite().getShell(),
                    entityType, allKnownOmes );

            dialog.open();

            if( dialog.getReturnCode() == Window.OK )
            {
                String attrName = dialog.getAttributeName();
                DataType dataType = dialog.getDataType();
                try
                {
                    // Only string attributes carry a size hint. The other data types go through
                    // the generic add without one.
                    if( dialog.getDataType() == DataType.STRING )
                    {
                        omm.getModelChangeOperations().addStringAttribute( session, entityType, attrName,
                                dialog.getSizeHint(), dialog.isReadOnly(), dialog.getMappedTo(),
                                dialog.getWriteBackToOmExts() );
                        refreshAttributeDefinitions( entityType );
                    }
                    else
                    {
                        omm.getModelChangeOperations().addAttribute( session, entityType, attrName, dataType,
                                dialog.isReadOnly(), dialog.getMappedTo(), dialog.getWriteBackToOmExts() );
                        refreshAttributeDefinitions( entityType );
                    }
                    // Fired only after a successful add, so listeners re-read the entity type's
                    // attributes.
                    selectionProvider.selectedEntityTypeChanged( entityType );
                }
                catch( Exception ex )
                {
                    String msg = "The attribute '" + attrName + "' could not be added to the entity type " + entityType
                            + "!";
                    StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), msg, ex );
                }
            }
        }
    }

    /**
     * Action for modifying the selected attribute.
     */
    class ModifyAttributeAction extends Action
    {

        /** The entity type for which this action should perform the action. */
        private EntityType entityType;

        public ModifyAttributeAction( EntityType entityType )
        {
            super( "Modify Attribute", Images.getDescriptor( "/images/attribute_modify.gif" ) );

            setDisabledImageDescriptor( Images.getDescriptor( "/images/attribute_modify_disabled.gif" ) );

            // Disabled by default.
            setEnabled( false );

            this.entityType = entityType;
        }

        @Override
        public void run()
        {
            SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();

            EntityTypeViewAttributeDialog dialog = new EntityTypeViewAttributeDialog( getSite().getShell(), entityType,
                    allKnownOmes );
            EntityTypeSection section = getSection( entityType );
            AttributeMetaData.MetaDataElement attrMeta = section.getSelectedAttribute();
            // Nothing is selected, for example after a refresh cleared the table.
            if( attrMeta == null )
            {
                return;
            }
            // The dialog is filled from the attribute that was selected before it opened.
            dialog.setEditMode( attrMeta );

            dialog.open();

            if( dialog.getReturnCode() == Window.OK )
            {
                // The name comes from the selection, not the dialog. Modify keeps the name and the
                // data type and changes only read-only, mapping and write-back settings.
                String attrName = attrMeta.getName();
                try
                {
                    omm.getModelChangeOperations().modifyAttribute( session, entityType, attrName, dialog.isReadOnly(),
                            dialog.getMappedTo(), dialog.getWriteBackToOmExts() );
                    refreshAttributeDefinitions( entityType );
                }
                catch( Exception ex )
                {
                    String msg = "The attribute '" + attrName + "' could not be added to the entity type " + entityType
                            + "!";
                    StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), msg, ex );
                }
            }
        }
    }

    class DeleteAttributeAction extends Action
    {
        private EntityType entityType;

        public DeleteAttributeAction( EntityType entityType )
        {
            super( "Delete Selected Attribute", Images.getDescriptor( "/images/attribute_delete.gif" ) );

            setDisabledImageDescriptor( Images.getDescriptor( "/images/attribute_delete_disabled.gif" ) );

            // Disabled by default.
            setEnabled( false );

            this.entityType = entityType;
        }

        @Override
        public void run()
        {
            boolean confirmed;
            SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();

            EntityTypeSection section = getSection( entityType );

            AttributeMetaData.MetaDataElement attrMeta = section.getSelectedAttribute();

            // Nothing is selected, for example after a refresh cleared the table.
            if( attrMeta == null )
            {
                return;
            }

            confirmed = MessageDialog.openConfirm( getSite().getShell(), "Confirm deletion of attribute",
                    "Do you really want to the delete the attribute '" + attrMeta.getName() + "' from "
                            + attrMeta.getEntityType() + "?" );

            if( !confirmed )
            {
                return;
            }

            try
            {
                // Deletes from this action's entity type. The messages use the entity type
                // reported by the attribute.
                omm.getModelChangeOperations().deleteAttribute( session, entityType, attrMeta.getName() );
                refreshAttributeDefinitions( entityType );
                // Re-runs the table's selection listener so that modify and delete are re-enabled
                // or disabled to match the refreshed table.
                section.attrList.getColumnControl().notifyListeners( SWT.Selection, new Event() );
                selectionProvider.selectedEntityTypeChanged( entityType );
            }
            catch( Exception ex )
            {
                String msg = "The attribute '" + attrMeta.getName() + "' could not be deleted from the entity type "
                        + attrMeta.getEntityType() + "!";
                StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), msg, ex );
            }
        }
    }

    /**
     * Selection provider propagating the entity type of the currently opened section.
     */
    class EntityTypeSelectionProvider implements ISelectionProvider
    {
        /** List of listeners that are currently registered with this provider. */
        private List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();

        public EntityTypeSelectionProvider()
        {
            super();
        }

        @Override
        public void addSelectionChangedListener( ISelectionChangedListener listener )
        {
            if( listener == null )
            {
                throw new NullArgumentException( "The parameter 'listener' must not be null!" );
            }
            // Duplicate registrations are ignored, so each listener is notified at most once per
            // event.
            if( !listeners.contains( listener ) )
            {
                listeners.add( listener );
            }
        }

        @Override
        public void removeSelectionChangedListener( ISelectionChangedListener listener )
        {
            // Removing a listener that is not registered has no effect.
            listeners.remove( listener );
        }

        @Override
        public ISelection getSelection()
        {
            EntityTypeSection section = getOpenSection();
            if( section == null )
            {
                // An empty selection means no section is expanded.
                return new StructuredSelection();
            }
            return new StructuredSelection( section.entityType );
        }

        @Override
        public void setSelection( ISelection selection )
        {
            // The selection follows only the expanded section. It cannot be set from outside.
            throw new UnsupportedOperationException();
        }

        /**
         * This is called whenever the selected entity type has changed, e.g. due to opening a section.
         *
         * @param entityType
         *            The newly selected entity type.
         */
        void selectedEntityTypeChanged( EntityType entityType )
        {
            // Fires on every call, even when the entity type is the same as before.
            fireSelectionChangedEvent( entityType );
        }

        /**
         * Fires a selection changed event to all currently registered listeners.
         *
         * @param entityType
         *            The newly selected entity type.
         */
        private void fireSelectionChangedEvent( EntityType entityType )
        {
            fireSelectionChangedEvent( new SelectionChangedEvent( this, new StructuredSelection( entityType ) ) );
        }

        /**
         * Fires the specified event to all registered listeners.
         *
         * @param event
         *            The event to fire indicating the newly selected entity type.
         */
        private void fireSelectionChangedEvent( SelectionChangedEvent event )
        {
            // Iterates the live list, so listeners must not register or unregister from inside
            // selectionChanged().
            for( ISelectionChangedListener listener : listeners )
            {
                listener.selectionChanged( event );
            }
        }

    }

    /**
     * Displays a list of attributes.
     */
    static class AttributeListUIComponent extends ListUIComponent
    {
        /**
         * Creates the attribute table.
         *
         * @param parent
         *            The parent composite.
         */
        public AttributeListUIComponent( Composite parent )
        {
            // SWT.SINGLE guarantees at most one selected attribute, which getSelectedAttribute()
            // and the delete action rely on.
            super( parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL );

            ((Table) getColumnControl()).setLinesVisible( true );
        }

        @Override
        protected void registerColumns()
        {
            // The icon column has an empty header and cannot be resized by the user.
            registerColumn( "icon", "", SWT.NONE, false, true, new ColumnData().setUserResizable( false ),
                    new AttributeIconLabelProvider( this ), null, null );
            registerColumn( "attrName", "Attribute Name", SWT.NONE, false, true, new ColumnData( 1.0F ),
                    new AttributeNameLabelProvider( this ), null, null );
            registerColumn( "dataType", "Data Type", SWT.CENTER, new ColumnData(),
                    new AttributeDataTypeLabelProvider( this ), null );
            registerColumn( "sizeHint", "Size Hint", SWT.RIGHT, new ColumnData(), new AttributeSizeHintLabelProvider(
                    this ), null );
            registerColumn( "mappedTo", "Mapped To", SWT.NONE, new ColumnData(), new AttributeMappedToLabelProvider(
                    this ), null );
        }
    }
}
