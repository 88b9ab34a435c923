package de.bellero.adept2.ui.loadedinstancesview.managers;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.ui.loadedinstancesview.Activator;
import de.bellero.adept2.ui.loadedinstancesview.actions.CloseInstanceAction;
import de.bellero.adept2.ui.loadedinstancesview.actions.ShowInstanceAction;
import de.bellero.adept2.ui.loadedinstancesview.models.InstanceData;
import de.bellero.adept2.ui.loadedinstancesview.models.TemplateData;
import de.bellero.adept2.ui.loadedinstancesview.models.TreeObject;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Stack;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.ui.PlatformUI;

/**
 * Class for managing the loaded instances.
 */
public class LocalInstanceManager implements ChangeListener {

	protected final Logger logger;

	private ExecutionManager executionManager;

	/**
	 * The root holds the ExecutionManager and its children are template nodes holding top-level
	 * instance nodes. Each instance node holds template nodes grouping its sub-instances.
	 */
	TreeObject<ExecutionManager, String, TemplateData> model = null;

	private static LocalInstanceManager managerInstance = null;

	/**
	 * Field initializers run before the constructor body, so this is set before init registers the
	 * listener.
	 */
	private UpdateManager updateManager = Activator.getDefault().getAdministrationService().getUpdateManager();

	/**
	 * Gets the shared instance manager, creating it on first use.
	 * 
	 * @return The instance manager.
	 */
	public static LocalInstanceManager getInstanceManager() {
		// Lazily created on first call. The constructor registers with the update manager, so only
		// one registration happens per created manager.
		if (managerInstance == null) {
			managerInstance = new LocalInstanceManager();
		}
		return managerInstance;
	}

	/**
	 * 
	 * Constructor.
	 */
	private LocalInstanceManager() {
		logger = LoggerTools.getLogger(this);
		executionManager = Activator.getDefault().getAdministrationService().getExecutionManager();
		init();
	}

	/**
	 * Initializing the model.
	 */
	private void init() {
		model = new TreeObject<ExecutionManager, String, TemplateData>(executionManager);
		updateManager.addListener(null, this);
	}

	/**
	 * Gets the model.
	 * 
	 * @return Model.
	 */
	public TreeObject<ExecutionManager, String, TemplateData> getLoadedInstancesTree() {
		return model;
	}

	/**
	 * Checks whether an instance is loaded or not.
	 * 
	 * @param instanceID
	 *            Instance ID.
	 * @return true, if the instance is loaded. Else, false.
	 */
	public boolean isInstanceLoaded(UUID instanceID) {
		if (getTreeObjectForInstance(instanceID) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the instanceData tree node for a specific instance ID.
	 * 
	 * @param instanceID
	 *            Instance ID.
	 * @return instanceData tree node for a specific instance ID. If the instance
	 *         is not loaded, then null is returned.
	 */
	@SuppressWarnings("unchecked")
	public TreeObject<InstanceData, TemplateData, TemplateData> getTreeObjectForInstance(UUID instanceID) {
		TreeObject<InstanceData, TemplateData, TemplateData> treeObject = null;

		// Depth-first search over the whole tree. When the ID is not loaded, every node is
		// visited, so the cost grows with the tree size.
		Stack<TreeObject<?, ?, ?>> stack = new Stack<TreeObject<?, ?, ?>>();

		// Push root note
		TreeObject<?, ?, ?> node = model;
		stack.push(node);

		while (!stack.empty()) {
			node = stack.pop();
			// Only instance nodes match. A template node with an equal ID is skipped.
			if (node.getData() instanceof InstanceData && ((InstanceData) node.getData()).getId().equals(instanceID)) {
				treeObject = (TreeObject<InstanceData, TemplateData, TemplateData>) node;
				break;
			}
			// Push element nodes
			for (TreeObject<?, ?, ?> child : node.getChildren()) {
				stack.push(child);
			}
		}
		return treeObject;
	}

	/**
	 * Adds an instance reference of a loaded instance to the model.
	 * 
	 * @param ref
	 *            Instance reference.
	 */
	@SuppressWarnings("unchecked")
	public void addInstanceRef(InstanceReference ref) {
		// Already present: adding the same reference twice leaves the tree unchanged.
		if (getTreeObjectForInstance(ref.getID()) != null) {
			return;
		}

		InstanceData instanceData = new InstanceData(ref.getID(), ref.getName());
		TreeObject<InstanceData, TemplateData, TemplateData> instanceNode = new TreeObject<InstanceData, TemplateData, TemplateData>(
				instanceData);

		// Top-level instance
		if (ref.getParentInstanceID() == null) {
			TreeObject[] modelChildren = model.getChildren();
			TreeObject<TemplateData, ExecutionManager, InstanceData> templateNode = null;

			UUID templateID = ref.getTemplate().getID();

			for (TreeObject<TemplateData, ExecutionManager, InstanceData> child : modelChildren) {
				// Top-level instances of the same template share one template node, matched by
				// template ID.
				if (child.getData().getId().equals(templateID)) {
					templateNode = child;
					break;
				}
			}

			if (templateNode == null) {
				TemplateData templateData = new TemplateData(templateID, ref.getTemplate().getName());
				templateNode = new TreeObject<TemplateData, ExecutionManager, InstanceData>(templateData);
				model.addChild(templateNode);
			}

			templateNode.addChild(instanceNode);
		}
		// Sub-instance
		else {
			TreeObject<InstanceData, TemplateData, TemplateData> parentInstanceNode = getTreeObjectForInstance(ref
					.getParentInstanceID());
			if (parentInstanceNode != null) {
				addToParentInstanceRef(ref, instanceNode, parentInstanceNode);
			} else {
				// The parent is not in the tree, so its reference is fetched and added first. This
				// recurses upward until a loaded ancestor or a top-level instance is reached.
				UUID instanceID = ref.getParentInstanceID();
				AdministrationService admService = Activator.getDefault().getAdministrationService();
				InstanceManager im = admService.getProcessManager().getInstanceManager();
				SessionToken session = admService.getSessionToken();
				addInstanceRef(im.getInstanceReference(session, instanceID));
				// Looked up again because the recursive add has just created the parent node.
				parentInstanceNode = getTreeObjectForInstance(ref.getParentInstanceID());
				addToParentInstanceRef(ref, instanceNode, parentInstanceNode);
			}
		}

	}

	@SuppressWarnings("unchecked")
	private void addToParentInstanceRef(InstanceReference ref,
			TreeObject<InstanceData, TemplateData, TemplateData> instanceNode,
			TreeObject<InstanceData, TemplateData, TemplateData> parentInstanceNode) {
		TreeObject<TemplateData, InstanceData, InstanceData> templateNode = null;
		// Sub-instances are grouped under one template node per template ID inside the parent
		// instance node.
		TreeObject[] parentInstanceChildren = parentInstanceNode.getChildren();

		for (TreeObject<TemplateData, InstanceData, InstanceData> child : parentInstanceChildren) {
			if (child.getData().getId().equals(ref.getTemplate().getID())) {
				templateNode = child;
				break;
			}
		}

		if (templateNode == null) {
			TemplateData templateData = new TemplateData(ref.getTemplate().getID(), ref.getTemplate().getName());
			templateNode = new TreeObject<TemplateData, InstanceData, InstanceData>(templateData);
			parentInstanceNode.addChild(templateNode);
		}

		templateNode.addChild(instanceNode);
	}

	/**
	 * Gets the instance object or null if the instance is not loaded.
	 * 
	 * @param instanceID
	 *            Instance ID.
	 * @return The instance or null.
	 */
	public Instance getInstanceForLoadedInstanceID(UUID instanceID) {
		Instance ret = null;

		if (isInstanceLoaded(instanceID)) {
			AdministrationService admService = Activator.getDefault().getAdministrationService();
			SessionToken session = admService.getSessionToken();
			// The instance is fetched from the process manager responsible for this ID, not the
			// default one.
			ProcessManager pm = Activator.getDefault().getFullService().getProcessManager(instanceID);
			ret = pm.getInstanceManager().getInstance(session, instanceID);
		}

		return ret;
	}

	/**
	 * Notifies the class that a property changed.
	 * 
	 * @param event
	 *            Property change event.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {

		if (event.getProperty().equals(UpdateManager.InstanceProperties.INSTANCE_ACTIVATED)
				|| event.getProperty().equals(UpdateManager.InstanceProperties.INSTANCE_RESUMED)) {
			// Views and tree are changed only on the UI thread. asyncExec queues the work there
			// whatever thread delivered the event.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					Object obj = event.getSource();
					if (obj instanceof Instance) {
						Instance instance = (Instance) obj;

						// Opens also instance views of sub-processes
						if (instance.getParentEBPReference() == null
								|| (instance.getParentEBPReference() != null && LocalInstanceManager.this
										.isInstanceLoaded(instance.getParentEBPReference().getInstanceID()))) {
							// TODO: Select correct URIs for instance.
							URI[] emURIs = null;
							// Top-level instances are always shown. Sub-processes are shown only
							// when their parent is already loaded. Null URIs are passed here,
							// unlike showViewForInstance.
							ShowInstanceAction sia = new ShowInstanceAction(instance, emURIs);
							sia.run();

							// Added to the tree after the view is opened. The check avoids a
							// server lookup for instances already present.
							if (!isInstanceLoaded(instance.getID())) {
								AdministrationService admService = Activator.getDefault().getAdministrationService();
								SessionToken session = admService.getSessionToken();
								InstanceReference instanceRef = admService.getProcessManager().getInstanceManager()
										.getInstanceReference(session, instance.getID());
								addInstanceRef(instanceRef);
							}
						}
					}
				}
			});
		} else if (event.getProperty().equals(UpdateManager.InstanceProperties.INSTANCE_FINISHED)
				|| event.getProperty().equals(UpdateManager.InstanceProperties.INSTANCE_FAILED)) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					Object obj = event.getSource();
					if (obj instanceof Instance) {
						Instance instance = (Instance) obj;
						// Only views of loaded instances are closed. The tree node is not removed
						// here.
						if (isInstanceLoaded(instance.getID())) {
							CloseInstanceAction cia = new CloseInstanceAction(instance);
							cia.run();
						}
					}
				}
			});
		}

	}

	/**
	 * Shows the view of an instance.
	 * 
	 * @param instance
	 *            Instance.
	 * @return Returns true, if the view could be shown. Else, false.
	 */
	public boolean showViewForInstance(Instance instance) {
		if (isInstanceLoaded(instance.getID())) {
			// Passes the ExecutionManager URIs, whereas the event path passes null.
			URI[] emURIs = executionManager.getURIs();
			ShowInstanceAction sia = new ShowInstanceAction(instance, emURIs);
			sia.run();

			return true;
		}
		return false;
	}

	/**
	 * Closes the view of an Instance.
	 * 
	 * @param instance
	 *            Instance.
	 * @return Returns true, if the view could be closed. Else, false.
	 */
	public boolean closeViewForInstance(Instance instance) {
		if (isInstanceLoaded(instance.getID())) {
			// Returns true even if no view was open, since CloseInstanceAction skips a missing
			// view silently.
			CloseInstanceAction sia = new CloseInstanceAction(instance);
			sia.run();
			return true;
		}
		return false;
	}
}
