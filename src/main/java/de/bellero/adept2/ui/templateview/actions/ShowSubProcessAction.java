/*
 * Popup action delegate that opens the subprocess of a selected activity node in a TemplateView.
 * selectionChanged keeps the node and enables the action only when the first selected element is a
 * node edit part, but not a data element part, whose executable business process is a
 * LightWeightProcess or a VariableParallelismEBP; otherwise it disables the action and clears the
 * node. run then resolves the template: it first unwraps variable parallelism, then loads a
 * referenced process's template through the TemplateManager, or takes an embedded process's
 * template directly. Finally it shows a TemplateView keyed by the template's string form.
 */
package de.bellero.adept2.ui.templateview.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.Selection;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.templateview.Activator;
import de.bellero.adept2.ui.templateview.TemplateView;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.TemplateViewMessages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * This class handles the popup-menu entry of an activity-node. Its purpose is to open the subprocess in a
 * {@link TemplateView} showing that subprocess.
 */
public class ShowSubProcessAction
        implements IObjectActionDelegate {


    /** Logger */
    protected final Logger logger = LoggerTools.getLogger ( this );

    /** Selected {@link Node}. */
    Node selectedNode;

    /** Active part, see {@link #setActivePart}. */
    IWorkbenchPart activePart;


    /**
     * selectionChanged keeps the action disabled until a part has been stored here.
     */
    @Override
    public void setActivePart (@SuppressWarnings("unused") IAction myAction, IWorkbenchPart targetPart) {
        this.activePart = targetPart;
    }


    @Override
    public void run (@SuppressWarnings("unused") IAction action) {

        // Looks up the services and the active agent's locale again on each run.
        AdministrationService admService = Activator.getDefault ().getAdministrationService ();
        Locale locale = admService.getActiveAgent ().getLocale ();
        Messages messages = TemplateViewMessages.forLocale ( locale );
        
        TemplateManager templateManager = admService.getProcessManager ().getTemplateManager ();
        SessionToken session = admService.getSessionToken ();


        // get the referenced template
        Object ebp = selectedNode.getExecutableBusinessProcess ();
        Template template = null;
        // Unwraps the light-weight process, so that the referenced and embedded checks below apply
        // to it.
        if ( ebp instanceof VariableParallelismEBP ) {
             ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
        }
        
        if ( ebp instanceof ReferencedProcess ) {
            UUID templateID = ((ReferencedProcess) ebp).getTemplateID ();
            // An IllegalArgumentException is treated as an unknown template ID: a warning is
            // logged, an error dialog with one OK button is shown, and no view is opened.
            try {
                template = templateManager.getTemplate ( session, templateID );
            }
            catch ( IllegalArgumentException iae ) {

                // The localized text is a format pattern that is filled in with the template ID.
                String message = String.format (
                        messages.getString ( "Action.ShowSubProc.Message" ),
                        templateID );
                this.logger.log ( Level.WARNING, message );
                MessageDialog d = new MessageDialog ( null,
                        messages.getString ( "Action.ShowSubProc.Title" ), null, message,
                        MessageDialog.ERROR, new String[] { messages.getString ( "Action.ShowSubProc.OKButton" ) }, 0 );
                d.open ();
                return;
            }
        }
        else if ( ebp instanceof EmbeddedProcess ) {
            // An embedded process carries its template directly, so no session lookup is needed.
            template = ((EmbeddedProcess) ebp).getTemplate ();
        }


        // Any other process kind leaves template null, and nothing is opened.
        if ( template != null ) {
            // show the view for that very template:
            IWorkbenchPage actPage = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ().getActivePage ();
            IViewPart tv = null;
            TemplateView view = null;

            try {
                // Using template.toString() as the secondary ID means a template with the same
                // string reuses its existing view instead of opening a second one; VIEW_ACTIVATE
                // brings that view to the front.
                tv = actPage.showView ( TemplateView.ID, template.toString (), IWorkbenchPage.VIEW_ACTIVATE );
                if ( tv instanceof TemplateView ) {
                    view = (TemplateView) tv;
                    // Identity comparison: setTemplate runs only for a new view or one holding
                    // another instance, so an open view is not rebuilt or scrolled back to its
                    // start node.
                    if ( view.getTemplate () != template ) {
                        view.setTemplate ( template );
                        this.logger.info ( String.format ( "Open the template view for subprocess template '%s (%s)'.",
                                template.getName (), template.getID () ) );
                    }
                }
            }
            catch ( PartInitException e ) {
                // The failure is logged as severe and reported through StatusTools under this
                // plug-in's ID.
                String msg = "A template view for the subprocess template with ID '%s' could not be opened.";
                String message = String.format ( msg, template.getID () );
                this.logger.log ( Level.SEVERE, message );
                StatusTools.handleErrorStatus ( Activator.getDefault ().getPluginID (), message, e );
            }
        }
    }


    @Override
    public void selectionChanged (@SuppressWarnings("unused") IAction action, ISelection selection) {
        
        // A missing active part, a null selection, or a selection that is neither a
        // StructuredSelection nor a Selection.SelectionList disables the action and clears the
        // node.
        if ( (this.activePart == null) || (selection == null)
                || !((selection instanceof StructuredSelection) || (selection instanceof Selection.SelectionList)) ) {
            action.setEnabled ( false );
            this.selectedNode = null;
        }
        else {
            Object element = null;
            if ( selection instanceof StructuredSelection ) {
                element = ((StructuredSelection) selection).getFirstElement ();
            }
            else {
                element = ((Selection.SelectionList) selection).getFirstElement ();
            }
            // The edit part's model is cast to Node, so this relies on node edit parts holding
            // Node models.
            if ( (element instanceof DefaultNodeEditPart) && !(element instanceof DataElementEditPart) ) {
                this.selectedNode = (Node) ((DefaultNodeEditPart) element).getModel ();
                Object ebp = this.selectedNode.getExecutableBusinessProcess ();
                // Enabling tests only these two types; run opens a view only when the process
                // resolves to a ReferencedProcess or an EmbeddedProcess.
                if ( (ebp instanceof LightWeightProcess) || (ebp instanceof VariableParallelismEBP) ) {
                    action.setEnabled ( true );
                }
                else {
                    action.setEnabled ( false );
                    this.selectedNode = null;
                }
            }
            else {
                action.setEnabled ( false );
                this.selectedNode = null;
            }
        }
    }

}
