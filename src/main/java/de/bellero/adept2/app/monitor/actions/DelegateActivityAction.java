/*
 * Lets a user hand an activity of a running process instance over to other agents, from the
 * instance view or the instance watch editor. The workbench calls setActivePart and then
 * selectionChanged. selectionChanged fills the shared node and instance fields from the selected
 * node edit part and enables the action only for activated or suspended nodes. run uses those two
 * fields to build a reference to the activity and fetch its administrative worklist item. It then
 * asks the org model for candidate agents, lets the user pick recipients and a comment, and asks
 * the delegation manager to delegate the item. Each failure is reported through StatusTools and
 * ends the run with nothing delegated.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.ui.dialogues.QualifiedAgentDialogue;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class DelegateActivityAction implements IObjectActionDelegate
{

  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Activity chosen in selectionChanged; null whenever the action is disabled, and read by run
   * without a null check.
   */
  private Node           node;

  /**
   * Instance that owns the node, taken from the active part in selectionChanged.
   */
  private Instance       instance;

  /**
   * Needed both to find the instance and to parent the recipient dialogue; while it is null,
   * selectionChanged keeps the action disabled.
   */
  private IWorkbenchPart activePart;

  /**
   * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
   */
  @Override
  public void setActivePart(IAction action, IWorkbenchPart targetPart)
  {
    this.activePart = targetPart;
  }

  /**
   * @see IActionDelegate#run(IAction)
   */
  @Override
  public void run(IAction action)
  {

    AdministrationService admService = Activator.getDefault().getAdministrationService();
    // One session token is used for every service call in this run, so the lookup, the policy
    // resolution and the delegation all act for the same agent.
    SessionToken session = admService.getSessionToken();

    // Get the worklist item
    WorklistClientService wcs = Activator.getDefault().getWorklistClientService();

    EBPType ebpType = ProcessModelTools.getEBPType(this.node.getExecutableBusinessProcess());
    // The node ID together with this iteration number picks out one pass of the activity, so the
    // reference matches the item of that pass.
    int iteration = this.instance.getNodeIteration(this.node.getID());

    EBPInstanceReference activity = wcs.getWorklistModelFactory().createEBPInstanceReference(ebpType,
        this.instance.getID(), this.instance.getLogID(), this.instance.getBaseTemplateID(), this.node.getID(),
        iteration, admService.getExecutionManager().getURIs());

    // The item is fetched before the user is asked anything, so the delegation later works on this
    // exact item.
    AdministrativeWorklistItem worklistItem = wcs.getWorklistManager().getAdministration().getWorklistItem(session,
        activity);

    // Stuff for the delegation
    // Get a list of agents
    Collection<QualifiedAgent> potentialRecipients;
    try
    {
      // The policy expression is resolved against the org model to get the agents offered as
      // recipients.
      potentialRecipients = admService.getOrgModelManager().getPolicyResolution().resolvePolicy(session, "Agent()");
    }
    catch (PolicyResolutionException ex)
    {
      String msg = "The list of available agents could not be retrieved.";
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
      return;
    }
    catch (DataSourceException ex)
    {
      // Both failure types are handled the same way: report the error and stop before any dialogue
      // opens.
      String msg = "The list of available agents could not be retrieved.";
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
      return;
    }

    // Open dialogue and let the user select agents and enter a comment
    Locale uiLocale = admService.getActiveAgent().getLocale();
    QualifiedAgentDialogue d = new QualifiedAgentDialogue(this.activePart.getSite().getShell(), uiLocale,
        potentialRecipients, true, true, false, null);
    // A cancelled dialogue ends the action with no delegation.
    if (d.open() != Window.OK)
    {
      return;
    }
    Set<QualifiedAgent> recipients = d.getSelectedAgents();
    String comment = d.getUserText();

    // Perform delegation
    try
    {
      // Delegates the item fetched above to the chosen agents, with the user's comment attached.
      wcs.getWorklistManager().getDelegationManager().delegateWorkItem(session, worklistItem, recipients,
          comment);
    }
    catch (InvalidWorklistItemStateException ex)
    {
      // Raised when the item is in a state that does not allow delegation; it is only reported,
      // with no retry.
      String msg = "The worklist item could not be delegated.";
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
    }

  }

  /**
   * @see IActionDelegate#selectionChanged(IAction, ISelection)
   */
  @Override
  public void selectionChanged(IAction action, ISelection selection)
  {
    // Clearing the state first means every early return below leaves the action disabled, with no
    // stale node or instance from an earlier selection.
    this.instance = null;
    this.node = null;
    action.setEnabled(false);

    if (this.activePart == null || selection == null || selection.isEmpty() || !(selection instanceof IStructuredSelection))
    {
      return;
    }

    // Only selected activities can be delegated
    if (!(((IStructuredSelection) selection).getFirstElement() instanceof DefaultNodeEditPart))
    {
      return;
    }

    // Only these two part types can supply the instance; for any other part the action stays
    // disabled and a warning is logged.
    if (this.activePart instanceof InstanceView)
    {
      InstanceView view = (InstanceView) this.activePart;
      this.instance = view.getInstance();
    }
    else if (this.activePart instanceof InstanceWatchEditor)
    {
      this.instance = ((InstanceWatchEditor) this.activePart).getInstance();
    }
    else
    {
      String msg = "Unable to get an instance from the part '%s'.";
      String message = String.format(msg, this.activePart.toString());
      this.logger.log(Level.WARNING, message);
      return;
    }

    // Now get the node
    DefaultNodeEditPart nodePart = (DefaultNodeEditPart) ((IStructuredSelection) selection).getFirstElement();
    // The edit part's model is cast to Node; the instanceof check above ensures the first element
    // is a DefaultNodeEditPart.
    this.node = (Node) nodePart.getModel();

    ProcessConstants.NodeState nodeState = this.instance.getNodeState(this.node.getID());

    // Delegation is offered only for nodes in the activated or suspended state; for any other
    // state the action stays disabled.
    if (nodeState == ProcessConstants.NodeState.NS_ACTIVATED || nodeState == ProcessConstants.NodeState.NS_SUSPENDED)
    {
      action.setEnabled(true);
    }
  }

}
