/*
 * Extends the Eclipse GUI manager so that activities can be shown as parts of a per-session
 * SWTView2 instead of as editors. Views register under the current RWT UI session ID, or under
 * null on the desktop. createParentSWTContext looks up a view by the agent's user session ID and
 * creates a part in it, falling back to the inherited editor when no view is registered. Parts are
 * tracked per EBP instance reference until guiClosed removes them. guiShown and guiClosed pass
 * selection changes on to the local execution client service.
 */
package de.bellero.adept2.ui.guimanager;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.gui.GUIContextUnavailableException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.ui.eclipseguimanager.Activator;
import de.bellero.adept2.ui.events.SelectedEBPChangedEvent;
import de.bellero.adept2.ui.swtgui.EclipseAwareSWTContext;
import de.bellero.adept2.ui.swtgui.SWTView2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.internal.service.ContextProvider;
import org.eclipse.ui.IWorkbenchPart;

public class EclipseGUIManager2 extends EclipseGUIManager {

    /**
     * Maps a UI session ID to the view for that session; the desktop's view sits under the null
     * key, which HashMap permits.
     */
    protected final Map<String,SWTView2> views;
    /**
     * Holds one part per EBP instance reference; a second part for the same reference replaces the
     * first, and the map's size is the open context count.
     */
    protected final Map<EBPInstanceReference,SWTView2.SWTViewPart> refPartMap = Collections.synchronizedMap( new HashMap<>() );

    public EclipseGUIManager2(Configuration configuration, Registry registry) throws ServiceNotKnownException {
        super(configuration, registry);
        this.views = Collections.synchronizedMap(new HashMap<>());
    }

    @Override
    public int getOpenGuiContextCount() {
        return refPartMap.size();
    }

    @Override
    protected EclipseAwareSWTContext createParentSWTContext(ActivityInstance activityInstance,
            EBPInstanceReference ebpInstanceReference, ExecutionContext executionContext,
            ExecutionControlManager executionControlManager, Thread thread) throws GUIContextUnavailableException {

        QualifiedAgent agent = executionContext.getAgent();
        // A null session ID from the agent finds the view that addView stored under the null key
        // on the desktop.
        SWTView2 view = views.get( agent.getUserSessionID() );
        if ( view == null ){
            // a client without the workspace navigator's view (the test client) shows the activity in an editor
            return super.createParentSWTContext(activityInstance, ebpInstanceReference, executionContext, executionControlManager, thread);
        }
        // The part is an inner instance of the view that was found, so it belongs to that
        // session's view.
        SWTView2.SWTViewPart part = view.new SWTViewPart( activityInstance, ebpInstanceReference, executionControlManager, executionContext.getCurrentEnquiry(), executionContext.getRepliedEnquiry(), executionContext.getExecutionMode() );
        // Only parts enter refPartMap, not fallback editors, so editors are not counted by
        // getOpenGuiContextCount.
        this.refPartMap.put( ebpInstanceReference, part );
        return part;
    }

    public void addView( SWTView2 view ){
        // Keyed by the RWT UI session (the desktop has none); an existing view for that session is
        // replaced.
        this.views.put( userSessionID(), view );
    }

    public void removeView(){
        this.views.remove( userSessionID() );
    }

    /**
     * The RWT UI session ID; the desktop has no UI session, and its agents no user session ID.
     */
    private static String userSessionID(){
        // Checks for a service context first, so that RWT.getUISession is called only when one
        // exists.
        return ContextProvider.hasContext() ? RWT.getUISession().getId() : null;
    }

    public void guiClosed( SWTView2.SWTViewPart view, boolean notifyListeners ){
        EBPInstanceReference ebp = view.getEBPInstanceReference();
        // Forgets the part before any notice is sent, so getActivityGUI returns null for this
        // reference from then on.
        this.refPartMap.remove(ebp);
        SelectedEBPChangedEvent event = new SelectedEBPChangedEvent(ebp, null);
        // The event always carries a null part, meaning nothing is selected for this reference; it
        // is sent only when the caller asks for it.
        if ( notifyListeners ){
            Activator.getDefault().getLocalExecutionClientService().guiSelectionChanged(event);
        }

    }

    public void guiShown( IWorkbenchPart view ){
        EBPInstanceReference ebp = null;
        // Any other workbench part is still announced, but with a null reference.
        if ( view instanceof SWTView2.SWTViewPart ){
            ebp = ((SWTView2.SWTViewPart)view).getEBPInstanceReference();
        }
        SelectedEBPChangedEvent event = new SelectedEBPChangedEvent(ebp, view);
        Activator.getDefault().getLocalExecutionClientService().guiSelectionChanged(event);
    }

    public SWTView2.SWTViewPart getActivityGUI( EBPInstanceReference ebp ){
        return refPartMap.get(ebp);
    }
}
