/*
 * Builds the GUI contexts of the Eclipse client from the context ID that each activity asks for.
 * getGUIContext maps that ID to an SWT, AWT-in-SWT or HTML context. createGUIContext rebuilds a
 * context handed over as a TransferableGUIContext. Every context other than NullGUIContext either
 * is, or wraps, a parent made by createParentSWTContext, which waits for the workbench and needs
 * the SWT editor to be registered. Subclasses override that method to change where activities are
 * shown.
 */
package de.bellero.adept2.ui.guimanager;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.gui.AbstractGUIManager;
import de.bellero.adept2.core.runtimemanager.gui.GUIContextUnavailableException;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.Localiser;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;
import de.bellero.adept2.ui.awtgui.EclipseAwareSWTEmbeddedAWTContext;
import de.bellero.adept2.ui.awtgui.SWTEmbeddedAWTContext;
import de.bellero.adept2.ui.eclipseguimanager.Activator;
import de.bellero.adept2.ui.htmlgui.URLContext;
import de.bellero.adept2.ui.htmlgui.httpservice.HTTPService;
import de.bellero.adept2.ui.nullgui.NullGUIContext;
import de.bellero.adept2.ui.swtgui.EclipseAwareSWTContext;
import de.bellero.adept2.ui.swtgui.EclipseEditorSWTContext;
import de.bellero.adept2.ui.swtgui.SwtHtmlContext;
import de.bellero.adept2.ui.swtgui.SwtUrlContext;

import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/** The gui manager for the Eclipse client. */
public class EclipseGUIManager extends AbstractGUIManager {

	/**
	 * Used only by createGUIContext, to turn a transferred activity instance into a view localised
	 * to the context's locale or to the active agent's locale.
	 */
	protected final LocalisationFactory	localisationFactory;

	/** Creates a gui manager with the specified parameters. */
	public EclipseGUIManager(Configuration configuration, Registry registry)
			throws ServiceNotKnownException {
		// Passes the superclass an empty first list and a second list that holds only the HTTP
		// service's simple class name.
		super(configuration, registry, new String[] {}, new String[] { HTTPService.class.getSimpleName() });

		this.localisationFactory = registry.getModelFactory("LocalisationFactory", LocalisationFactory.class);
	}

	/**
	 * Picks the context by an exact, case-sensitive match on the activity's GUI context ID. For
	 * example, 'AWTContext' yields an SWTEmbeddedAWTContext that wraps a new editor-backed parent.
	 * 'SWTContext', 'SWTBrowserContext' and the simple name of EclipseAwareSWTContext all return
	 * the parent itself.
	 */
	public GUIContext getGUIContext(
			SessionToken session,
			ActivityInstance activityInstance,
			EBPInstanceReference ebpIR,
			String sessionID,
			ExecutionContext executionContext,
			ExecutionControlManager ecm,
			Thread thread)
					throws GUIContextUnavailableException {

		String reqContext = activityInstance.getGUIContextID();
		// A missing ID is treated like 'NullContext', and this early return skips the record in
		// localGuiContexts below.
		if (reqContext == null || reqContext.equals("NullContext")) {
			return new NullGUIContext();
		}

		GUIContext ret = null;
		EclipseAwareSWTContext parentSWTContext = null;
		if ("SWTContext".equals(reqContext)) {
            parentSWTContext = createParentSWTContext(activityInstance, ebpIR, executionContext, ecm, thread);
			ret = parentSWTContext;
		} else if ("SWTBrowserContext".equals(reqContext)) {
            parentSWTContext = createParentSWTContext(activityInstance, ebpIR, executionContext, ecm, thread);
			ret = parentSWTContext;
		} else if (EclipseAwareSWTContext.class.getSimpleName().equals(reqContext)) {
		    parentSWTContext = createParentSWTContext(activityInstance, ebpIR, executionContext, ecm, thread);
			ret = parentSWTContext;
		} else if ("AWTContext".equals(reqContext)) {
		    parentSWTContext = createParentSWTContext(activityInstance, ebpIR, executionContext, ecm, thread);
			ret = new SWTEmbeddedAWTContext(thread, parentSWTContext);
		} else if ("EclipseAwareAWTContext".equals(reqContext)) {
	            parentSWTContext = createParentSWTContext(activityInstance, ebpIR, executionContext, ecm, thread);
	            // The parent is passed as an EclipseAwareSWTContext, which this wrapper's
	            // getWorkbench later casts back to reach the workbench.
	            ret = new EclipseAwareSWTEmbeddedAWTContext(thread, parentSWTContext);
		} else if ("HTMLContext".equals(reqContext)) {
		    parentSWTContext = createParentSWTContext(activityInstance, ebpIR, executionContext, ecm, thread);
			HTTPService httpService;
			try {
				// The HTTP service is looked up per session; if it is missing, this becomes a
				// GUIContextUnavailableException that names the editor ID and carries the session
				// ID in its message.
				httpService = registry.getServiceOfType(session, "HTTPService", HTTPService.class);
			} catch (ServiceNotKnownException snke) {
				String msg = "No HTTP service available. This is ususally caused by a wrong client configuration. Could not create GUI context '%s' for session '%s'.";
				msg = String.format(msg, reqContext, sessionID);
				throw new GUIContextUnavailableException("de.bellero.adept2.ui.swtgui.SWTEditor", msg, snke);
			}
			ret = new SwtHtmlContext(thread, parentSWTContext, httpService, Activator.getDefault().getLocalExecutionClientService(), sessionID, session);
			try {
				// The context is registered as the reply handler for this session ID, which must
				// parse as a URL; if it does not, the MalformedURLException becomes a
				// GUIContextUnavailableException and the context is not recorded.
				httpService.registerReplyHandler(session, sessionID, (SwtHtmlContext)ret);
			} catch (MalformedURLException e) {
				String msg = "SessionID '%1$s' is not a valid URL-string! Can not create requested %2$s.";
				msg = String.format(msg, sessionID, reqContext);
				throw new GUIContextUnavailableException("de.bellero.adept2.ui.swtgui.SWTEditor", msg, e);
			}
		} else {
			// Any other ID is rejected, including a known one in the wrong case, such as
			// 'awtcontext'.
			String msg = "Requested GUI context of type '%1$s' is not supported!";
			msg = String.format(msg, reqContext);
			throw new GUIContextUnavailableException("de.bellero.adept2.ui.swtgui.SWTEditor", msg);
		}

		// Records the new context in the map inherited from AbstractGUIManager, with a null value;
		// contexts returned by createGUIContext are not recorded.
		this.localGuiContexts.put(ret, null);
		return ret;
	}

	/**
	 * Returns a new context on each call; the activity instance, the locale and the execution
	 * context are all read from the transferred object.
	 */
	public GUIContext createGUIContext(SessionToken session, TransferableGUIContext trCtxt, ExecutionControlManager ecm)
			throws GUIContextUnavailableException {
		GUIContext ret = null;
		EclipseAwareSWTContext parentSWTContext = null;

		// URLContext and NullContext transfers are supported; for the former the casts assume the
		// transferred object is also a URLContext and a Localiser.
		if (URLContext.class.getSimpleName().equals(trCtxt.getTransferredGUIContextID())) {
			URLContext urlCtxt = (URLContext) trCtxt;

			EBPInstanceReference activity = trCtxt.getEBPInstanceReference();
			ActivityInstance actInst = trCtxt.getActivityInstance();
			Locale loc = ((Localiser) trCtxt).getLocale();
			// A transferred context without a locale falls back to the locale of the local
			// client's active agent.
			if (loc == null) {
				loc = Activator.getDefault().getLocalExecutionClientService().getActiveAgent().getLocale();
			}
			// The localised view replaces the transferred instance, so the parent is built from
			// the localised view and not from the raw instance.
			actInst = localisationFactory.createLocalisedView(ActivityInstance.class, actInst, loc);
			// Uses the calling thread as the control thread, because no thread is passed in here.
			parentSWTContext = createParentSWTContext(actInst, activity, trCtxt.getExecutionContext(), ecm, Thread.currentThread());
			ret = new SwtUrlContext(urlCtxt.getURL(), parentSWTContext);
		}
		else if ("NullContext".equals(trCtxt.getTransferredGUIContextID())) {
			// An activity without user interface: nothing to show, as in getGUIContext.
			ret = new NullGUIContext();
		}
		else {
			String msg = "Requested GUI context of type '%1$s' is not supported!";
			msg = String.format(msg, trCtxt.getTransferredGUIContextID());
			throw new GUIContextUnavailableException("de.bellero.adept2.ui.swtgui.SWTEditor", msg);
		}

		return ret;
	}

	/**
	 * Counts the editor references on the active page of the active window, not only the contexts
	 * this manager made; two open editors, for example, give 2.
	 */
	public int getOpenGuiContextCount(){
		int ret = 0;
		// With no running workbench the count is 0, which is also the result when any step in the
		// chain below yields null.
		if ( !PlatformUI.isWorkbenchRunning() ) return ret;

		// Optional turns a null window, page or reference array into the default 0 instead of a
		// NullPointerException.
		ret = Optional.ofNullable( PlatformUI.getWorkbench() ) // get workbench
				.map( w -> w.getActiveWorkbenchWindow() ) // get window
				.map( w -> w.getActivePage() ) // get page
				.map( p -> p.getEditorReferences() ) // get open editor refs
				.map( editorRefs -> editorRefs.length ) // get number of editor refs
				.orElse(0);

		return ret;
	}

	/**
	 * Method to encapsulate gui context dependencies to the used Eclipse view.
	 *
	 * @return a new, initialized gui editor which is the parent of all further SWT gui contexts.
	 * @throws GUIContextUnavailableException if the workbench is not running or the editor cannot be found
	 */
    protected EclipseAwareSWTContext createParentSWTContext(ActivityInstance activityInstance, EBPInstanceReference ebpIR, ExecutionContext executionContext, ExecutionControlManager executionControlManager, Thread thread) throws GUIContextUnavailableException {

        // Blocks the calling thread and polls once per second while the workbench is starting; a
        // workbench that needs 2.5 s to start, for example, costs three sleeps.
        IWorkbench workbench = PlatformUI.getWorkbench();
        while ( workbench.isStarting() ){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                String msg = "Interrupted while waiting until the workbench is started.";
                throw new GUIContextUnavailableException( this.getClass().getName(), msg, ie );
            }
            // Leaves the wait early if the workbench has stopped running meanwhile; the check
            // below then reports it.
            if ( !PlatformUI.isWorkbenchRunning() ){
                break;
            }
        }

        if ( !PlatformUI.isWorkbenchRunning() ){
            String msg = "The workbench is not running, creating the SWT context not possible.";
            throw new GUIContextUnavailableException( this.getClass().getName(), msg );
        }

        // The parent is an editor, so its ID must be in the workbench's editor registry before an
        // EclipseEditorSWTContext is built.
        if ( workbench.getEditorRegistry().findEditor( "de.bellero.adept2.ui.swtgui.SWTEditor" ) == null ) {
            String msg = "Editor for EclipseEditorSWTContext could not be found! Editor ID used: '%s' (Wrong Editor ID?)";
            msg = String.format(msg, "de.bellero.adept2.ui.swtgui.SWTEditor" );
            throw new GUIContextUnavailableException( "de.bellero.adept2.ui.swtgui.SWTEditor", msg );
        }

        // Takes the display from the workbench, the name and execution control properties from the
        // activity, and the execution mode and both enquiries from the execution context.
        return new EclipseEditorSWTContext( ebpIR, executionControlManager, workbench.getDisplay(), thread, activityInstance.getName(), activityInstance.getExecutionControlProperties(), executionContext.getExecutionMode(), executionContext.getCurrentEnquiry(), executionContext.getRepliedEnquiry() );
    }
}
