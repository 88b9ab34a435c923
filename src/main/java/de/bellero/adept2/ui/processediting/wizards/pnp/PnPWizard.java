package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.changeoperations.NodeDependencyProvider;
import de.bellero.adept2.core.changeoperations.RemoveExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdateNode;
import de.bellero.adept2.core.changeoperations.UpdateNodeSystemDependency;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationDescription;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.EBPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.LWPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.NodePnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ParameterMappingEntry;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PossibleTemplateUsage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.VarParWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.defaultimplementation.DefaultActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.defaultimplementation.DefaultLWPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.defaultimplementation.DefaultNodePnPWizardData;
import de.bellero.adept2.ui.processvisualisation.parts.EdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionGroupDefinition;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;
import de.bellero.adept2.ui.util.wizard.ExtendedWizard;
import de.bellero.adept2.ui.util.wizard.ExtendedWizardPage;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.text.Collator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard for plugging an {@link ExecutableBusinessProcess} into a {@link Node}.
 */
public class PnPWizard extends ExtendedWizard {

	/**
	 * Logger of this class
	 */
	protected final Logger logger = LoggerTools.getLogger(this);

	private final EBPPnPWizardData data;
	private final NodePnPWizardData nodeData;
	private final IStructuredSelection selection;
	private final IWorkbench workbench;
	private ExecutableComponentWizard executableComponentWizard = null;
	private PluginDataWizardPage pluginDataPage;
	private final boolean readOnly;
	protected final Collator collator;

	/**
	 * Constructor. Initializes the wizard and opens an added page on an existing
	 * node. The purpose of this constructor is that the user tries to open a
	 * node's configuration wizard on a regular node.
	 * 
	 * @param workbench
	 *            the workbench.
	 * @param selection
	 *            the selection.
	 * @param node
	 *            the node to add something to.
	 * @param readOnly
	 *            mode of this wizard, true to activate read-only, false otherwise
	 */
	public PnPWizard(IWorkbench workbench, IStructuredSelection selection, Node node, boolean readOnly) {
		this.workbench = workbench;

		setHelpAvailable(false);

		this.selection = selection;
		this.readOnly = readOnly;

		ActivityManagerService amSservice = Activator.getDefault().getActivityManagerService();
		Locale locale = amSservice.getUsedLocale(amSservice.getActiveAgent());
		collator = Collator.getInstance(locale);

		String nodeString = getNodeString(node);

		String title = String.format("Adjust properties of node '%s'", nodeString);
		if (readOnly) {
			title = String.format("Review properties of node '%s' - READ ONLY", nodeString);
		}
		setWindowTitle(title);

		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		SessionToken session = amSservice.getSessionToken();
		// An activity template is looked up in three steps, each only if the previous one left it
		// null. First by ID, then in the development branch stored in the "fromDevelopmentBranch"
		// user attribute, and finally as the latest released template. If all three fail,
		// activityTemplate stays null and the wizard data is built without a template.
		if (ebp instanceof Activity) {
			Activity activity = (Activity) ebp;
			ActivityRepository ar = amSservice.getActivityRepository();

			ActivityTemplate activityTemplate = null;
			try {
				activityTemplate = ar.getActivityTemplate(session, activity.getID());
			} catch (UnknownEntityException e1) {
				String msg = "The activity template with ID '%s' was not found in the activity repository.";
				msg = String.format(msg, activity.getID(), activity.getExecutableComponentName(),
						activity.getOperationName(), activity.getActivityName());
				logger.warning(msg);
				// intentionally don't set activityTemplate = null
			}
			// try to find from specific development branch, if it was taken from there
			if (activityTemplate == null) {
				String branchString = activity.getUserAttributeValue("fromDevelopmentBranch");
				if (branchString != null) {
					try {
						// A non-numeric branch attribute is ignored and the lookup falls through
						// to the latest released template.
						long branch = Long.parseLong(branchString);
						try {
							activityTemplate = ar.getDevelopmentActivityTemplate(session,
									activity.getExecutableComponentName(), activity.getOperationName(),
									activity.getActivityName(), branch);
							String msg = "Another activity template '%s' of ECD '%s' and Operation '%s' found in branch %d instead.";
							msg = String.format(msg, activity.getActivityName(), activity.getExecutableComponentName(),
									activity.getOperationName(), branch);
							logger.warning(msg);
						} catch (UnknownEntityException e1) {
							String msg = "No activity template '%s' of ECD '%s' and Operation '%s' found in branch %d.";
							msg = String.format(msg, activity.getActivityName(), activity.getExecutableComponentName(),
									activity.getOperationName(), branch);
							logger.warning(msg);
							// intentionally don't set activityTemplate = null
						}
					} catch (NumberFormatException e) {
						// intentionally don't set activityTemplate = null
					}
				}
			}
			if (activityTemplate == null) {
				try {
					activityTemplate = ar.getLatestActivityTemplate(session, activity.getExecutableComponentName(),
							activity.getOperationName(), activity.getActivityName());
					String msg = "A released activity template '%s' of ECD '%s' and Operation '%s' found instead.";
					msg = String.format(msg, activity.getActivityName(), activity.getExecutableComponentName(),
							activity.getOperationName());
					logger.warning(msg);
				} catch (UnknownEntityException e) {
					String msg = "No released activity template '%s' of ECD '%s' and Operation '%s' found.";
					msg = String.format(msg, activity.getActivityName(), activity.getExecutableComponentName(),
							activity.getOperationName());
					logger.warning(msg);
				}
			}

			nodeData = createNodeDataObject(node, nodeString);

			data = new DefaultActivityPnPWizardData(activityTemplate, activity, nodeData);

		} else if ((ebp instanceof VariableParallelismEBP) || (ebp instanceof LightWeightProcess)) {
			// subprocess
			ProcessModelFactory pmf = amSservice.getProcessModelFactory();

			// check if this subprocess has variable parallelism?
			boolean isVarPar = ebp instanceof VariableParallelismEBP;
			// A variable-parallelism EBP wraps a lightweight process. ebp is replaced by the inner
			// process so the template lookup below works on it, while varPar is kept to build the
			// wizard data.
			VariableParallelismEBP varPar = null;
			if (isVarPar) {
				varPar = (VariableParallelismEBP) ebp;
				ebp = varPar.getLightWeightProcess();
			}

			// get the full template of the subprocess (either from the embedded process
			// or by retrieving the referenced process)
			Template template = null;
			TemplateStatus status = null;
			if (ebp instanceof EmbeddedProcess) {
				EmbeddedProcess ep = (EmbeddedProcess) ebp;
				template = ep.getTemplate();

			} else if (ebp instanceof ReferencedProcess) {
				ReferencedProcess rp = (ReferencedProcess) ebp;
				// A missing template is signalled by IllegalArgumentException. The process
				// repository is tried first, then the process manager. Only if both fail is a new
				// IllegalArgumentException with the template ID thrown.
				try {
					// try the process repository first, then the process manager
					ProcessTemplateManager ptm = Activator.getDefault().getFullService().getProcessRepository()
							.getTemplateManager();
					template = ptm.getTemplate(session, rp.getTemplateID());
					status = ptm.getTemplateStatus(session, rp.getTemplateID());
				} catch (IllegalArgumentException e) {
					try {
						TemplateManager templateManager = Activator.getDefault().getModellingClientService()
								.getProcessManager().getTemplateManager();
						template = templateManager.getTemplate(session, rp.getTemplateID());
						status = templateManager.getTemplateStatus(session, rp.getTemplateID());
					} catch (IllegalArgumentException e1) {
						String msg = "Cannot open the subprocess with ID '%s' because it was neither found in the process repository nor in the process manager.";
						msg = String.format(msg, rp.getTemplateID());
						throw new IllegalArgumentException(msg);
					}
				}

				// A referenced template is cloned as a changeable copy so the wizard can edit it.
				// The factory flag is reset right after, so later users of pmf get non-changeable
				// objects again. Embedded templates are used as they are, without cloning.
				pmf.setCreateChangeable(true);
				template = ProcessModelTools.cloneTemplate(template, pmf);
				pmf.setCreateChangeable(false);
			} else {
				throw new IllegalArgumentException("ebp type unkown");
			}

			// create node data object
			nodeData = createNodeDataObject(node, nodeString);

			// create EBP PnP wizard data
			if (isVarPar) {
				data = new DefaultLWPPnPWizardData(varPar, template, status, nodeData, pmf);
			} else {
				data = new DefaultLWPPnPWizardData((LightWeightProcess) ebp, template, status, nodeData, pmf);
			}

		} else {
			// neither an activity nor a subprocess,
			// or the selected node is not connected to an EBP
			data = null;
			nodeData = createNodeDataObject(node, nodeString);
		}
	}

	/**
	 * Gets a displayable string of a {@link Node}. The string depends on whether
	 * the Node already has an ID (case: not a new node) and whether a name was set
	 * explicitly (case: not a typed node, e.g. activity)
	 * 
	 * @param node
	 *            the Node object
	 * @return the identifying string
	 */
	private String getNodeString(Node node) {
		String nodeString;
		// An explicit name wins. Integer.MIN_VALUE marks a node not yet inserted into the process.
		// Otherwise the ID is shown, e.g. "#12".
		if (node.getName().length() > 0) {
			nodeString = node.getName();
		} else if (node.getID() == Integer.MIN_VALUE) {
			nodeString = "new Node";
		} else {
			nodeString = "#" + node.getID();
		}
		return nodeString;
	}

	/**
	 * Constructor for plugging the given activity template into a node.
	 * 
	 * @param workbench
	 *            the workbench.
	 * @param selection
	 *            the selection.
	 * @param activityTemplate
	 *            the activity template to plug in.
	 * @param node
	 *            the node to plug the activity into.
	 */
	public PnPWizard(IWorkbench workbench, IStructuredSelection selection, ActivityTemplate activityTemplate,
			Node node) {
		this.workbench = workbench;

		setHelpAvailable(false);

		this.selection = selection;

		String nodeString = getNodeString(node);

		String devSuffix = "(in development)";
		// The "(in development)" suffix follows the template state. Example: node "Foo (in
		// development)" with a released template becomes "Foo", and node "Foo" with a template in
		// development becomes "Foo (in development)". A node without a name starts from
		// getNodeString, e.g. "#5 (in development)".
		if (node.getID() != Integer.MIN_VALUE) {
			// add or remove the development suffix according to the state of the template
			if ((activityTemplate.getState() == State.IN_DEVELOPMENT) && (!node.getName().endsWith(devSuffix))) {
				nodeString += " " + devSuffix;
			} else if ((activityTemplate.getState() != State.IN_DEVELOPMENT) && (node.getName().endsWith(devSuffix))) {
				nodeString = node.getName().substring(0, node.getName().length() - devSuffix.length()).trim();
			}
		} else {
			// empty node
			if (activityTemplate.getState() == State.IN_DEVELOPMENT) {
				nodeString = activityTemplate.getActivityName() + " " + devSuffix;
			} else {
				nodeString = activityTemplate.getActivityName();
			}
		}
		String ebpName = activityTemplate.getActivityName();

		String title = String.format("Plugging in activity '%s' into node '%s'", ebpName, nodeString);
		setWindowTitle(title);

		nodeData = createNodeDataObject(node, nodeString);

		// No existing activity is passed, since a new activity template is plugged in.
		data = new DefaultActivityPnPWizardData(activityTemplate, null, nodeData);
		readOnly = false;

		ActivityManagerService service = Activator.getDefault().getActivityManagerService();
		Locale locale = service.getUsedLocale(service.getActiveAgent());
		collator = Collator.getInstance(locale);
	}

	/**
	 * Constructor for plugging the given template into a node as subprocess.
	 * 
	 * @param workbench
	 *            the workbench.
	 * @param selection
	 *            the selection.
	 * @param template
	 *            the template to plug in.
	 * @param status
	 *            the status of the template.
	 * @param node
	 *            the node to plug the template into.
	 */
	public PnPWizard(IWorkbench workbench, IStructuredSelection selection, Template template, TemplateStatus status,
			Node node) {
		this.workbench = workbench;

		setHelpAvailable(false);

		this.selection = selection;

		String nodeString = getNodeString(node);

		String ebpName = template.getName();

		String title = String.format("Plugging in template '%s' into node '%s' as subprocess", ebpName, nodeString);
		setWindowTitle(title);

		nodeData = createNodeDataObject(node, nodeString);

		ModellingClientService mcService = Activator.getDefault().getModellingClientService();
		ProcessModelFactory pmf = mcService.getProcessModelFactory();

		// The cast on null selects the LightWeightProcess overload of the constructor; null means
		// there is no existing subprocess on the node.
		data = new DefaultLWPPnPWizardData((LightWeightProcess) null, template, status, nodeData, pmf);
		readOnly = false;

		Locale locale = mcService.getUsedLocale(mcService.getActiveAgent());
		collator = Collator.getInstance(locale);
	}

	/**
	 * Returns whether it is allowed to finish the wizard.
	 * 
	 * @return true, if it is allowed to finish the wizard, otherwise false
	 */
	@Override
	public boolean canFinish() {
		boolean ret;

		// In read-only mode Finish is never enabled, whatever the pages report.
		if (readOnly) {
			ret = false;
		} else {
			ret = super.canFinish();
		}

		return ret;
	}

	/**
	 * Creates the {@link NodePnPWizardData} object with the current values of the
	 * given node.
	 * 
	 * @param node
	 *            {@link Node} instance to be filled with the wizard details
	 * @param nodeName
	 *            Name of the {@link Node} instance to be filled
	 * @return {@link NodePnPWizardData} instance for the given node
	 */
	private NodePnPWizardData createNodeDataObject(Node node, String nodeName) {
		// The active editor must be the process Editor; any other editor aborts with a
		// RuntimeException. If the editor shows an instance, the template of that instance is
		// used.
		IEditorPart editorPart = this.workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		Instance instance = null;
		Template template = null;
		if (editorPart instanceof Editor) {
			Editor editor = (Editor) editorPart;
			instance = editor.getInstance();

			if (instance != null) {
				template = instance.getTemplate();
			} else {
				template = editor.getTemplate();
			}
		} else {
			throw new RuntimeException("Error: Drop area is not an ADEPT2-Editor");
		}

		// get current bindings (if node is not new)
		Map<String, Dependency> bindings = new HashMap<>();
		// Current parameter bindings exist only for nodes already in the template. A node not yet
		// inserted starts with an empty map.
		if (node.getID() != Integer.MIN_VALUE) {
			NodeDependencyProvider dependencyProvider = new NodeDependencyProvider(template, node.getID());
			for (ParameterRef param : dependencyProvider.getParameters()) {
				Dependency dependency = dependencyProvider.getDependencyOf(param.getName());
				bindings.put(param.getName(), dependency);
			}
		}

		// create NodePnPWizardData with current and original values
		NodePnPWizardData nodeData = new DefaultNodePnPWizardData(template, instance, nodeName,
				node.getDescription(), node, node.isAutoStartEnabled(), bindings, this.selection);

		return nodeData;
	}

	/**
	 * Adds the single wizard pages of the {@link PnPWizard} to itself.
	 */
	@Override
	public void addPages() {
		// overview page
		WizardPage pnpOverviewWizardPage = new PnPOverviewWizardPage(nodeData, data);
		addPage(pnpOverviewWizardPage);

		if (data instanceof LWPPnPWizardData) {
			// process types pages in own section
			addSection("subprocess", "Subprocess", null);

			// subprocess type page
			WizardPage subProcessPage = new SubprocessTypeWizardPage((LWPPnPWizardData) data);
			addPage(subProcessPage, "subprocess");

			// VarPar out parameters page
			ExtendedWizardPage varParOutParamPage = new VarParOutParamWizardPage((VarParWizardData) data);

			// VarPar pages
			WizardPage varParPage = new VarParallelismWizardPage((VarParWizardData) data, varParOutParamPage);
			addPage(varParPage, "subprocess");

			addPage(varParOutParamPage, "subprocess");
		}

		this.pluginDataPage = new PluginDataWizardPage(nodeData);

		// create pages of a certain activity type
		if (data instanceof ActivityPnPWizardData) {
			ActivityPnPWizardData actData = (ActivityPnPWizardData) data;

			String ecName = actData.getExecutableComponentName();
			// Short name for the section title, e.g. "a.b.Foo" becomes "Foo". The full name goes
			// to the tooltip.
			int index = ecName.lastIndexOf('.');
			String simpleECName;
			if (index == -1) {
				simpleECName = ecName;
			} else {
				simpleECName = ecName.substring(index + 1);
			}
			String sectionTitle = String.format("Activity: %s", simpleECName);
			String sectionTooltip = String.format("Activity: %s", ecName);

			// add pages in a new section
			addSection("activity", sectionTitle, sectionTooltip);

			IExtensionRegistry reg = Platform.getExtensionRegistry();
			IConfigurationElement[] activityTypeWizardPageSets = reg
					.getConfigurationElementsFor("de.bellero.adept2.adept2plugin.executableComponentWizard");

			IConfigurationElement matchingWizard = null;
			// The first extension whose executableComponentName matches is used; later matches are
			// ignored.
			for (IConfigurationElement configurationElement : activityTypeWizardPageSets) {
				if (ecName.equals(configurationElement.getAttribute("executableComponentName"))) {
					matchingWizard = configurationElement;
					break;
				}
			}

			// check whether to show parameter page
			boolean showParameterPage = true;
			if (matchingWizard != null) {
				String value = matchingWizard.getAttribute("showParameterPage");
				if (value != null) {
					// Any value other than "true" (ignoring case) hides the parameter page.
					showParameterPage = Boolean.parseBoolean(value);
				} // else: use default value (true)
			}

			// The parameter page is shown unless the extension hides it or the template's policy
			// is FIXED or ADD_VIRTUAL. Without a template the policy is unknown, so the page is
			// shown.
			if (((actData.getActivityTemplate() != null)
					&& (actData.getActivityTemplate().getParameterChangePolicy() != ParameterChangePolicy.FIXED)
					&& (actData.getActivityTemplate().getParameterChangePolicy() != ParameterChangePolicy.ADD_VIRTUAL)
					&& showParameterPage) || ((actData.getActivityTemplate() == null) && showParameterPage)) {
				// as we don't know anything about this activity changeable parameters cannot
				// be ruled out for both, templates AND instances
				addPage(new ParameterCreationWizardPage(actData, collator), "activity");
			}

			// add type specific wizard pages at the end of the general pages
			if (matchingWizard != null) {
				try {
					this.executableComponentWizard = (ExecutableComponentWizard) matchingWizard
							.createExecutableExtension("class");
				} catch (CoreException ex) {
					String message = String.format(
							"Caught a core exception while instantiating "
									+ "a new type specific wizard page (class: %s). ",
							matchingWizard.getAttribute("class"));
					this.logger.log(Level.SEVERE, message, ex);
				}
			}
			if (this.executableComponentWizard != null) {
				this.executableComponentWizard.init(actData);
				for (IWizardPage page : this.executableComponentWizard.getPages()) {
					addPage(page, "activity");
				}

				// check if needed to add the generic configuration page
				Object configurationDescription;
				if (actData.getActivityTemplate() != null) {
					configurationDescription = actData.getActivityTemplate().getConfigurationDescription();
				} else {
					// no template available, so create a new configuration description
					configurationDescription = (new DefaultConfigurationDescription());
				}

				// Check adept [Properties] if the generic Activity Configuration Page should be
				// shown.
				boolean showGenericPage = Activator.getDefault().getPreferenceStore()
						.getBoolean("EditorGenericActivityConfiguration");

				if (showGenericPage) {
					// check if already added
					boolean alreadyAdded = false;
					// The type-specific pages may already contain a generic configuration page. It
					// is added only once.
					for (IWizardPage page : getPages()) {
						if (page instanceof GenericActivityConfigurationPage) {
							alreadyAdded = true;
							break;
						}
					}
					if (!alreadyAdded) {
						addPage(new GenericActivityConfigurationPage(actData,
								(ConfigurationDescription) configurationDescription, this.collator), "activity");
					}
				}
			} else {
				// check if the generic configuration page should be added
				boolean hasConfiguration = false;
				ConfigurationDescription confDesc = null;
				if (actData.getActivityTemplate() != null) {
					confDesc = actData.getActivityTemplate().getConfigurationDescription();
					// A configuration exists if the template describes entries or the original EBP
					// already carries configuration values. Without a template, confDesc stays
					// null.
					hasConfiguration = (actData.getActivityTemplate().getConfigurationDescription().getEntries()
							.size() > 0);
				}
				hasConfiguration = hasConfiguration
						|| ((actData.getOriginalEBP() != null)
								&& (actData.getOriginalEBP().getConfiguration().getAllEntries().size() > 0));
				if (hasConfiguration) {
					addPage(new GenericActivityConfigurationPage(actData, confDesc, this.collator), "activity");
				}
			}
		}

		// add ParameterMappingWizardPage if needed
		if (data != null) {
			// The mapping page is added last and outside any section.
			addPage(new ParameterMappingWizardPage(data));
		}
	}

	EBPPnPWizardData getEBPData() {
		return data;
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We will
	 * insert a change operation into the model.
	 * 
	 * @return true, if performing the finish procedure was successful one,
	 *         otherwise false
	 */
	@Override
	public boolean performFinish() {
		// The type-specific wizard finishes first, before createChangedEBP below, so whatever it
		// stored in the shared wizard data is included in the changed EBP.
		if (executableComponentWizard != null) {
			executableComponentWizard.performFinish();
		}

		ModellingClientService mcService = Activator.getDefault().getModellingClientService();
		SessionToken session = mcService.getSessionToken();
		UpdateManager updateManager = mcService.getUpdateManager();

		Template template = this.nodeData.getProcessTemplate();
		Node node = nodeData.getNode();
		ChangeableInstance instance = (ChangeableInstance) this.nodeData.getProcessInstance();

		// The check report is based on the identifier of the instance if there is one, otherwise
		// on that of the template.
		URI base;
		if (instance != null) {
			base = ProcessElementIdentifierTools.getInstanceIdentifier("localhost", instance);
		} else {
			base = ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost");
		}
		Locale locale = mcService.getActiveAgent().getLocale();
		CheckReport checkReport = new CheckReport(base, locale);

		Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements = null;
		Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements = null;
		Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElementsIP = null;

		ExecutableBusinessProcess ebp = null;

		if (data != null) {
			Triple<Map<AccessType, Map<ProcessModelParameter, DataMappingType>>, Map<AccessType, Map<ProcessModelParameter, Integer>>, Map<AccessType, Map<ProcessModelParameter, Integer>>> mapping = getParamMapping();
			paramsWithoutExistingDataElements = mapping.getFirst();
			paramsWithExistingDataElements = mapping.getSecond();
			paramsWithExistingDataElementsIP = mapping.getThird();

			// create the changed EBP from the wizard data
			ebp = data.createChangedEBP();
		}

		// Every change below runs inside one transaction. The finally block guarantees
		// EndTransaction runs even if an operation throws, so the template or instance is never
		// left in an open transaction. The mapping and the changed EBP are built above, before the
		// transaction starts.
		startChangeTransaction();

		try {
			// if no node was dropped, insert a new node
			if (node.getID() == Integer.MIN_VALUE) {
				if (this.selection.isEmpty() || !(this.selection.getFirstElement() instanceof EdgeEditPart)) {
					String message = "Programming error: The edit part of the selection "
							+ "is not of type edge edit part.";
					this.logger.severe(message);
					throw new RuntimeException(message);
				}

				EdgeEditPart edge = (EdgeEditPart) this.selection.getFirstElement();
				int srcNodeID = edge.getSourceNodeID();
				int destNodeID = edge.getDestNodeID();

				Node pred = template.getNode(srcNodeID);
				Node succ = template.getNode(destNodeID);

				if (instance != null) {
					// If insertion is not possible, node keeps its Integer.MIN_VALUE placeholder
					// and the failure goes into checkReport. That report is evaluated after the
					// transaction ends, not here.
					if (InsertNode.isPossible(instance, pred, succ, checkReport)) {
						node = InsertNode.performOperation(session, instance, pred, succ, updateManager);
					}
				} else {
					if (InsertNode.isPossible(template, pred, succ, checkReport)) {
						node = InsertNode.performOperation(session, (ChangeableTemplate) template, pred, succ,
								updateManager);
					}
				}
			} else if (node.getExecutableBusinessProcess() != null) {
				// we actually clicked on a node that contains an EBP

				if (instance != null) {
					// The old EBP is removed only if the new one could also be assigned
					// afterwards. That way a failing assignment never leaves the node empty. This
					// isPossibleId overload takes no check report, so a negative pre-check is not
					// recorded as an error; the real assignment below reports it.
					if (RemoveExecutableBusinessProcess.isPossible(instance, node, checkReport)
							&& AssignExecutableBusinessProcess.isPossibleId(instance, node, ebp,
									paramsWithoutExistingDataElements, paramsWithExistingDataElementsIP)) {
						RemoveExecutableBusinessProcess.performOperation(session, instance, node, updateManager);
					}
				} else {
					if (RemoveExecutableBusinessProcess.isPossible(template, node, checkReport)
							&& AssignExecutableBusinessProcess.isPossibleId(template, node, ebp,
									paramsWithoutExistingDataElements, paramsWithExistingDataElementsIP)) {
						RemoveExecutableBusinessProcess.performOperation(session, (ChangeableTemplate) template, node,
								updateManager);
					}
				}
			}

			if (data != null) {
				// we actually had some EBP data in the wizard
				this.logger.fine("PnP Wizard: EBP data has been changed, EBP will be replaced.");

				if (instance != null) {
					if (AssignExecutableBusinessProcess.isPossibleId(instance, node, ebp,
							paramsWithoutExistingDataElements, paramsWithExistingDataElementsIP, checkReport)) {
						AssignExecutableBusinessProcess.performOperation(session, instance, node, ebp,
								paramsWithoutExistingDataElements, paramsWithExistingDataElements, updateManager);
					}
				} else {
					if (AssignExecutableBusinessProcess.isPossibleId(template, node, ebp,
							paramsWithoutExistingDataElements, paramsWithExistingDataElementsIP, checkReport)) {
						AssignExecutableBusinessProcess.performOperation(session, (ChangeableTemplate) template, node,
								ebp, paramsWithoutExistingDataElements, paramsWithExistingDataElements, updateManager);
					}
				}
			}

			// update node properties (name, description, staff assignment rule) with new
			// dependencies
			Node tempNode = mcService
					.getProcessModelFactory().createNode(node.getID(), this.nodeData.getName(),
							this.nodeData.getDescription(), this.nodeData.getStaffAssignmentRule(), null,
							this.nodeData.getAutoStart(), null, null, null, null, null, null, null, null);
			updateProperties(session, tempNode, tempNode.getName(), this.nodeData.getBindings(),
					NodeProperty.NAME, updateManager);
			updateProperties(session, tempNode, tempNode.getDescription(), this.nodeData.getBindings(),
					NodeProperty.DESCRIPTION, updateManager);
			updateProperties(session, tempNode, tempNode.getStaffAssignmentRule(), this.nodeData.getBindings(),
					NodeProperty.STAFF_ASSIGNMENT_RULE, updateManager);

			// the auto start property is updated in a separate operation
			if (instance != null) {
				if (UpdateNode.isPossible(instance, node, checkReport,
						new NodeProperty[] { NodeProperty.AUTO_START })) {
					UpdateNode.performOperation(instance, tempNode, updateManager,
							new NodeProperty[] { NodeProperty.AUTO_START });
				}
			} else {
				if (UpdateNode.isPossible(template, node, checkReport,
						new NodeProperty[] { NodeProperty.AUTO_START })) {

					UpdateNode.performOperation((ChangeableTemplate) template, tempNode, updateManager,
							new NodeProperty[] { NodeProperty.AUTO_START });
				}
			}
		} finally {
			endChangeTransaction();
		}

		// Any result ranked above INFO counts as a failure. The wizard stays open and shows the
		// report summary.
		if (checkReport.getCheckResult().ordinal() > CheckReport.ResultType.INFO.ordinal()) {
			String message = "One or more change operations of the wizard did not " + "succeed! Report:\n"
					+ checkReport.getReportSummary();
			this.logger.severe(message);

			MessageDialog.openError(getShell(), "Error changing the template!", message);
			return false;
		}

		// If the changed node has an edit part, it is selected in the editor after finishing.
		if (getViewer().getEditPartRegistry().containsKey(node)) {
			IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			SelectionManager selectionManager = null;
			if (editor instanceof Editor) {
				selectionManager = ((Editor) editor).getSelectionManager();
			}
			if (selectionManager != null) {
				IProcessEditPart partToSelect = (IProcessEditPart) getViewer().getEditPartRegistry().get(node);
				selectionManager.editPartClicked(partToSelect, false);
			}
		}

		return true;
	}

	/**
	 * Updates the given property of the given node with the current data mapping
	 * from the wizard.
	 */
	private void updateProperties(SessionToken session, Node tempNode, String propertyString,
			Map<String, Dependency> paramBinding, NodeProperty property, UpdateManager updateManager) {
		Template template = this.nodeData.getProcessTemplate();
		Instance instance = this.nodeData.getProcessInstance();

		// Without bindings, the parameter references are parsed from the property text and each is
		// bound to null.
		if (paramBinding == null) {
			ParameterRef[] refs = SystemDataTools.findParameterReferences(propertyString);

			paramBinding = new HashMap<>();
			for (ParameterRef ref : refs) {
				paramBinding.put(ref.getName(), null);
			}
		}

		if (instance != null) {
			// Each property is updated on its own; a failing update is only logged and does not
			// stop the others.
			if (UpdateNodeSystemDependency.isPossible((ChangeableInstance) instance, tempNode, paramBinding,
					property)) {

				UpdateNodeSystemDependency.performOperation(session, (ChangeableInstance) instance, tempNode, paramBinding,
						property, updateManager);
			} else {
				this.logger.severe("Updating the property '" + property.toString() + "' is not possible!");
			}
		} else {
			if (UpdateNodeSystemDependency.isPossible(template, tempNode, paramBinding, property)) {

				UpdateNodeSystemDependency.performOperation(session, (ChangeableTemplate) template, tempNode, paramBinding,
						property, updateManager);
			} else {
				this.logger.severe("Updating the property '" + property.toString() + "' is not possible!");
			}
		}
	}

	/**
	 * Collects the parameter mappings of the wizard data.
	 * 
	 * @return a {@link Triple} with the following entries:
	 *         <ul>
	 *         <li>first: a map with the parameters that do not already exist and
	 *         their mapping type</li>
	 *         <li>second: a map with the parameters that already exist and ids of
	 *         existing data elements</li>
	 *         <li>third: a map with the parameters that already exist and ids of
	 *         existing data elements at the initialization point</li>
	 *         </ul>
	 *         Each of these maps has an entry for every activity related
	 *         {@link AccessType}.
	 */
	private Triple<Map<AccessType, Map<ProcessModelParameter, DataMappingType>>, Map<AccessType, Map<ProcessModelParameter, Integer>>, Map<AccessType, Map<ProcessModelParameter, Integer>>> getParamMapping() {
		Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements = new HashMap<>();
		Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements = new HashMap<>();
		Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElementsIP = new HashMap<>();

		boolean fork = false;
		if (data instanceof LWPPnPWizardData) {
			// A forked subprocess returns no data, so all its WRITE mappings are forced to
			// DISABLE.
			fork = ((LWPPnPWizardData) data).getTemplateUsage().equals(PossibleTemplateUsage.FORKED);
		}

		// Each of the three maps gets an entry for every activity-related access type, even when
		// its inner map is empty.
		for (AccessType accessType : AccessType.activityRelatedValues()) {
			Map<ProcessModelParameter, ParameterMappingEntry> parameterMapping = data
					.getParameterMapping(accessType);

			Map<ProcessModelParameter, DataMappingType> paramTypeMap = new HashMap<>();
			paramsWithoutExistingDataElements.put(accessType, paramTypeMap);

			Map<ProcessModelParameter, Integer> paramElementMap = new HashMap<>();
			Map<ProcessModelParameter, Integer> paramElementMapIP = new HashMap<>();
			paramsWithExistingDataElements.put(accessType, paramElementMap);
			paramsWithExistingDataElementsIP.put(accessType, paramElementMapIP);

			for (Entry<ProcessModelParameter, ParameterMappingEntry> entry : parameterMapping.entrySet()) {
				DataMappingType dataMappingType;
				if (fork && (accessType == AccessType.WRITE)) {
					dataMappingType = DataMappingType.DISABLE;
				} else {
					dataMappingType = entry.getValue().type;
				}

				// A mapping to an existing data element puts the element ID into both ID maps.
				// Every other mapping type goes only into the type map.
				if (dataMappingType == DataMappingType.DATAELEMENT) {
					paramElementMap.put(entry.getKey(), entry.getValue().element.getID());
					paramElementMapIP.put(entry.getKey(), entry.getValue().element.getID());
				} else {
					paramTypeMap.put(entry.getKey(), dataMappingType);
				}
			}
		}

		return new Triple<>(paramsWithoutExistingDataElements, paramsWithExistingDataElements,
				paramsWithExistingDataElementsIP);
	}

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}

	/**
	 * Starts either a change operation transaction of the instance or the template,
	 * depending on whether an instance is set in the node data or not. By starting
	 * the transaction, creation of atomic transactions is disabled until the
	 * transaction is closed.
	 */
	protected void startChangeTransaction() {
		ChangeableInstance instance = (ChangeableInstance) this.nodeData.getProcessInstance();
		ModellingClientService mcService = Activator.getDefault().getModellingClientService();
		// StartTransaction may exchange the template of the instance. The old and new templates
		// are compared by reference. If they differ, the viewer and the selection references are
		// switched to the new template so the editor does not keep showing the old one.
		if (instance != null) {
			Template oldTemplate = instance.getTemplate();

			// start a transaction
			StartTransaction.performOperation(instance, mcService.getUpdateManager());

			Template newTemplate = instance.getTemplate();

			// if the template of the instance has been exchanged on
			// starting the transaction, update the editor
			if (oldTemplate != newTemplate) {
				getViewer().setContents(newTemplate);
				updateSelectionManager(newTemplate);
			}
		} else {
			// any transaction commands won't be used in an atomic transaction
			StartTransaction.performOperation((ChangeableTemplate) this.nodeData.getProcessTemplate(),
					mcService.getUpdateManager());
		}
	}

	/**
	 * Ends either a change operation transaction of the instance or the template,
	 * depending on whether an instance is set in the node data or not. By ending
	 * the transaction, atomic transactions are enabled again.
	 */
	protected void endChangeTransaction() {
		// The transaction label is built from the node name entered in the wizard.
		String transactionLabel = "Activity / node data of node " + this.nodeData.getName();
		ModellingClientService mcService = Activator.getDefault().getModellingClientService();
		if (this.nodeData.getProcessInstance() != null) {
			// after all change operations have been called, end the transaction
			EndTransaction.performOperation((ChangeableInstance) this.nodeData.getProcessInstance(),
					mcService.getUpdateManager(), transactionLabel);
		} else {
			EndTransaction.performOperation((ChangeableTemplate) this.nodeData.getProcessTemplate(),
					mcService.getUpdateManager(), transactionLabel);
		}
	}

	/**
	 * Get the graphical viewer of the template or instance.
	 * 
	 * @return the graphical viewer
	 */
	protected GraphicalViewer getViewer() {
		// Returns null when the active editor is not the process Editor.
		GraphicalViewer viewer = null;
		IEditorPart ed = this.workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (ed instanceof Editor) {
			viewer = (GraphicalViewer) ((Editor) ed).getAdapter(GraphicalViewer.class);
		}
		return viewer;
	}

	/**
	 * Updates the selection references of the active group of the selection
	 * manager to the given template.
	 * 
	 * @param newTemplate
	 *            the new template
	 */
	private void updateSelectionManager(Template newTemplate) {
		SelectionManager manager = getSelectionManager();
		if (manager != null) {
			// Only the selection references of the active group are moved to the new template.
			SelectionGroupDefinition definition = manager.getActiveGroup().getDefinition();
			manager.updateSelectionReferencesForGroup(newTemplate, definition);
		}
	}

	/**
	 * Retrieves the selection manager.
	 * 
	 * @return the selection manager of the active editor or null
	 */
	protected SelectionManager getSelectionManager() {
		IEditorPart ed = this.workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		SelectionManager manager = null;
		if (ed instanceof Editor) {
			manager = ((Editor) ed).getSelectionManager();
		}
		return manager;
	}
}
