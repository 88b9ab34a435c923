/*
 * Shows a process template in a scrolling GEF graphical viewer inside an Eclipse view. Edit parts
 * come from a ProcessEditPartFactory, and mouse clicks on process edit parts go to a
 * SelectionManager, which also serves as the site's selection provider. createPartControl must run
 * before the other methods, because it builds the viewer, UI settings, selection manager, context
 * menu and zoom actions that they use. Zoom state is shared with ZoomAction: setZoomLevel stores a
 * level text and applies it. While auto zoom is on, doAutoFit re-applies that stored text when the
 * viewer is resized and when the update manager reports a change.
 */
package de.bellero.adept2.ui.templateview;

import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.ProcessEditPartFactory;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;
import de.bellero.adept2.ui.templateview.actions.ZoomAction;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nl.TemplateViewMessages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * View visualising a process template.
 *
 * Parts of the template are displayed as {@link IProcessEditPart}s. This means, the visualisation of single
 * elements of the template contain functionality and are not only visualizations.
 */
public class TemplateView
        extends ViewPart
        implements ISelectionChangedListener, ChangeListener, MouseListener, ControlListener {

    /**
     * Locale-specific labels, assigned in createPartControl; it is null until then, and the
     * action-bar builders read their labels from it.
     */
    private Messages messages;

    /** View ID */
    final public static String ID = "de.bellero.adept2.ui.templateview.TemplateView";
    /**
     * Matches this view's ID with any secondary ID, such as the per-template secondary IDs that
     * ShowSubProcessAction passes to showView.
     */
    final public static String ID_WILDCARD = ID + ":*";
    
    /** Contains the EditParts that are visualized. */
    protected GraphicalViewer viewer;

    /**
     * Evaluated when the view object is constructed, so the Activator's administration service
     * must already be available then; the same instance is used to add the listener and to remove
     * it.
     */
    private UpdateManager updateManager = Activator.getDefault ().getAdministrationService ().getUpdateManager ();
    
    /** Display settings of the viewer. */
    UISettings uiSettings;

    /** The visualised template. */
    Template visualisedTemplate = null;

    /**
     * When true, doAutoFit re-applies autoZoomLevel; the lock-zoom entry in the pulldown menu
     * flips it.
     */
    private boolean autoZoom;
    
    /**
     * Last level text given to setZoomLevel, for example one of ZoomManager's FIT constants; the
     * zoom in and zoom out buttons reset it to null, and then auto fitting does nothing until a
     * level is chosen again.
     */
    String autoZoomLevel;
    
    /** Main point for selections */
    SelectionManager selectionManager;

    /**
     * Registered under ID, with an "additions" group, so that contributions declared for that menu
     * ID can be inserted into it.
     */
    MenuManager contextMenuManager;

    /**
     * Holds the three fit entries and the zoom in and zoom out buttons, which uncheckZoomActions
     * unchecks together; the lock entry is not included, so choosing a level keeps the lock
     * checked.
     */
    List<ZoomAction> zoomActions = new ArrayList<ZoomAction> ();

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPartControl ( Composite parent ) {

        // get locale of the active agent
        final Locale locale = Activator.getDefault ()
                .getAdministrationService ().getActiveAgent ().getLocale ();

        // Must be assigned before contributeToActionBars runs further down, because the zoom
        // actions take their text from it.
        messages = TemplateViewMessages.forLocale ( locale );

        // create parent Composite with given parent as parent and grid layout for one column
        final Layout layout = new GridLayout ( 1, false );
        // The outer container has a one-column grid, and its only child fills that grid.
        final Composite container = new Composite ( parent, SWT.NONE );
        
        final Color white = container.getDisplay ().getSystemColor ( SWT.COLOR_WHITE );
        container.setBackground ( white );

        container.setLayout ( layout );

        // create children composite of previously created parent composite with fill layout
        final Composite instanceContainer = new Composite ( container, SWT.DOUBLE_BUFFERED );
        // Filling and grabbing space in both directions lets the viewer area take the whole
        // container as it resizes.
        final GridData gridData = new GridData ( SWT.FILL, SWT.FILL, true, true );
        instanceContainer.setLayoutData ( gridData );
        instanceContainer.setLayout ( new FillLayout () );

        // create new graphical viewer from given parent and children composite
        this.viewer = new ScrollingGraphicalViewer ();

        // The same UISettings instance is passed to the SelectionManager and to every
        // ProcessEditPartFactory, so the display options apply to all parts.
        this.uiSettings = new UISettings ( this.viewer );
        this.viewer.createControl ( instanceContainer );
        this.viewer.getControl ().setBackground ( white );
        // Makes controlResized run doAutoFit, so a stored fit level is re-applied each time the
        // viewer is resized.
        this.viewer.getControl ().addControlListener ( this );

        // set actions and toolbars
        contributeToActionBars ();

        // attach class to viewer as selection provider
        this.selectionManager = new SelectionManager ( viewer, null, null, uiSettings );
        // Selections seen by the workbench come from the SelectionManager, not from the viewer
        // itself.
        getSite ().setSelectionProvider ( selectionManager );
        // mouseDown passes clicked process edit parts on to the SelectionManager.
        viewer.getControl ().addMouseListener ( this );

        // add context menu
        contextMenuManager = new MenuManager ( messages.getString ( "TemplView.Menu" ), ID );
        viewer.getControl ().setMenu ( contextMenuManager.createContextMenu ( viewer.getControl () ) );

        // Registering with the SelectionManager as provider gives contributed menu entries its
        // selection, which ShowSubProcessAction accepts as a Selection.SelectionList.
        getSite ().registerContextMenu ( contextMenuManager, this.selectionManager );
        contextMenuManager.add ( new Action ( messages.getString ( "TemplView.DisplayOptions" ) ) {
            @Override
            public void run () {
                // Opens the UISettings configuration dialog on this view's shell.
                uiSettings.showConfigDialog ( getSite ().getShell () );
            }
        } );
        // Group marker where contributed entries are placed, below the display-options entry.
        contextMenuManager.add ( new Separator ( "additions" ) );

        // Registered with a null first argument, and removed in dispose with the same arguments;
        // each reported change arrives in propertyChange.
        this.updateManager.addListener ( null, this );
    }

    /**
     * Sets the title to name plus ID, for example "Order (id)", then rebuilds the viewer and
     * scrolls to the start node. If the template is null, only the field is cleared; the viewer
     * contents and the title stay as they were.
     */
    public void setTemplate ( Template template ) {

        this.visualisedTemplate = template;

        if ( this.visualisedTemplate != null ) { 

            // set view title
            String name = template.getName () + " (" + template.getID () + ")";
            setPartName ( name );

            // set viewer parts
            this.viewer.setEditPartFactory ( new ProcessEditPartFactory ( this.updateManager, uiSettings, template, null ) );
            // The factory is bound to this template, so it must be set before setContents creates
            // the edit parts.
            this.viewer.setContents ( template );
            // ensure that the start node is revealed:
            this.viewer.reveal ( (EditPart) this.viewer.getEditPartRegistry ().get ( template.getStartNode () ) );
        }
    }

    /**
     * Rebuilds the viewer like setTemplate, but leaves the title unchanged, does not reveal the
     * start node and does no null check.
     */
    public void reloadTemplate ( Template template ) {

        this.viewer.setEditPartFactory ( new ProcessEditPartFactory ( this.updateManager, uiSettings, template, null ) );
        this.viewer.setContents ( template );
        visualisedTemplate = template;
    }
    /**
     * Passing the focus request to the viewer's control.
     */
    @Override
    public void setFocus () {
        // Requires createPartControl to have created the viewer control.
        this.viewer.getControl ().setFocus ();
    }

    /**
     * Fills the tool bar and the pulldown menu of the view with the zoom actions.
     */
    private void contributeToActionBars () {

        // The bars are filled once, and updateActionBars makes the new entries visible.
        IActionBars bars = getViewSite ().getActionBars ();
        fillLocalToolBar ( bars.getToolBarManager () );
        fillLocalPulldown ( bars.getMenuManager () );
        bars.updateActionBars ();
    }
    
    /**
     * Each fit entry carries a ZoomManager FIT constant as its level text, so choosing it calls
     * setZoomLevel with that constant and stores it for auto fitting.
     */
    private void fillLocalPulldown ( IMenuManager manager ) {
 
        ArrayList<ZoomAction> actions = new ArrayList<ZoomAction> ();
        actions.add ( new ZoomAction ( this, messages.getString ( "TemplView.ZoomFitWidth" ), 
                                       messages.getString ( "TemplView.ZoomWidth" ), 
                                       ZoomManager.FIT_WIDTH, null, IAction.AS_CHECK_BOX ) );
        actions.add ( new ZoomAction ( this, messages.getString ( "TemplView.ZoomFitHeight" ), 
                                       messages.getString ( "TemplView.ZoomHeight" ), 
                                       ZoomManager.FIT_HEIGHT, null, IAction.AS_CHECK_BOX ) );
        actions.add ( new ZoomAction ( this, messages.getString ( "TemplView.ZoomFit" ), 
                                       messages.getString ( "TemplView.ZoomWindow" ), 
                                       ZoomManager.FIT_ALL, null, IAction.AS_CHECK_BOX ) );
        // The lock entry has a null level and overrides run, so it never unchecks the other
        // entries or sets a zoom; it only toggles autoZoom and shows the new state in its
        // checkbox. It is added first and stays out of zoomActions.
        manager.add ( new ZoomAction ( this, messages.getString ( "TemplView.LockZoom" ), 
                                       messages.getString ( "TemplView.RetainZoomLevel" ), 
                                       null, null, IAction.AS_CHECK_BOX ) {
            @Override
            public void run () {
                setAutoZoom ( !getAutoZoom () );
                setChecked ( getAutoZoom () );
            }
        });
        
        // Each fit entry goes into the menu and into zoomActions, so choosing one unchecks the
        // others.
        for ( ZoomAction action : actions ) {
            manager.add ( action );
            zoomActions.add ( action );
        }
    }
    
        
    /**
     * The zoom in and zoom out buttons have empty text and show only an image and a tooltip.
     */
    private void fillLocalToolBar ( IToolBarManager manager ) {
  
        ZoomAction zoomIn = new ZoomAction ( this, "", messages.getString ( "TemplView.ZoomIn" ), 
                                             null, Misc.getDescriptor ( "/images/misc/plus.gif" ), IAction.AS_PUSH_BUTTON ) {
            @Override
            public void zoom () {
                // The code assumes a ZoomManager is stored as a viewer property under the key
                // ZoomManager.class.toString(); doAutoFit and setZoomLevel look it up the same
                // way.
                ZoomManager zoomManager = (ZoomManager) viewer.getProperty ( ZoomManager.class.toString () );
                zoomManager.zoomIn ();
                // Clearing the stored level stops doAutoFit from undoing the step. For example,
                // after "fit width" followed by a zoom in, a resize keeps the stepped zoom.
                autoZoomLevel = null;
            }
        };
        
        ZoomAction zoomOut = new ZoomAction ( this, "", messages.getString ( "TemplView.ZoomOut" ), 
                                              null, Misc.getDescriptor ( "/images/misc/minus.gif" ), IAction.AS_PUSH_BUTTON ) {
            @Override
            public void zoom () {
                ZoomManager zoomManager = (ZoomManager) viewer.getProperty ( ZoomManager.class.toString () );
                zoomManager.zoomOut ();
                autoZoomLevel = null;
            }
        };
        
        // These buttons are in zoomActions too, so uncheckZoomActions reaches them along with the
        // fit entries.
        zoomActions.add ( zoomIn );
        zoomActions.add ( zoomOut );
        manager.add ( zoomIn );
        manager.add ( zoomOut );        
    }
    
    /** Selection changes are ignored. */
    public void selectionChanged(@SuppressWarnings("unused") SelectionChangedEvent event) {
    }


    /**
     * Check, if view is currently showing a template.
     * 
     * @return   True, if a template is set.
     */
    public boolean isTemplateSet () {

        if ( this.visualisedTemplate != null ) {
            return true;
        }
        return false;
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose () {

        // disconnect from the update manager
        this.visualisedTemplate = null;
        // Uses the same null first argument as the registration in createPartControl.
        updateManager.removeListener ( null, this );
        super.dispose ();
    }


    /**
     * Applies the stored level only when auto zoom is on and a level is stored. For example, with
     * auto zoom on and FIT_WIDTH stored, a resize fits the width again; with auto zoom off,
     * nothing happens.
     */
    void doAutoFit () {

        if ( this.autoZoom ) {
            if ( this.autoZoomLevel != null ) {
                ZoomManager zoom = (ZoomManager) this.viewer.getProperty ( ZoomManager.class.toString () );
                zoom.setZoomAsText ( this.autoZoomLevel );
            }
        }        
    }


    /**
     * Turning auto zoom on applies the stored level at once, not only at the next resize or
     * change.
     */
    public void setAutoZoom ( boolean enabled ) {
        this.autoZoom = enabled;
        doAutoFit ();
    }


    public boolean getAutoZoom () {
        return this.autoZoom;
    }


    /**
     * Stores and applies the level whether or not auto zoom is on; only doAutoFit checks the flag.
     */
    public void setZoomLevel ( String zoomLevel ) { 
        this.autoZoomLevel = zoomLevel;
        ZoomManager zoom = (ZoomManager) this.viewer.getProperty ( ZoomManager.class.toString () );
        zoom.setZoomAsText ( this.autoZoomLevel );        
    }


    /** Re-applies the automatic zoom level when a change is reported. */
    public void propertyChange ( @SuppressWarnings("unused") PropertyChangeEvent event ) {

        final Runnable op = new Runnable () {
            @Override
            public void run () {
                doAutoFit ();
            }
        };
        // asyncExec queues doAutoFit on the workbench display thread, where the SWT zoom update
        // runs, whichever thread delivered the change.
        PlatformUI.getWorkbench ().getDisplay ().asyncExec ( op );
    }
    
    
    public UUID getTemplateID () {
        // Returns null when no template is shown.
        return isTemplateSet () ? this.visualisedTemplate.getID () : null;
    }

    public Template getTemplate () {
        return isTemplateSet () ? this.visualisedTemplate : null;
    }
    
    public void mouseDoubleClick (@SuppressWarnings("unused") MouseEvent arg0) {
    }


    public void mouseDown (MouseEvent e) {
        // Hit-tests the click at the mouse coordinates; clicks on nothing or on parts that are not
        // process edit parts are ignored.
        EditPart editPart = viewer.findObjectAt ( new Point(e.x, e.y) );
        if ( editPart instanceof IProcessEditPart ) {
            this.selectionManager.editPartClicked ( (IProcessEditPart) editPart, false);
        }
    }


    public void mouseUp (@SuppressWarnings("unused") MouseEvent arg0) {

    }


    public void controlMoved (@SuppressWarnings("unused") ControlEvent e) {

    }


    public void controlResized (@SuppressWarnings("unused") ControlEvent e) {
        doAutoFit ();
    }


    public void uncheckZoomActions () {
        for ( ZoomAction action : zoomActions ) {
            action.setChecked ( false );
        }
    }



    /** For the given adapter class returns an object adapter to that class or null. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Object getAdapter ( Class adapter ) {

        // Returns the current template, or null when none is set.
        if ( adapter == Template.class )
            return this.visualisedTemplate;
        return super.getAdapter ( adapter );
    }
}
