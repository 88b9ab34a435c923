/*
 * Stores the activity of a selected WebForm node in the Activity Repository as a development
 * activity template definition. The action is enabled only when exactly one node edit part is
 * selected in an Editor, it is not a data element, and its activity runs the
 * "de.bellero.form.WebForm" component. setActivePart records the editor and selectionChanged
 * records the node, so run works on whichever node was selected last. run checks that the
 * component and operation exist, then picks or creates a branch, converts the activity, its
 * configurations and its read and write parameters, and stores the result. Parameter conversion
 * also stores any missing identifiers on that same branch.
 */
package de.bellero.adept2.extensions.webforms.ui.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.extensions.webforms.ui.Activator;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UnknownEntityException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * An action that saves the WebForm activity of the selected node as activity
 * template definition to the Activity Repository.
 */
public class SaveFormAction implements IObjectActionDelegate {

	/** The Logger. */
	protected final Logger logger = LoggerTools.getLogger(this);

	/** The current editor. */
	protected Editor editor;

	/** The selected node. */
	private Node selectedNode;

	/** The repository. */
	private ActivityRepository repository;

	/** The activity model factory. */
	private ActivityModelFactory amf;

	/**
	 * Instantiates a new save form action.
	 */
	public SaveFormAction() {
		// The repository and the factory are fetched once per action instance and reused by every
		// run, while the session token is fetched anew in each run.
		ADEPT2ClientService service = Activator.getDefault().getFullService();
		this.repository = service.getActivityRepository();
		this.amf = service.getActivityModelFactory();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		SessionToken session = Activator.getDefault().getFullService().getSessionToken();
		// The revision number of this latest revision becomes the revision of the stored template
		// definition.
		Revision latestRevision = this.repository.getRevisionManager().getLatestRevision(session);

		// get the executable business process of the node
		ExecutableBusinessProcess ebp = this.selectedNode.getExecutableBusinessProcess();

		// Only an Activity can be converted; for any other node run just logs, with no dialog and
		// no repository write.
		if ((ebp != null) && (ebp instanceof Activity)) {
			Activity act = (Activity) ebp;

			// check whether the user can store the activity to the repository
			try {
				// Both lookups serve only as existence checks and their results are discarded; an
				// UnknownEntityException from either one ends run before any branch is created or
				// anything is stored.
				this.repository.getECDManager().getLatestECD(session, act.getExecutableComponentName());
				this.repository.getOperationManager().getLatestOperation(session, act.getExecutableComponentName(), act.getOperationName());
			} catch (UnknownEntityException uee) {
				String msg = String.format("The executable component '%s' with the operation '%s' is unknown and therefore cannot be used as parent for the activity template definition storage!",
						act.getExecutableComponentName(), act.getOperationName());
				this.logger.severe(msg);
				// The dialog is parented on the active workbench window's shell, and the return
				// that follows leaves the repository untouched.
				Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				WhiteErrorDialogue.openError(parent, "Storing not possible", msg, uee);
				return;
			}

			// determine the branch and store the converted activity to it
			long branch = getOrCreateBranch(session);
			// Conversion must run before storeDevelopmentATD, because converting the parameters
			// stores any identifiers they reference, on the same branch that the template
			// definition is then written to.
			StorageActivityTemplateDefinition atd = convertActivity(session, act, latestRevision.getRevision(), branch);
			this.repository.getATDManager().storeDevelopmentATD(session, atd, branch);
		} else {
			this.logger.severe("This action should not work for nodes without an activity ebp!");
		}
	}

	/**
	 * The template name is the node's name, a space, and the current local time as
	 * yyyy-MM-dd_HH-mm-ss, so two saves of one node get different names unless they fall in the
	 * same second. State is IN_DEVELOPMENT, the staff assignment rule comes from the node, not the
	 * activity, and the normal and test configurations and the read and write parameter sets are
	 * each converted separately.
	 */
	private StorageActivityTemplateDefinition convertActivity(SessionToken session, Activity act, long revision, long branch) {
		// build a name for the ATD
		String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		String name = String.format("%s %s", this.selectedNode.getName(), date);

		// convert the activity to an ATD
		return this.amf.createStorageActivityTemplateDefinition(act.getExecutableComponentName(), act.getOperationName(), act.getConfigurationName(), act.getID(), name,
				act.getDescription(), null, revision, State.IN_DEVELOPMENT, act.getImplementationClass(), act.getClassPath(), act.getClassLoaderUsage(),
				act.getSystemComponent(), act.getGUIContextID(), act.getExecutionControlProperties(), act.supportsViewOnly(), act.supportsTestExecution(),
				act.getIconID(), null, null, convertConfiguration(act.getConfiguration()), convertConfiguration(act.getTestConfiguration()), act.getParameterChangePolicy(),
				convertParameters(session, act.getParameters(ActivityConstants.AccessType.READ), branch), convertParameters(session, act.getParameters(ActivityConstants.AccessType.WRITE), branch), null,
				this.selectedNode.getStaffAssignmentRule(), act, act.getUserAttributes());
	}

	/**
	 * Builds the storage parameters keyed by name; an empty set gives an empty map with no
	 * repository calls. If two parameters share a name, the later one replaces the earlier in the
	 * map, but checkIdentifier still runs for both.
	 */
	private Map<String, StorageActivityModelParameter> convertParameters(SessionToken session, Set<ProcessModelParameter> parameters, long branch) {
		Map<String, StorageActivityModelParameter> storageParameters = new HashMap<>();
		for (ProcessModelParameter p : parameters) {
			// get identifier for the parameter
			UUID identifierID = p.getIdentifierID();
			// we cannot keep identifier id not set as this referred to the model and not to a global identifier
			if (ProcessConstants.IDENTIFIER_NOT_SET.equals(identifierID)) {
				// After this replacement, checkIdentifier looks up the universal identifier; if
				// the repository lacks it, it is stored under the name of the parameter that first
				// reaches this point.
				identifierID = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
			}

			StorageActivityModelParameter sp = this.amf.createStorageParameter(p.getName(), p.getDescription(), "", p.getDataType(), p.getUDTName(), identifierID,
					p.isOptional(), p.isVirtual(), p.isFailure(), p.getDefaultValue(), null, convertConfiguration(p.getConfiguration()), p, p.getUserAttributes());
			storageParameters.put(sp.getName(), sp);
			// This runs once per parameter, so an identifier shared by several parameters is
			// looked up once for each of them.
			checkIdentifier(session, identifierID, p.getName(), branch);
		}
		return storageParameters;
	}

	/**
	 * The exception from the lookup is the only sign that an identifier is missing. For a
	 * parameter named "amount", the new identifier keeps the given id, is named
	 * "automatic.webform.storing.amount", has an empty description and state IN_DEVELOPMENT, and
	 * is stored on the passed branch.
	 */
	private void checkIdentifier(SessionToken session, UUID identifierID, String name, long branch) {
		try {
			// check if an identifier with the given id exists in the repository
			this.repository.getIdentifierManager().getLatestIdentifier(session, identifierID);
		} catch (UnknownEntityException e) {
			// if not, store a new one to it
			Identifier identifier = this.amf.createIdentifier(identifierID, "automatic.webform.storing." + name, "", 0, State.IN_DEVELOPMENT, null, null);
			this.repository.getIdentifierManager().storeDevelopmentIdentifier(session, identifier, branch);
		}
	}

	/**
	 * Splits each configuration key into four independent collections, adding it to each only
	 * where that aspect is present. A key with a null value but an input-parameter source appears
	 * only in fromInputParameters. An empty configuration yields four empty collections.
	 */
	private StorageActivityConfiguration convertConfiguration(ActivityConfiguration configuration) {
		Map<String, String> values = new HashMap<>();
		Map<String, String> fromInputParameters = new HashMap<>();
		Map<String, String> fromProcessConfigurations = new HashMap<>();
		Set<String> fixedForChildren = new HashSet<>();

		for (String key : configuration.getAllEntries()) {
			String value = configuration.getString(key);
			if (value != null) {
				values.put(key, value);
			}
			String fromInputParameter = configuration.fromInputParameter(key);
			if (fromInputParameter != null) {
				fromInputParameters.put(key, fromInputParameter);
			}
			String fromProcessConfiguration = configuration.fromProcessConfiguration(key);
			if (fromProcessConfiguration != null) {
				fromProcessConfigurations.put(key, fromProcessConfiguration);
			}
			if (configuration.isFixed(key)) {
				fixedForChildren.add(key);
			}
		}

		return this.amf.createStorageActivityConfiguration(values, fromInputParameters, fromProcessConfigurations, fixedForChildren);
	}

	/**
	 * With several branches the one with the newest modification time wins, with exactly one it is
	 * used as is, and with none a branch named "automatic webform storing" is created.
	 */
	private long getOrCreateBranch(SessionToken session) {
		Collection<Branch> allBranches = this.repository.getRevisionManager().getAllBranches(session);
		long branch = -1;
		if (allBranches.size() > 1) {
			// select the most recently modified branch
			this.logger.fine("More than one branch found, select the latest modified");
			Branch selected = null;
			for (Branch b : allBranches) {
				// The comparison is strict, so on a tie the branch met first keeps its place: for
				// times 5, 9, 9 the first branch with 9 is chosen.
				if (selected == null || selected.getModificationTime() < b.getModificationTime()) {
					selected = b;
				}
			}
			if (selected != null) {
				branch = selected.getBranch();
			}
			return branch;
		} else if (allBranches.size() == 1) {
			branch = allBranches.iterator().next().getBranch();
		} else if (allBranches.size() == 0) {
			// no branch exists yet, so create one
			branch = this.repository.getRevisionManager().createBranch(session, "automatic webform storing").getBranch();
		}
		return branch;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// enabled only if a single WebForm activity node is selected
		action.setEnabled(false);
		// The action is disabled before any check, so every early return leaves it disabled. A
		// null editor means setActivePart did not receive an Editor.
		if ((this.editor == null) || selection.isEmpty() || !(selection instanceof StructuredSelection)) {
			return;
		}
		StructuredSelection s = (StructuredSelection) selection;
		// Multiple selections are refused, so run never has to choose between several nodes.
		if (s.size() > 1) {
			return;
		}
		Object selectedElement = s.getFirstElement();
		if (selectedElement instanceof DefaultNodeEditPart) {
			// Only handle activity parts
			if (selectedElement instanceof DataElementEditPart) {
				// Data element parts are also node edit parts, so they must be excluded before the
				// model is cast to Node.
				return;
			}
			// The node is recorded before its component is checked, so the field may hold a
			// non-WebForm node while the action stays disabled.
			this.selectedNode = (Node) (((DefaultNodeEditPart) selectedElement).getModel());
			ExecutableBusinessProcess ebp = this.selectedNode.getExecutableBusinessProcess();
			if (ebp instanceof Activity) {
				Activity activity = (Activity) ebp;
				// Only "de.bellero.form.WebForm" enables saving; "WJPFORM" is not accepted
				// here.
				if ("de.bellero.form.WebForm".equals(activity.getExecutableComponentName())) {
					action.setEnabled(true);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// get the parent editor
		this.editor = null;
		// The editor is reset first, so switching to a part that is not an Editor makes the next
		// selectionChanged disable the action.
		if (targetPart instanceof Editor) {
			this.editor = (Editor) targetPart;
		}
	}
}
