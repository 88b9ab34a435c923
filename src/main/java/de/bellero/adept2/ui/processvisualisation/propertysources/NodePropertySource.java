/*
 * Backs the property sheet for one process node, read either from a template or from an instance.
 * createDescriptor asks arePropertiesChangeable, property by property, whether a row gets an
 * editor or a plain entry. getPropertyValue then returns one of three things: the whole node for
 * editable rows, a combo index for combo rows, or a plain value or cached child property source
 * for the rest. Before an edit is applied, aboutToChange checks whether a text edit is allowed and
 * returns a localized reason if it is not. hasValueChanged screens out edits that change nothing,
 * and changePropertyValue applies the edit inside a change transaction.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.ToggleNodeVisibility;
import de.bellero.adept2.core.changeoperations.UpdateNode;
import de.bellero.adept2.core.changeoperations.UpdateNodeSystemDependency;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.plugindata.EnquiryData;
import de.bellero.adept2.model.common.plugindata.SchedulerData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.i18n.Messages;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nl.ProcessVisMessagesLoader;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Is responsible for handling Node properties.
 * 
 */
public class NodePropertySource extends AbstractPropertySource {

	/*
	 * The unique property source ID.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".propertysources.NodePropertySource";

	/*
	 * The id to determine the name property
	 */
	public static final String PROPERTY_NAME = ID + "/Text";
	/*
	 * The id to determine the id property
	 */
	public static final String PROPERTY_ID = ID + "/ID";
	/*
	 * The id to determine the description property
	 */
	public static final String PROPERTY_DESCRIPTION = ID + "/description";
	/*
	 * The id to determine the staff assignment rule property
	 */
	public static final String PROPERTY_STAFF_ASSIGNMENT_RULE = ID + "/StaffAssignmentRule";
	/*
	 * The id to determine the node visibility property
	 */
	public static final String PROPERTY_NODE_VISIBILITY = ID + "/NodeVisibility";
	/*
	 * The id to determine the auto start property
	 */
	public static final String PROPERTY_AUTO_START = ID + "/AutoStart";
	/**
	 * The id to determine the branchID
	 */
	public static final String PROPERTY_BRANCH_ID = ID + "/BrachID";
	/*
	 * The id to determine the group name property
	 */
	public static final String PROPERTY_GROUP_NAME = ID + "/GroupName";
	/*
	 * The id to determine the ExecutionContext name property
	 */
	
	public static final String PROPERTY_GROUP_EXECUTION_CONTEXT = ID + "/GroupExecutionContext";
	/*
	 * The id to determine the business process property
	 */
	public static final String PROPERTY_BUSINESS_PROCESS = ID + "/BusinessProcess";

	/*
	 * The id to determine the Parameter property of outgoing parameters
	 */
	public static final String PROPERTY_OUTPUTPARAMETERS = ID + "/OutputParameter";

	/*
	 * The id to determine the Parameter property of incoming parameters
	 */
	public static final String PROPERTY_INPUTPARAMETERS = ID + "/InputParameter";
	
	/**
	 * The id to determine the property of the supported plugins of this node
	 */
	public static final String PROPERTY_SUPPORTED_PLUGINS = ID + "/SupportedPlugins";
	
	/**
	 * The id to determine the property of the delegation recipients rule for
	 * this node.
	 */
	public static final String PROPERTY_DELEGATION_RECIPIENTS = ID + "/DelegationRecipients";
	
	/**
	 * The id to determine the property of the enquiry recipients rule for this
	 * node.
	 */
	public static final String PROPERTY_ENQUIRY_RECIPIENTS = ID + "/EnquiryRecipients";
	
	/**
	 * The id to determine the property of the User Attributes of this node.
	 */
	public static final String PROPERTY_USER_ATTRIBUTES = ID + "/UserAttributes";

	/*
	 * The PropertySource for the user attributes of the related node
	 */
	private UserAttributesPropertySource userAttributesPropertySource;

	/*
	 * The PropertySource for the executable business process of the related node
	 */
	private ExecutableBusinessProcessPropertySource executableBusinessProcessPropertySource;

	/*
	 * The PropertySource for the incoming parameters of the related node
	 */
	private InputParametersPropertySource inputParametersPropertySource;

	/*
	 * The PropertySource for the outgoing parameters of the related node
	 */
	private OutputParametersPropertySource outputParametersPropertySource;


	/**
	 * The locale of this class.
	 */
	protected final Locale locale;
	
	/**
	 * The messages of this class.
	 */
	protected final Messages messages;

	/**
	 * Creates a new NodePropertySource to visualise the given model.
	 * 
	 * @param template
	 *            The template that contains the given model.
	 */
	@Deprecated(since = "14.1.0", forRemoval = true)
	public NodePropertySource(Template template) {
		// Delegates with the JVM default locale, so messages and check reports use that locale.
		this(template, Locale.getDefault());
	}
	
	/**
	 * Creates a new NodePropertySource to visualise the given model.
	 * 
	 * @param template
	 *            The template that contains the given model.
	 * @param locale
	 *            The locale of this node property source.
	 */
	public NodePropertySource(Template template, Locale locale) {
		// The superclass keeps the template; the inherited instance field stays unset, so every
		// instance-or-template branch below takes the template path.
		super(template);
		this.locale = locale;
		// The message bundle is loaded once per property source for the given locale. It is used
		// for the error texts built in aboutToChange.
		this.messages = ProcessVisMessagesLoader.forLocale(locale);
	}

	/**
	 * Creates a new NodePropertySource to visualise the given model.
	 * 
	 * @param instance
	 *            The instance that contains the given model.
	 */
	@Deprecated(since = "14.1.0", forRemoval = true)
	public NodePropertySource(Instance instance) {
		this(instance, Locale.getDefault());
	}
	
	/**
	 * Creates a new NodePropertySource to visualise the given model.
	 * 
	 * @param instance
	 *            The instance that contains the given model.
	 * @param locale
	 *            The locale of this node property source.
	 */
	public NodePropertySource(Instance instance, Locale locale) {
		// Here the instance is stored by the superclass. The template branches still reach the
		// model through getTemplate(), which the refresh logic replaces.
		super(instance);
		this.locale = locale;
		this.messages = ProcessVisMessagesLoader.forLocale(locale);
	}

	/**
	 * Builds the sheet rows: 13 in all, so the initial capacity of 8 is only a starting size for
	 * the list. Each editable row gets an extended descriptor, carrying a cell editor class and a
	 * label provider, or a combo descriptor. A row that cannot be changed gets a plain descriptor
	 * instead. getPropertyValue checks which kind was chosen to decide what value to return. The
	 * delegation, enquiry and supported-plugin ids are not given rows here.
	 */
	@Override
	protected List<IPropertyDescriptor> createDescriptor() {
		ArrayList<IPropertyDescriptor> desc = new ArrayList<>(8);

		// Name, description and user attributes are tested as one group. Because
		// arePropertiesChangeable needs every given id to pass, all three become editable together
		// or none does.
		if (arePropertiesChangeable(PROPERTY_NAME, PROPERTY_DESCRIPTION, PROPERTY_USER_ATTRIBUTES)) {
			addExtendedDescriptor(desc, PROPERTY_NAME, "Name", "Info", NodeNameCellEditor.class, new NodeLabelProvider(PROPERTY_NAME));
			addExtendedDescriptor(desc, PROPERTY_DESCRIPTION, "Description", "Info", NodeDescriptionCellEditor.class, new NodeLabelProvider(PROPERTY_DESCRIPTION));
			addExtendedDescriptor(desc, PROPERTY_USER_ATTRIBUTES, "User Attributes", "Misc", UserAttributesCellEditor.class, new UserAttributesLabelProvider());
		}
		else {
			addDescriptor(desc, PROPERTY_NAME, "Name", "Info");
			addDescriptor(desc, PROPERTY_DESCRIPTION, "Description", "Info");
			// User attributes always use an extended descriptor so the custom label provider is
			// kept. The null editor class is what separates the read-only case from the editable
			// one above.
			addExtendedDescriptor(desc, PROPERTY_USER_ATTRIBUTES, "User Attributes", "Misc", null, new UserAttributesLabelProvider());
		}

		// A staff assignment rule with parameter references counts as not changeable (see
		// arePropertiesChangeable), so such a rule gets the plain descriptor.
		if (arePropertiesChangeable(PROPERTY_STAFF_ASSIGNMENT_RULE))
			addExtendedDescriptor(desc, PROPERTY_STAFF_ASSIGNMENT_RULE, "Staff Assignment Rule", "Info", StaffAssignmentRuleCellEditor.class, new NodeLabelProvider(PROPERTY_STAFF_ASSIGNMENT_RULE));
		else
			addDescriptor(desc, PROPERTY_STAFF_ASSIGNMENT_RULE, "Staff Assignment Rule", "Info");

		// The combo order matters: index 0 means true and index 1 means false. getPropertyValue,
		// hasValueChanged and changePropertyValue all decode the index this way.
		if (arePropertiesChangeable(PROPERTY_AUTO_START))
			addExtendedComboBoxDescriptor(desc, PROPERTY_AUTO_START, "Auto Start", "Info", new String[] { "true", "false" });
		else
			addDescriptor(desc, PROPERTY_AUTO_START, "Auto Start", "Info");

		// Index 0 is visible and index 1 is invisible. The same mapping is used when reading the
		// VISIBILITY user attribute and when calling ToggleNodeVisibility.
		if (arePropertiesChangeable(PROPERTY_NODE_VISIBILITY))
			addExtendedComboBoxDescriptor(desc, PROPERTY_NODE_VISIBILITY, "Node visibility", "Info", new String[] { "visible", "invisible" });
		else
			addDescriptor(desc, PROPERTY_NODE_VISIBILITY, "Node visibility", "Info");
	
		if (arePropertiesChangeable(PROPERTY_GROUP_NAME))
			addExtendedDescriptor(desc, PROPERTY_GROUP_NAME, "Group Name", "Info", NodeGroupNameCellEditor.class, new NodeLabelProvider(PROPERTY_GROUP_NAME));
		else
			addDescriptor(desc, PROPERTY_GROUP_NAME, "Group Name", "Info");

		// This row uses the same group-name changeability test as the row above, not a test with
		// the execution-context id. When editable, it gets a plain text editor rather than a
		// custom cell editor.
		if (arePropertiesChangeable(PROPERTY_GROUP_NAME))
			addTextDescriptor(desc, PROPERTY_GROUP_EXECUTION_CONTEXT, "Group Execution Context", "Info");
		else
			addDescriptor(desc, PROPERTY_GROUP_EXECUTION_CONTEXT, "Group Execution Context", "Info");
		
		// Business process and both parameter rows always have a null editor class. Their values
		// are nested property sources that the sheet expands as sub-properties.
		addExtendedDescriptor(desc, PROPERTY_BUSINESS_PROCESS, "Executable Business Process", "Misc", null, new ExecutableBusinessProcessLabelProvider());

		addExtendedDescriptor(desc, PROPERTY_INPUTPARAMETERS, "Input Parameters", "Misc", null, new CollectionLabelProvider());
		addExtendedDescriptor(desc, PROPERTY_OUTPUTPARAMETERS, "Output Parameters", "Misc", null, new CollectionLabelProvider());

		// ID and branch ID are always plain rows. arePropertiesChangeable also rejects both ids
		// outright.
		addDescriptor(desc, PROPERTY_ID, "ID", "Info");

		addDescriptor(desc, PROPERTY_BRANCH_ID, "Branch ID", "Misc");

		return desc;
	}

	/**
	 * Returns the value the sheet shows or edits for one row. Several branches first look up the
	 * row's descriptor: an ExtendedPropertyDescriptor means an editor is attached, and that editor
	 * receives the whole node rather than a string. Child property sources are created lazily,
	 * once per kind, and their model is reset on each call. This keeps them pointing at the
	 * current node after a refresh. Any id that is not handled is logged, and null is returned.
	 */
	@Override
	public Object getPropertyValue(Object id) {

		if (PROPERTY_NAME.equals(id)) {
			// Editable descriptors get the whole model
			for (IPropertyDescriptor descriptor : getPropertyDescriptors()) {
				// getPropertyDescriptors is scanned on every call. The descriptor kind chosen in
				// createDescriptor is what decides between returning the model and returning the
				// plain name.
				if (id.equals(descriptor.getId())) {
					if (descriptor instanceof ExtendedPropertyDescriptor) {
						return model;
					}
				}
			}
			return getCastedModel().getName();
		}

		else if (PROPERTY_DESCRIPTION.equals(id)) {
			// Editable descriptors get the whole model
			for (IPropertyDescriptor descriptor : getPropertyDescriptors()) {
				if (id.equals(descriptor.getId())) {
					if (descriptor instanceof ExtendedPropertyDescriptor) {
						return model;
					}
				}
			}
			return getCastedModel().getDescription();
		} else if (PROPERTY_INPUTPARAMETERS.equals(id)) {
			// Built once and reused. The constructor argument follows the instance-or-template
			// choice made when this source was created.
			if (inputParametersPropertySource == null) {
				if (instance != null)
					inputParametersPropertySource = new InputParametersPropertySource(instance);
				else
					inputParametersPropertySource = new InputParametersPropertySource(getTemplate());
			}
			// The node's system-read parameters are the input side. The set is reassigned on every
			// call, so the cached source never shows the parameters of an earlier model.
			inputParametersPropertySource.setModel(getCastedModel().getSystemParameters(AccessType.SYSTEM_READ));
			return inputParametersPropertySource;
		} else if (PROPERTY_OUTPUTPARAMETERS.equals(id)) {
			
			if (outputParametersPropertySource == null) {
				if (instance != null)
					outputParametersPropertySource = new OutputParametersPropertySource(instance);
				else
					outputParametersPropertySource = new OutputParametersPropertySource(getTemplate());
			}
			// The output side uses the system-write access type, mirroring the input branch above.
			outputParametersPropertySource.setModel(getCastedModel().getSystemParameters(AccessType.SYSTEM_WRITE));
			
			return outputParametersPropertySource;
		}

		else if (PROPERTY_STAFF_ASSIGNMENT_RULE.equals(id)) {

			// Editable descriptors get the whole model
			for (IPropertyDescriptor descriptor : getPropertyDescriptors()) {
				if (id.equals(descriptor.getId())) {
					if (descriptor instanceof ExtendedPropertyDescriptor) {
						return model;
					}
				}
			}
			return getCastedModel().getStaffAssignmentRule();
		}

		else if (PROPERTY_NODE_VISIBILITY.equals(id)) {
			// Visibility is not a dedicated node field; it is read from the VISIBILITY user
			// attribute.
			String visibility = getCastedModel().getUserAttributeValue("VISIBILITY");
			for (IPropertyDescriptor descriptor : getPropertyDescriptors()) {
				// For the combo row, only the string "invisible" maps to index 1. A missing
				// attribute or any other text maps to index 0 (visible).
				if (id.equals(descriptor.getId()) && descriptor instanceof ExtendedComboBoxPropertyDescriptor) {
					if (visibility != null)
						return (visibility.equals("invisible")) ? 1 : 0;
					else
						return 0;
				}
			}
			
			// Only the plain-row path reaches here. A present attribute is returned as "invisible"
			// or "visible". If the attribute is missing, this branch ends without a return and
			// control reaches the unhandled-property log and null at the end.
			if (visibility != null)
				return (visibility.equals("invisible")) ? "invisible" : "visible";
			
		}
		
		
		
		else if (PROPERTY_AUTO_START.equals(id)) {
			// Combo box descriptors get the index of the value
			for (IPropertyDescriptor descriptor : getPropertyDescriptors()) {
				if (id.equals(descriptor.getId())) {
					if (descriptor instanceof ExtendedComboBoxPropertyDescriptor) {
						// Encodes the flag as a combo index using the order from createDescriptor:
						// enabled gives 0, disabled gives 1.
						return (getCastedModel().isAutoStartEnabled()) ? 0 : 1;
					}
				}
			}
			// The plain row gets the Boolean itself, which the sheet renders as text.
			return getCastedModel().isAutoStartEnabled();
		}

		else if (PROPERTY_GROUP_NAME.equals(id)) {
			// Editable descriptors get the whole model
			for (IPropertyDescriptor descriptor : getPropertyDescriptors()) {
				if (id.equals(descriptor.getId())) {
					if (descriptor instanceof ExtendedPropertyDescriptor) {
						return model;
					}
				}
			}
			return getCastedModel().getGroupName();
		}

		else if (PROPERTY_GROUP_EXECUTION_CONTEXT.equals(id)) {
			// A missing execution context is shown as an empty string. changePropertyValue turns
			// an empty string back into null, so the two stay consistent.
			String ret = getCastedModel().getGroupExecutionContext();
			return (ret != null) ? ret : "";
		}
		
		else if (PROPERTY_ID.equals(id)) {
			return getCastedModel().getID();
		}

		else if (PROPERTY_BUSINESS_PROCESS.equals(id)) {
			
			// A node without an executable business process gets no sub-source, and the row shows
			// null.
			if (getCastedModel().getExecutableBusinessProcess() != null) {
				// True if it was null
				if (executableBusinessProcessPropertySource == null) {
					// The concrete type of the business process picks the source class: an
					// Activity or a LightWeightProcess gets its specialised source, and anything
					// else gets the generic one. The choice is made only when the cache is empty.
					// The cache is cleared in changePropertyValue.
					if (getCastedModel().getExecutableBusinessProcess() instanceof Activity) {
						if (instance != null)
							executableBusinessProcessPropertySource = new ActivityPropertySource(instance, getCastedModel());
						else
							executableBusinessProcessPropertySource = new ActivityPropertySource(template, getCastedModel());
					}

					else if (getCastedModel().getExecutableBusinessProcess() instanceof LightWeightProcess) {
						if (instance != null)
							executableBusinessProcessPropertySource = new LightWeightProcessPropertySource(instance, getCastedModel());
						else
							executableBusinessProcessPropertySource = new LightWeightProcessPropertySource(getTemplate(), getCastedModel());

					}

					else {
						if (instance != null)
							executableBusinessProcessPropertySource = new ExecutableBusinessProcessPropertySource(instance, getCastedModel());
						else
							executableBusinessProcessPropertySource = new ExecutableBusinessProcessPropertySource(getTemplate(), getCastedModel());
					}
				}

				// The model is reset even on a cached source, so a reused source reflects the
				// current node.
				executableBusinessProcessPropertySource.setModel(getCastedModel());

				return executableBusinessProcessPropertySource;
			} else {
				return null;
			}

		}
		
		else if (PROPERTY_BRANCH_ID.equals(id)) {
			// Branch IDs are kept by the template and looked up by node ID, not stored on the
			// node.
			return getTemplate().getNodeBranchID(getCastedModel().getID());
		}
		
		else if (PROPERTY_DELEGATION_RECIPIENTS.equals(id)) {
			// Reads the delegation rule from the node's SchedulerData plugin entry through a typed
			// view over its attribute map. A node without that plugin entry yields an empty
			// string.
			PluginData pluginData = getCastedModel().getPluginData("SchedulerData");
			if (pluginData != null) {
				SchedulerData data = ModelViewer.createView(pluginData.getPluginData(), SchedulerData.class);
				return data.getDelegationRule();
			}
			else
				return "";
		}
		
		else if (PROPERTY_ENQUIRY_RECIPIENTS.equals(id)) {
			// Follows the same pattern with the Enquiry plugin entry. Only the recipients-from-SAR
			// mode returns the stored rule.
			PluginData pluginData = getCastedModel().getPluginData("Enquiry");
			if (pluginData != null) {
				EnquiryData data = ModelViewer.createView(pluginData.getPluginData(), EnquiryData.class);
				switch (data.getEnquiryRecipientMode()) {
					case RecipientsFromSar :
						return data.getEnquiryRecipientsRule();
					default :
						throw new RuntimeException("This feature is not yet implemented!");
				}
			}
			else
				return "";
		}
		
		else if (PROPERTY_USER_ATTRIBUTES.equals(id)) {
			// The user-attribute source receives the raw model rather than a derived collection.
			// It is cached like the other child sources.
			if (userAttributesPropertySource == null) {
				if (instance != null)
					userAttributesPropertySource = new UserAttributesPropertySource(instance);
				else
					userAttributesPropertySource = new UserAttributesPropertySource(getTemplate());
			}
			userAttributesPropertySource.setModel(model);
			return userAttributesPropertySource;
		}

		logger.info("Property not handled correctly: " + id);
		return null;
	}

	private Node getCastedModel() {
		return (Node) model;
	}

	/**
	 * Checks an edit before it is applied and returns null to accept it, or a localized message to
	 * reject it. Only name, description, staff assignment rule and group name are checked; every
	 * other id returns null here. A temporary node is built that copies the current node with the
	 * edited text swapped in. That node, together with the parameter bindings from the editor, is
	 * passed to UpdateNodeSystemDependency.isPossible, which fills a CheckReport. The report's
	 * summary goes into the returned message.
	 */
	@Override
	public String aboutToChange(Object id, Object value) {

		String ret = null;
		if (PROPERTY_NAME.equals(id) || PROPERTY_DESCRIPTION.equals(id) || PROPERTY_STAFF_ASSIGNMENT_RULE.equals(id) || PROPERTY_GROUP_NAME.equals(id)) {
			
			ProcessModelFactory pmf = Activator.getDefault().getFullService().getProcessModelFactory();
			
			// Editors for these four properties deliver a ConsumerString, which carries both the
			// new text and the parameter bindings that the text refers to.
			ConsumerString cons = (ConsumerString) value;
			String stringValue = cons.getString();
			Map<String, Dependency> paramBindings = cons.getParameterBindings();

			Node node = getCastedModel();

			Map<AccessType, Set<ProcessModelParameter>> systemParams = new HashMap<AccessType, Set<ProcessModelParameter>>();
			// Copies the node's parameters for every system-related access type into the temporary
			// node. This lets the dependency check see the parameters the node already holds next
			// to the new bindings.
			for (AccessType accessType : AccessType.systemRelatedValues())
				systemParams.put(accessType, node.getSystemParameters(accessType));
			
			Node tempNode = null;
			NodeProperty nodeProp = null;
			String propLoc = null;

			if (PROPERTY_NAME.equals(id)) {
				// The temporary node takes the node's ID, so the check relates it to the existing
				// node. Only the name argument differs from the current values.
				tempNode = pmf.createNode(node.getID(), stringValue, node.getDescription(), node.getStaffAssignmentRule(), null, false, node.getIconID(), node.getGroupName(), node.getGroupExecutionContext(), null, systemParams, null, null, null);
				nodeProp = NodeProperty.NAME;
				propLoc  = messages.getString("NodeProperty.Name");
			}

			else if (PROPERTY_DESCRIPTION.equals(id)) {
				tempNode = pmf.createNode(node.getID(), node.getName(), stringValue, node.getStaffAssignmentRule(), null, false, node.getIconID(), node.getGroupName(), node.getGroupExecutionContext(), null, systemParams, null, null, null);
				nodeProp = NodeProperty.DESCRIPTION;
				propLoc  = messages.getString("NodeProperty.Description");
			}

			else if (PROPERTY_STAFF_ASSIGNMENT_RULE.equals(id)) {
				tempNode = pmf.createNode(node.getID(), node.getName(), node.getDescription(), stringValue, null, false, node.getIconID(), node.getGroupName(), node.getGroupExecutionContext(), null, systemParams, null, null, null);
				nodeProp = NodeProperty.STAFF_ASSIGNMENT_RULE;
				propLoc  = messages.getString("NodeProperty.StaffAssignmentRule");
			}

			else {
				// Unlike the three branches above, the group-name case copies the node's real
				// auto-start flag into the temporary node instead of false.
				tempNode = pmf.createNode(node.getID(), node.getName(), node.getDescription(), node.getStaffAssignmentRule(), null, node.isAutoStartEnabled(), node.getIconID(), stringValue, node.getGroupExecutionContext(), null, systemParams, null, null, null);
				nodeProp = NodeProperty.GROUP_NAME;
				propLoc  = messages.getString("NodeProperty.GroupName");
			}

			ChangeableInstance inst = getChangeableInstance();
			
			if (inst != null) {
				// The check report is based on an identifier URI built for the instance under the
				// host name "localhost". The template branch builds its base the same way.
				URI base = ProcessElementIdentifierTools.getInstanceIdentifier("localhost", inst);
				CheckReport cr = new CheckReport(base, locale);
				// The message is formatted with three arguments in order: the localized property
				// name, the rejected text, and the report summary.
				if (!UpdateNodeSystemDependency.isPossible(inst, tempNode, paramBindings, nodeProp, cr))
					ret = messages.getString( "ChangeNodeProperty.UpdateNodeSystemDependencyNotPossible", new Object[]{ propLoc, stringValue, cr.getReportSummary()});
			}
			else {
				// Without a changeable instance, the template of this source is checked instead.
				URI base = ProcessElementIdentifierTools.getTemplateIdentifier(getTemplate(), "localhost");
				CheckReport cr = new CheckReport(base, locale);
				if (!UpdateNodeSystemDependency.isPossible(getTemplate(), tempNode, paramBindings, nodeProp, cr))
					ret = messages.getString( "ChangeNodeProperty.UpdateNodeSystemDependencyNotPossible", new Object[]{ propLoc, stringValue, cr.getReportSummary()});
			}
		}
		return ret;
	}

	/**
	 * Applies an accepted edit. If the instance's template now holds a different Node object for
	 * the same ID (compared by identity), the model is first reloaded from that template, so the
	 * edit starts from current data. Business process and user attributes only clear their cached
	 * sub-source and return before any transaction starts. Input and output parameters clear their
	 * cache and then continue into an empty transaction. Every other id is changed through a
	 * change operation inside start/endChangeTransaction.
	 */
	@Override
	protected void changePropertyValue(Object id, Object value) {

		// First check if the model has changed
		if (instance != null && getCastedModel() != instance.getTemplate().getNode(getCastedModel().getID())) {
			refreshModel(instance.getTemplate());
		}

		if (PROPERTY_BUSINESS_PROCESS.equals(id)) {
			// Setting the cache to null makes the next getPropertyValue call build a new source
			// that matches the changed business process.
			executableBusinessProcessPropertySource = null;
			return;
		}

		else if (PROPERTY_USER_ATTRIBUTES.equals(id)) {
			userAttributesPropertySource = null;
			return;
		}

		else if (PROPERTY_INPUTPARAMETERS.equals(id)) {
			inputParametersPropertySource = null;
		} else if (PROPERTY_OUTPUTPARAMETERS.equals(id)) {
			outputParametersPropertySource = null;
		}
		
		
		Node currentNode = getCastedModel();

		ChangeableTemplate changeTemplate = getChangeableTemplate();
		ChangeableInstance changeableInstance = null;

		boolean isInstance = false;

		// This cast assumes that an instance being edited is a ChangeableInstance.
		// arePropertiesChangeable returns false for any other instance, so no editor is offered
		// for it.
		if (instance != null) {
			changeableInstance = (ChangeableInstance) instance;
			isInstance = true;
		}

		// The transaction is opened before the try block. Every path, including the early returns
		// inside the branches, then reaches the finally block that closes it.
		this.startChangeTransaction();

		try {
			ADEPT2ClientService service = Activator.getDefault().getFullService();
			ProcessModelFactory pmf = service.getProcessModelFactory();

			if (PROPERTY_NAME.equals(id))
			{
				// The value is cast without a check. Name edits come from the editor attached in
				// createDescriptor, which delivers a ConsumerString.
				ConsumerString consumerString = (ConsumerString) value;
				String name = consumerString.getString();
				Map<String, Dependency> paramBindings = consumerString.getParameterBindings();
				SessionToken session = service.getSessionToken();
				
				Node node = getCastedModel();

				Map<AccessType, Set<ProcessModelParameter>> systemParams = new HashMap<AccessType, Set<ProcessModelParameter>>();
				for (AccessType accessType : AccessType.systemRelatedValues())
					systemParams.put(accessType, node.getSystemParameters(accessType));
				
				// The temporary node has the same shape as in aboutToChange, so the isPossible
				// checks here match the ones run before the edit.
				Node tempNode = pmf.createNode(node.getID(), name, node.getDescription(), node.getStaffAssignmentRule(), null, false, node.getIconID(), node.getGroupName(), node.getGroupExecutionContext(), null, systemParams, null, null, null);
				
				// The instance is tried first. If there is no instance, or its check fails, the
				// template check runs next. The update is performed only on the side whose check
				// passed.
				if (changeableInstance != null && UpdateNodeSystemDependency.isPossible(changeableInstance, tempNode, paramBindings, NodeProperty.NAME))
					UpdateNodeSystemDependency.performOperation(session, changeableInstance, tempNode, paramBindings, NodeProperty.NAME, service.getUpdateManager());
				else if (UpdateNodeSystemDependency.isPossible(getTemplate(), tempNode, paramBindings, NodeProperty.NAME))						
					UpdateNodeSystemDependency.performOperation(session, getChangeableTemplate(), tempNode, paramBindings, NodeProperty.NAME, service.getUpdateManager());
				else {
					// Neither side allowed the change, so the edit is dropped and only logged. The
					// finally block still closes the transaction.
					logger.severe("Updating the name of the Node was reported as not possible!");
					return;
				}

				return;
			}

			if (PROPERTY_DESCRIPTION.equals(id))
			{
				ConsumerString consumerString = (ConsumerString) value;
				String description = consumerString.getString();
				Map<String, Dependency> paramBindings = consumerString.getParameterBindings();
				SessionToken session = service.getSessionToken();
				
				Node node = getCastedModel();

				Map<AccessType, Set<ProcessModelParameter>> systemParams = new HashMap<AccessType, Set<ProcessModelParameter>>();
				for (AccessType accessType : AccessType.systemRelatedValues())
					systemParams.put(accessType, node.getSystemParameters(accessType));
				
				Node tempNode = pmf.createNode(node.getID(), node.getName(), description, node.getStaffAssignmentRule(), null, false, node.getIconID(), node.getGroupName(), node.getGroupExecutionContext(), null, systemParams, null, null, null);
				
				if (changeableInstance != null && UpdateNodeSystemDependency.isPossible(changeableInstance, tempNode, paramBindings, NodeProperty.DESCRIPTION))
					UpdateNodeSystemDependency.performOperation(session, changeableInstance, tempNode, paramBindings, NodeProperty.DESCRIPTION, service.getUpdateManager());
				else if (UpdateNodeSystemDependency.isPossible(getTemplate(), tempNode, paramBindings, NodeProperty.DESCRIPTION))
					UpdateNodeSystemDependency.performOperation(session, getChangeableTemplate(), tempNode, paramBindings, NodeProperty.DESCRIPTION, service.getUpdateManager());
				else {
					logger.severe("Updating the description of the Node was reported as not possible!");
					return;
				}

				return;
			}

			if (PROPERTY_STAFF_ASSIGNMENT_RULE.equals(id))
			{
				ConsumerString consumerString = (ConsumerString) value;
				String policy = consumerString.getString();
				Map<String, Dependency> paramBindings = consumerString.getParameterBindings();
				SessionToken session = service.getSessionToken();
				
				Node node = getCastedModel();

				Map<AccessType, Set<ProcessModelParameter>> systemParams = new HashMap<AccessType, Set<ProcessModelParameter>>();
				for (AccessType accessType : AccessType.systemRelatedValues())
					systemParams.put(accessType, node.getSystemParameters(accessType));
				
				Node tempNode = pmf.createNode(node.getID(), node.getName(), node.getDescription(), policy, null, false, node.getIconID(), node.getGroupName(), node.getGroupExecutionContext(), null, systemParams, null, null, null);
				
				if (changeableInstance != null && UpdateNodeSystemDependency.isPossible(changeableInstance, tempNode, paramBindings, NodeProperty.STAFF_ASSIGNMENT_RULE))
					UpdateNodeSystemDependency.performOperation(session, changeableInstance, tempNode, paramBindings, NodeProperty.STAFF_ASSIGNMENT_RULE, service.getUpdateManager());
				else if (UpdateNodeSystemDependency.isPossible(getTemplate(), tempNode, paramBindings, NodeProperty.STAFF_ASSIGNMENT_RULE))
					UpdateNodeSystemDependency.performOperation(session, getChangeableTemplate(), tempNode, paramBindings, NodeProperty.STAFF_ASSIGNMENT_RULE, service.getUpdateManager());
				else {
					logger.severe("Updating the staff assignment rule of the Node was reported as not possible!");
					return;
				}
				
				return;
			}

			if (PROPERTY_AUTO_START.equals(id)) {
				// Decodes the combo index: 0 gives true and 1 gives false, matching the order of
				// the combo in createDescriptor.
				boolean autoStart = (((Integer) value).intValue() == 0) ? true : false;
				// Only the ID and the auto-start flag matter here, because UpdateNode is told to
				// apply just AUTO_START. The other arguments are filled with empty strings or
				// nulls.
				Node node = pmf.createNode(currentNode.getID(), "", "", "", null, autoStart, null, null, null, null, null, null, null, null);
				if (isInstance)
					UpdateNode.performOperation(changeableInstance, node, service.getUpdateManager(), new NodeProperty[] { NodeProperty.AUTO_START });
				else
					UpdateNode.performOperation(changeTemplate, node, service.getUpdateManager(), new NodeProperty[] { NodeProperty.AUTO_START });
			}
			
			else if (PROPERTY_NODE_VISIBILITY.equals(id)) {
				// Passes true when index 1 (invisible) is chosen and false for index 0.
				if (isInstance)
					ToggleNodeVisibility.performOperation(changeableInstance, getCastedModel().getID(), ((Integer) value).intValue() != 0, service.getUpdateManager());
				else
					ToggleNodeVisibility.performOperation(changeTemplate, getCastedModel().getID(), ((Integer) value).intValue() != 0, service.getUpdateManager());
			}

			else if (PROPERTY_GROUP_NAME.equals(id))
			{
				ConsumerString consumerString = (ConsumerString) value;
				String groupName = consumerString.getString();
				Map<String, Dependency> paramBindings = consumerString.getParameterBindings();
				SessionToken session = service.getSessionToken();
				
				Node node = getCastedModel();

				Map<AccessType, Set<ProcessModelParameter>> systemParams = new HashMap<AccessType, Set<ProcessModelParameter>>();
				for (AccessType accessType : AccessType.systemRelatedValues())
					systemParams.put(accessType, node.getSystemParameters(accessType));
				
				// The edited group name fills the group-name argument. The node's own auto-start
				// flag is kept, as in the matching aboutToChange branch.
				Node tempNode = pmf.createNode(node.getID(), node.getName(), node.getDescription(), node.getStaffAssignmentRule(), null, node.isAutoStartEnabled(), node.getIconID(), groupName, node.getGroupExecutionContext(), null, systemParams, null, null, null);

				if (changeableInstance != null && UpdateNodeSystemDependency.isPossible(changeableInstance, tempNode, paramBindings, NodeProperty.GROUP_NAME))
					UpdateNodeSystemDependency.performOperation(session, changeableInstance, tempNode, paramBindings, NodeProperty.GROUP_NAME, service.getUpdateManager());
				else if (UpdateNodeSystemDependency.isPossible(getTemplate(), tempNode, paramBindings, NodeProperty.GROUP_NAME))
					UpdateNodeSystemDependency.performOperation(session, getChangeableTemplate(), tempNode, paramBindings, NodeProperty.GROUP_NAME, service.getUpdateManager());
				else {
					logger.severe("Updating the group name of the node was reported as not possible!");
					return;
				}
					
				return;
			}

			else if (PROPERTY_GROUP_EXECUTION_CONTEXT.equals(id)) {
				// The text editor delivers a plain String, not a ConsumerString, so no parameter
				// bindings are involved.
				String groupExecContext = (String) value;
				// An empty string becomes null, so clearing the field removes the execution
				// context instead of storing "". For example, "" gives null and "grp" stays "grp".
				groupExecContext = (groupExecContext.length() > 0) ? groupExecContext : null;
				Node node = getCastedModel();
				// Only GROUP_EXECUTION_CONTEXT is listed as the changed property below. The system
				// parameter argument is null here, unlike in the dependency-checked edits.
				node = pmf.createNode(node.getID(), node.getName(), node.getDescription(), node.getStaffAssignmentRule(), null, node.isAutoStartEnabled(), node.getIconID(), node.getGroupName() , groupExecContext, null, null, null, null, null);
				if (isInstance)
					UpdateNode.performOperation(changeableInstance, node, service.getUpdateManager(), new NodeProperty[] { NodeProperty.GROUP_EXECUTION_CONTEXT } );
				else
					UpdateNode.performOperation(changeTemplate, node, service.getUpdateManager(), new NodeProperty[] { NodeProperty.GROUP_EXECUTION_CONTEXT } );
			}
			else if (PROPERTY_DELEGATION_RECIPIENTS.equals(id)) {
				String rule = (String) value;

				PluginData pluginData = getCastedModel().getPluginData("SchedulerData");
				HashMap<String,String> delegationAttributes = null;
				if (pluginData != null) {
					// Works on a new HashMap copied from the existing plugin attributes, so the
					// other attributes are kept, and the node's own map is not changed until the
					// update operation runs.
					delegationAttributes = new HashMap<String, String>(pluginData.getPluginData());
				} else {
					delegationAttributes = new HashMap<String, String>();
				}
				// The SchedulerData view is created over delegationAttributes. That same map is
				// then wrapped as the new plugin data, so the rule set through the view is
				// expected in it.
				SchedulerData data = ModelViewer.createView(delegationAttributes, SchedulerData.class);
				data.setDelegationRule(rule);
				DefaultPluginData newPluginData = new DefaultPluginData("SchedulerData", delegationAttributes);

				if (instance != null) {
					// The plugin entry name "SchedulerData" is given both as the container key and
					// as the data name.
					UpdatePluginDataContainer.performOperation(changeableInstance, getCastedModel(), "SchedulerData", "SchedulerData" , newPluginData);
				}
				else {
					UpdatePluginDataContainer.performOperation(changeTemplate, getCastedModel(), "SchedulerData", "SchedulerData" , newPluginData);
				}
			}
			else if (PROPERTY_ENQUIRY_RECIPIENTS.equals(id)) {
				String rule = (String) value;

				PluginData pluginData = getCastedModel().getPluginData("Enquiry");
				HashMap<String,String> enquiryAttributes = null;
				if (pluginData != null) {
					// Mirrors the delegation branch with the Enquiry entry, copying the old
					// attributes so that only the recipients rule is replaced.
					enquiryAttributes = new HashMap<String, String>(pluginData.getPluginData());
				} else {
					enquiryAttributes = new HashMap<String, String>();
				}
				EnquiryData data = ModelViewer.createView(enquiryAttributes, EnquiryData.class);
				data.setEnquiryRecipientsRule(rule);
				DefaultPluginData newPluginData = new DefaultPluginData("Enquiry", enquiryAttributes);

				if (instance != null) {
					UpdatePluginDataContainer.performOperation(changeableInstance, getCastedModel(), "Enquiry", "Enquiry" , newPluginData);
				}
				else {
					UpdatePluginDataContainer.performOperation(changeTemplate, getCastedModel(), "Enquiry", "Enquiry" , newPluginData);
				}
			}

		}

		finally {
			// Always end the change transaction, also if nothing was changed
			this.endChangeTransaction("Changing node " + currentNode.getName());
		}

	}

	/**
	 * Returns false when the new value equals the current one, which lets the caller skip an edit
	 * that would do nothing. The combo rows decode the index first: an auto-start index of 0 means
	 * true, and a visibility index of 0 means "visible". Business process, user attributes,
	 * supported plugins and any id not listed always count as changed.
	 */
	@Override
	protected boolean hasValueChanged(Object id, Object value) {
		// The getters below are called on the current node without null checks. A null name,
		// description, rule or group name would throw here.
		Node currentNode = getCastedModel();
		if (PROPERTY_NAME.equals(id)) {
			if (currentNode.getName().equals(value)) {
				return false;
			}
		} else if (PROPERTY_DESCRIPTION.equals(id)) {
			if (currentNode.getDescription().equals(value)) {
				return false;
			}
		} else if (PROPERTY_STAFF_ASSIGNMENT_RULE.equals(id)) {
			if (currentNode.getStaffAssignmentRule().equals(value)) {
				return false;
			}
		} else if (PROPERTY_AUTO_START.equals(id)) {
			// Example: the node has auto-start enabled and the user picks index 0; autoStart is
			// true, equal to the current flag, so the method reports no change.
			boolean autoStart = (((Integer) value).intValue() == 0) ? true : false;
			if (getCastedModel().isAutoStartEnabled() == autoStart)
				return false;
		} else if (PROPERTY_NODE_VISIBILITY.equals(id)) {
			String newVisibility = ((Integer) value).intValue() == 0 ? "visible" : "invisible";
			// A missing VISIBILITY attribute never equals "visible", so choosing visible on such a
			// node counts as a change.
			String oldVisibility = getCastedModel().getUserAttributeValue("VISIBILITY");
			if (newVisibility.equals(oldVisibility)) {
				return false;
			}
		} else if (PROPERTY_GROUP_NAME.equals(id)) {
			if (currentNode.getGroupName().equals(value)) {
				return false;
			}
		} else if (PROPERTY_GROUP_EXECUTION_CONTEXT.equals(id)) {
			String currContext = currentNode.getGroupExecutionContext();
			// Two cases count as unchanged. First, the current context equals the value, for
			// example "ctx" and "ctx". Second, there is no current context and the value is an
			// empty string, which changePropertyValue would store as null anyway.
			if ((currContext != null && currContext.equals(value)) || (currContext == null && value != null && value instanceof String && ((String)value).length() <= 0))
				return false;
		}

		else if (PROPERTY_BUSINESS_PROCESS.equals(id)) {
			// Always return true because it is a sub property
			return true;
		}
		else if (PROPERTY_USER_ATTRIBUTES.equals(id)) {
			// User attributes are edited as sub-properties, so the edit is always passed on.
			// changePropertyValue then only clears the cached source.
			return true;
		}

		else if (PROPERTY_SUPPORTED_PLUGINS.equals(id)) {
			return true;
		}

		// Any other id, and any of the branches above whose values differ, count as changed.
		return true;
	}

	/**
	 * Determines if the given property Ids can be changed.
	 * 
	 * @param ids
	 *            The property ids
	 * @return true if all given ids can be changed.
	 */
	@Override
	public boolean arePropertiesChangeable(Object... ids) {
		
		// Stays false unless one of the isPossible checks below passes.
		boolean changeable = false;
		
		Set<NodeProperty> properties = new HashSet<NodeProperty>(); // Stores the properties that are to be changed

		// The source must be backed by a ChangeableInstance, or, when there is no instance, by a
		// changeable template. Otherwise nothing is editable.
		if (instance != null) {
			if (instance instanceof ChangeableInstance) {
				// We have a instance so we want to change this instance
				// else: do nothing return false
			}
			else return false;
		}
		else {
			if (!isChangeableTemplate()) {
				// We have a template so we want to change this template
				// else: do nothing return false
				return false;
			}
		}
		
		// Start and end flow nodes are never editable, whatever ids are asked for.
		NodeType nodeType = getTemplate().getNodeType(getCastedModel().getID());
		if (NodeType.NT_STARTFLOW == nodeType || NodeType.NT_ENDFLOW == nodeType)
			return false;
		
		// Each id either adds a NodeProperty to the set for the final UpdateNode check or ends the
		// method at once. Because of the early returns, ids after a visibility, delegation or
		// enquiry id are never examined.
		for (Object id : ids) {
			// These three ids are always read-only. Including any of them makes the whole group
			// not changeable.
			if (PROPERTY_ID.equals(id) || PROPERTY_BRANCH_ID.equals(id) || PROPERTY_BUSINESS_PROCESS.equals(id))
				return false;
			
			else if (PROPERTY_NAME.equals(id))	{
				String nodeName = getCastedModel().getName();
				// A property is added to the set only if its current text holds no parameter
				// references. Such a property is then left out of the UpdateNode check instead of
				// failing the call.
				ParameterRef[] nodeNameParamBindings = SystemDataTools.findParameterReferences(nodeName);
				if (nodeNameParamBindings.length == 0)
					properties.add(NodeProperty.NAME);
			}
			
			else if (PROPERTY_DESCRIPTION.equals(id)) {
				String nodeDesc = getCastedModel().getDescription();
				ParameterRef[] nodeDescParamBindings = SystemDataTools.findParameterReferences(nodeDesc);
				if (nodeDescParamBindings.length == 0)
					properties.add(NodeProperty.DESCRIPTION);
			}
			
			else if (PROPERTY_STAFF_ASSIGNMENT_RULE.equals(id)) {
				String nodeSAR = getCastedModel().getStaffAssignmentRule();
				ParameterRef[] nodeSARParamBindings = SystemDataTools.findParameterReferences(nodeSAR);
				if (nodeSARParamBindings.length == 0)
					properties.add(NodeProperty.STAFF_ASSIGNMENT_RULE);
			}
			
			else if (PROPERTY_AUTO_START.equals(id)) {
				// Auto start always returns false, so createDescriptor falls back to the plain
				// descriptor for it.
				return false;
			}
			
			else if (PROPERTY_NODE_VISIBILITY.equals(id)) {
				if (instance != null) {
					// The toggle check is given the current state: true when the VISIBILITY
					// attribute is exactly "invisible".
					if (ToggleNodeVisibility.isPossible((ChangeableInstance) instance, getCastedModel().getID(), "invisible".equals(getCastedModel().getUserAttributeValue("VISIBILITY"))))
						changeable = true;
				}
				else {
					if (ToggleNodeVisibility.isPossible(template, getCastedModel().getID(), "invisible".equals(getCastedModel().getUserAttributeValue("VISIBILITY"))))
						changeable = true;
				}
				return changeable;
			}
			
			else if (PROPERTY_GROUP_NAME.equals(id)) {
				// A node without a group name skips this id, so group name adds nothing to the
				// set.
				if (getCastedModel().getGroupName() == null)
					continue;
				String nodeGroupName = getCastedModel().getGroupName();
				ParameterRef[] nodeGroupNameParamBindings = SystemDataTools.findParameterReferences(nodeGroupName);
				if (nodeGroupNameParamBindings.length == 0)
					properties.add(NodeProperty.GROUP_NAME);
			}
			
			else if (PROPERTY_GROUP_EXECUTION_CONTEXT.equals(id))
				properties.add(NodeProperty.GROUP_EXECUTION_CONTEXT);
			
			else if (PROPERTY_DELEGATION_RECIPIENTS.equals(id)) {
				if (instance != null) {
					// The delegation id is judged alone, by whether an update of the SchedulerData
					// plugin entry is possible. A new empty plugin data object stands for the new
					// value in this check.
					if (UpdatePluginDataContainer.isPossible((ChangeableInstance) instance, getCastedModel(), "SchedulerData", "SchedulerData", new DefaultPluginData("SchedulerData")))
						changeable = true;
				}
				else {
					if (UpdatePluginDataContainer.isPossible(template, getCastedModel(), "SchedulerData", "SchedulerData", new DefaultPluginData("SchedulerData")))
						changeable = true;
				}
				return changeable;
			}

			else if (PROPERTY_ENQUIRY_RECIPIENTS.equals(id)) {
				if (instance != null) {
					if (UpdatePluginDataContainer.isPossible((ChangeableInstance) instance, getCastedModel(), "Enquiry", "Enquiry", new DefaultPluginData("Enquiry")))
						changeable = true;
				}
				else {
					if (UpdatePluginDataContainer.isPossible(template, getCastedModel(), "Enquiry", "Enquiry", new DefaultPluginData("Enquiry")))
						changeable = true;
				}
				return changeable;
			}

			else if (PROPERTY_USER_ATTRIBUTES.equals(id))
				properties.add(NodeProperty.USER_ATTRIBUTE);
			
			else
				return false;
						
		}
		
		// One UpdateNode check covers every collected property. If the set is empty, the result
		// depends only on what UpdateNode.isPossible returns for an empty array.
		if (instance != null) {
			if (UpdateNode.isPossible((ChangeableInstance) instance, getCastedModel(), properties.toArray(new NodeProperty[0])))
				changeable = true;
		}
		else {
			if (UpdateNode.isPossible(template, getCastedModel(), properties.toArray(new NodeProperty[0])))
				changeable = true;
		}

		return changeable;
	}

	// Refreshes the model with the regarding element in the given new template.
	@Override
	protected void refreshModel(Template newTemplate) {
		// The node is looked up by its ID in the new template. The template is set before the
		// model, so code that runs on setModel already sees the new template.
		Node newModel = newTemplate.getNode(getCastedModel().getID());
		setTemplate(newTemplate);
		setModel(newModel);
	}

}
