/*
 * Holds the editable state of an activity in the plug-and-play wizard and builds the resulting
 * activity from it. The constructor seeds the class path, the regular and test configurations and,
 * for decision activities, the decision statements and the decision IDs per outgoing control or
 * loop edge. The seed comes from the existing activity if one is given, otherwise from the
 * template. Wizard pages then change this state through the getters and setters. createChangedEBP
 * merges it with the attributes of the existing activity or the template, and wraps the result as
 * a decision activity when the decision rules apply.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp.data.defaultimplementation;

import static de.bellero.adept2.model.globals.ProcessConstants.IDENTIFIER_ID_DECISION;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_CONTROL;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_LOOP;

import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.NodePnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * Basic implementation
 *
 */
public class DefaultActivityPnPWizardData extends DefaultEBPPnPWizardData implements ActivityPnPWizardData
{

	/**
	 * Class path entries of the ATD entity type; createChangedEBP writes this list into the ATD
	 * slot of the separated class paths.
	 */
	protected List<String>							classPath;

	/**
	 * Selects which of the two configurations getConfiguration hands to the pages; false means the
	 * regular one.
	 */
	protected boolean								editTestConfiguration;

	protected ChangeableActivityConfiguration		activityConfiguration;

	protected ChangeableActivityConfiguration		activityTestConfiguration;

	/**
	 * Starts as an empty immutable map, so activities that are not decision activities report no
	 * edge assignments.
	 */
	protected Map<Long, long[]>						decisionIDsForEdgeCode	= Collections.emptyMap();

	/**
	 * Starts as an empty immutable list for the same reason as decisionIDsForEdgeCode.
	 */
	protected List<DecisionStatement>				decisionStatements		= Collections.emptyList();

	/**
	 * The existing activity, or null for a new one; replaceActivity can swap it after
	 * construction.
	 */
	protected Activity								activity;

	/**
	 *
	 * @param activityTemplate The activity template providing the defaults (used if no activity exists).
	 * @param ebp The existing activity or null.
	 * @param nodeData The data of the node the activity belongs to.
	 */
	public DefaultActivityPnPWizardData(ActivityTemplate activityTemplate, Activity ebp, NodePnPWizardData nodeData)
	{
		super(activityTemplate, ebp, nodeData);
		activity = ebp;

		// Template and node are read only to find the outgoing edges of this node when the
		// activity is a decision activity.
		Template processTemplate = nodeData.getProcessTemplate();
		Node node = nodeData.getNode();

		//
		// Class path
		//
		if(ebp == null)
		{
			// A new activity takes its class path from the ATD entry of the template's separated
			// class paths.
			classPath = activityTemplate.getSeparatedClassPaths().get(ActivityModelEntityType.ATD);
			//
			// Configurations
			//
			activityConfiguration = new EventFiringActivityConfiguration(activityTemplate.getConfiguration(), this);
			// With no existing activity, the regular and the test configuration are both built
			// from the template's getConfiguration().
			activityTestConfiguration = new EventFiringActivityConfiguration(activityTemplate.getConfiguration(), this);
		}
		else
		{
			classPath = activity.getSeparatedClassPaths().get(ActivityModelEntityType.ATD);
			//
			// Configurations
			//
			activityConfiguration = new EventFiringActivityConfiguration(activity.getConfiguration(), this);
			// An existing activity supplies its own test configuration, so the two configurations
			// can start with different entries.
			activityTestConfiguration = new EventFiringActivityConfiguration(activity.getTestConfiguration(), this);
		}

		// The fixed-entry guard is the outer layer, so a write it rejects never reaches the
		// event-firing configuration inside it.
		activityConfiguration = new IgnoreFixedChangeableActivityConfiguration(activityConfiguration);
		activityTestConfiguration = new IgnoreFixedChangeableActivityConfiguration(activityTestConfiguration);

		//
		// Decisions
		//
		if(ebp instanceof DecisionActivity)
		{
			DecisionActivity decisionActivity = ((DecisionActivity) activity);
			Map<Long, long[]> idsForEdges = new HashMap<Long, long[]>();

			// The statements are copied out of the activity's map values into a read-only list, so
			// the list order follows that map's iteration order.
			decisionStatements = Collections.unmodifiableList(new ArrayList<DecisionStatement>(decisionActivity.getDecisionStatements().values()));

			// Control successors come first and loop successors second; every successor of either
			// kind gets a map entry keyed by the connecting edge's code.
			for(int succ : processTemplate.getSuccByEdgeType(node.getID(), new EdgeType[] { ET_CONTROL }))
			{
				Edge edge = processTemplate.getEdge(node.getID(), succ, ET_CONTROL);
				long[] assignedIDs = decisionActivity.getDecisionID(edge.getEdgeCode());
				// An edge with no assigned decision IDs gets an empty array rather than null, so
				// every key has an iterable value.
				if(assignedIDs == null)
				{
					assignedIDs = new long[0];
				}
				idsForEdges.put(edge.getEdgeCode(), assignedIDs);
			}

			for(int succ : processTemplate.getSuccByEdgeType(node.getID(), new EdgeType[] { ET_LOOP }))
			{
				Edge edge = processTemplate.getEdge(node.getID(), succ, ET_LOOP);
				long[] assignedIDs = decisionActivity.getDecisionID(edge.getEdgeCode());
				if(assignedIDs == null)
				{
					assignedIDs = new long[0];
				}
				idsForEdges.put(edge.getEdgeCode(), assignedIDs);
			}

			decisionIDsForEdgeCode = Collections.unmodifiableMap(idsForEdges);
		}

		// The data is marked as changed, so the result differs from the original even if the user
		// edits nothing.
		if(ebp != null && activityTemplate != null && !ebp.getID().equals(activityTemplate.getID()))
		{
			// the activity is based on a different template than the given one
			ebpChanged = true;
		}

	}

	@Override
	public String getActivityName()
	{
		// The name always comes from the template, even for an existing activity; with no template
		// it is the empty string.
		return activityTemplate != null ? activityTemplate.getActivityName() : "";
	}

	/**
	 * @return The original activity which was to be exchanged by the one returned at the end of the wizard (may be null for new).
	 */
	@Override
	public Activity getOriginalEBP()
	{
		return activity;
	}

	@Override
	public List<String> getClassPath()
	{
		// Returns a copy, so callers cannot change the stored list without setClassPath.
		return new ArrayList<String>(classPath);
	}

	@Override
	public void setClassPath(List<String> classPath)
	{
		ArgChecks.noNulls(classPath, "classPath");
		// The argument is copied, so later changes to the caller's list do not reach this object.
		this.classPath = new ArrayList<String>(classPath);
	}

	@Override
	public ChangeableActivityConfiguration getConfiguration()
	{
		// The pages always edit through this method, so the flag decides which configuration their
		// edits land in.
		return editTestConfiguration ? activityTestConfiguration : activityConfiguration;
	}

	@Override
	public void setEditTestConfiguration(boolean editTestConfiguration)
	{
		this.editTestConfiguration = editTestConfiguration;
		// Pages are told the configuration changed, because getConfiguration now returns the other
		// object.
		fireEvent(PnPWizardChangeType.CONFIGURATION_CHANGED, null);
	}

	@Override
	public boolean getEditTestConfiguration()
	{
		return editTestConfiguration;
	}

	@Override
	public void replaceActivity(Activity replacement)
	{
		// Only the reference changes; class path, configurations and decision data keep the values
		// taken at construction.
		activity = replacement;
	}

	@Override
	public Activity createChangedEBP()
	{

		//
		// Initialize parameter data.
		//

		ModellingClientService mcService = Activator.getDefault().getModellingClientService();
		// Each attribute below comes from the existing activity when isExistingEBP() is true,
		// otherwise from the template.
		UUID id = isExistingEBP() ? activity.getID() : activityTemplate.getID();
		String executableComponentName = isExistingEBP() ? activity.getExecutableComponentName() : activityTemplate.getExecutableComponentName();
		String operationName = isExistingEBP() ? activity.getOperationName() : activityTemplate.getOperationName();
		String configurationName = isExistingEBP() ? activity.getConfigurationName() : activityTemplate.getConfigurationName();
		String activityName = isExistingEBP() ? activity.getActivityName() : activityTemplate.getActivityName();
		String description = isExistingEBP() ? activity.getDescription() : activityTemplate.getDescription();
		String implementationClass = isExistingEBP() ? activity.getImplementationClass() : activityTemplate.getImplementationClass();
		// The ATD entry of the map is then replaced by the wizard's class path; the other entity
		// types keep their values.
		Map<ActivityModelEntityType, List<String>> separatedClassPaths = isExistingEBP() ? activity.getSeparatedClassPaths() : activityTemplate
				.getSeparatedClassPaths();
		// override the class path
		separatedClassPaths.put(ActivityModelEntityType.ATD, classPath);
		ClassLoaderUsage classLoaderUsage = isExistingEBP() ? activity.getClassLoaderUsage() : activityTemplate.getClassLoaderUsage();
		byte[] systemComponentSignature = isExistingEBP() ? activity.getSystemComponent() : activityTemplate.getSystemComponent();
		String guiContextID = isExistingEBP() ? activity.getGUIContextID() : activityTemplate.getGUIContextID();
		boolean viewOnly = isExistingEBP() ? activity.supportsViewOnly() : activityTemplate.supportsViewOnly();
		boolean testMode = isExistingEBP() ? activity.supportsTestExecution() : activityTemplate.supportsTestExecution();
		UUID iconID = isExistingEBP() ? activity.getIconID() : activityTemplate.getIconID();
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins = isExistingEBP() ? activity.getAttributeOrigins()
				: activityTemplate.getAttributeOrigins();
		ParameterChangePolicy parameterChangePolicy = isExistingEBP() ? activity.getParameterChangePolicy() : activityTemplate
				.getParameterChangePolicy();
		// The chosen source object is passed on as the plugin data container of the new activity.
		PluginDataContainer ebpOrTemplate = isExistingEBP() ? activity : activityTemplate;
		Map<String, String> userAttributes = isExistingEBP() ? activity.getUserAttributes() : activityTemplate.getUserAttributes();

		// Both configuration fields are passed directly, so the regular and the test configuration
		// both go into the activity whatever editTestConfiguration is set to.
		Activity createdActivity = mcService.getProcessModelFactory().createActivity(id, executableComponentName, operationName, configurationName,
				activityName, description, implementationClass, separatedClassPaths, classLoaderUsage, systemComponentSignature, guiContextID,
				getExecutionControlProperties(), viewOnly, testMode, iconID, attributeOrigins, activityConfiguration, activityTestConfiguration,
				parameterChangePolicy, getParameters(AccessType.READ), getParameters(AccessType.WRITE), ebpOrTemplate, userAttributes);

		//
		// Check whether decisions have to be kept
		//
		// So as to create a decision activity
		//  1) either the original activity has to be a decision activity or
		//  2) the provided activity template has to be marked as decision (new default activity)
		//
		if((isExistingEBP() && (activity instanceof DecisionActivity)) || (activityTemplate != null)
				&& "true".equals(activityTemplate.getUserAttributeValue("decision")))
		{
			// The decision branch is entered for an existing decision activity, or for any
			// template whose user attribute "decision" equals "true".
			ProcessModelParameter decisionParameter = null;
			// try to find the decision parameter of the original activity
			if(isExistingEBP() && (activity instanceof DecisionActivity) && ((DecisionActivity) activity).getDecisionParameter() != null)
			{
				// The original decision parameter is matched by name among the current write
				// parameters; if that name no longer exists, the result is null and the fallback
				// below runs.
				decisionParameter = getParameter(((DecisionActivity) activity).getDecisionParameter().getName(), AccessType.WRITE);
			}

			// if no decision parameter could be found in the original activity, use an integer write parameter with the decision identifier
			if(decisionParameter == null)
			{
				// find alternative write parameter
				for(ProcessModelParameter parameter : writeParameters.values())
				{
					// Fallback: the first INTEGER write parameter, in the iteration order of
					// writeParameters, whose identifier ID is the decision identifier.
					if(parameter.getDataType() == AdeptDataType.INTEGER && parameter.getIdentifierID().equals(IDENTIFIER_ID_DECISION))
					{
						decisionParameter = parameter;
						break;
					}
				}

				// throw an exception immediately, if no decision parameter could be found
				if(decisionParameter == null)
				{
					// Building a decision activity without a decision parameter is refused
					// outright rather than producing a half-built activity.
					throw new RuntimeException("No parameter could be found in the activity template which could be used as decision parameter.");
				}
			}

			//
			// Create mapping from edge codes to DecisionStatements
			//
			Map<Long, Long> edgeCodesForDecisionIDs = new HashMap<>();

			// The edge-to-IDs map is inverted: {7 -> [1, 2], 9 -> [3]} gives {1 -> 7, 2 -> 7, 3 ->
			// 9}. If one ID appears under two edges, whichever entry is visited last wins.
			for(Entry<Long, long[]> idsForEdge : decisionIDsForEdgeCode.entrySet())
			{
				for(long decisionID : idsForEdge.getValue())
				{
					edgeCodesForDecisionIDs.put(decisionID, idsForEdge.getKey());
				}
			}

			Map<Long, Collection<DecisionStatement>> decisionMapping = new HashMap<>();

			// Statements are grouped by the edge code of their decision ID. With the map above,
			// statements with IDs 1, 2 and 3 become {7 -> {s1, s2}, 9 -> {s3}}.
			for(DecisionStatement stmt : decisionStatements)
			{
				long decisionID = stmt.getDecisionID();
				Long edgeCode = edgeCodesForDecisionIDs.get(decisionID);
				// A statement whose decision ID is assigned to no edge is left out of the mapping.
				if(edgeCode != null)
				{
					Collection<DecisionStatement> collection = decisionMapping.get(edgeCode);
					if(collection == null)
					{
						// Each edge code gets a HashSet, so statements that are equal by their
						// equals/hashCode collapse into one entry.
						collection = new HashSet<DecisionStatement>();
					}
					collection.add(stmt);
					decisionMapping.put(edgeCode, collection);
				}
			}

			//
			// Create decision activity
			//
			return mcService.getProcessModelFactory().createDecisionActivity(createdActivity, decisionParameter, decisionMapping);
		}

		// Without the decision conditions, the plain activity is returned unchanged.
		return createdActivity;

	}

	@Override
	public String getExecutableComponentName()
	{
		// Same source choice as createChangedEBP, so these getters agree with the activity that
		// will be built.
		return isExistingEBP() ? activity.getExecutableComponentName() : activityTemplate.getExecutableComponentName();
	}

	@Override
	public String getOperationName()
	{
		return isExistingEBP() ? activity.getOperationName() : activityTemplate.getOperationName();
	}

	public ExecutionControlProperties getExecutionControlProperties()
	{
		// Public without @Override; createChangedEBP uses it for the execution control properties
		// of the new activity.
		return isExistingEBP() ? activity.getExecutionControlProperties() : activityTemplate.getExecutionControlProperties();
	}

	@Override
	public Map<Long, long[]> getDecisionIDsForEdgeCode()
	{
		// Returns the read-only map stored by the constructor or by setDecisionIDsForEdgeCode.
		return decisionIDsForEdgeCode;
	}

	@Override
	public List<DecisionStatement> getDecisionStatements()
	{
		return decisionStatements;
	}

	@Override
	public void setDecisionIDsForEdgeCode(Map<Long, long[]> newMap)
	{
		// Wrapped read-only and marked as changed; unlike setEditTestConfiguration, no change
		// event is fired here.
		decisionIDsForEdgeCode = Collections.unmodifiableMap(newMap);
		ebpChanged = true;
	}

	@Override
	public void setDecisionStatements(List<DecisionStatement> newList)
	{
		// Same pattern as setDecisionIDsForEdgeCode: a read-only wrapper plus the changed flag.
		decisionStatements = Collections.unmodifiableList(newList);
		ebpChanged = true;
	}

	/**
	 * Decorator around a configuration that refuses, and logs, writes to entries the wrapped
	 * configuration reports as fixed; reads are forwarded unchanged.
	 */
	@SuppressWarnings("ucd")
	class IgnoreFixedChangeableActivityConfiguration implements ChangeableActivityConfiguration
	{

		private static final long				serialVersionUID	= -2442965544081133439L;

		/**
		 * Every call ends up here; the wrapper keeps no entries of its own.
		 */
		private final ChangeableActivityConfiguration	wrapped;

		public IgnoreFixedChangeableActivityConfiguration(ChangeableActivityConfiguration wrapped)
		{
			// The argument is checked at construction, so a missing delegate fails here and not on
			// the first forwarded call.
			ArgChecks.notNull(wrapped, "wrapped");
			this.wrapped = wrapped;
		}

		/**
		 * Returns true when the entry may be written; for a fixed entry it logs a severe message
		 * naming the node ID and node name, and returns false.
		 */
		private boolean checkFixed(String entryName)
		{
			if(isFixed(entryName))
			{
				String msg = "The configuration entry '%s' is fixed and may not be changed (activity on node #%d '%s').";
				msg = String.format(msg, entryName, nodeData.getNode().getID(), nodeData.getName());
				LoggerTools.getLogger(this).severe(msg);
				return false;
			}
			return true;
		}

		@Override
		public void setFromInputParameter(String entryName, String inputParameterName)
		{
			// A fixed entry is left untouched and the call returns silently; the caller learns of
			// it only through the log.
			if(!checkFixed(entryName))
			{
				return;
			}
			wrapped.setFromInputParameter(entryName, inputParameterName);
		}

		@Override
		public void setFromProcessConfiguration(String entryName, String configurationEntry)
		{
			if(!checkFixed(entryName))
			{
				return;
			}
			wrapped.setFromProcessConfiguration(entryName, configurationEntry);
		}

		@Override
		public void setString(String entryName, String value)
		{
			if(!checkFixed(entryName))
			{
				return;
			}
			wrapped.setString(entryName, value);
		}

		@Override
		public String fromInputParameter(String entryName)
		{
			// Read accessors pass straight through; only three setters consult isFixed.
			return wrapped.fromInputParameter(entryName);
		}

		@Override
		public String fromProcessConfiguration(String entryName)
		{
			return wrapped.fromProcessConfiguration(entryName);
		}

		@Override
		public Set<String> getAllEntries()
		{
			return wrapped.getAllEntries();
		}

		@Override
		public Boolean getBoolean(String entryName)
		{
			return wrapped.getBoolean(entryName);
		}

		@Override
		public String getConfigurationID(String entryName)
		{
			return wrapped.getConfigurationID(entryName);
		}

		@Override
		public Date getDate(String entryName)
		{
			return wrapped.getDate(entryName);
		}

		@Override
		public Double getFloat(String entryName)
		{
			return wrapped.getFloat(entryName);
		}

		@Override
		public Long getInteger(String entryName)
		{
			return wrapped.getInteger(entryName);
		}

		@Override
		public String getString(String entryName)
		{
			return wrapped.getString(entryName);
		}

		@Override
		public byte[] getUDT(String entryName)
		{
			return wrapped.getUDT(entryName);
		}

		@Override
		public URI getURI(String entryName)
		{
			return wrapped.getURI(entryName);
		}

		@Override
		public boolean isFixed(String entryName)
		{
			// This answer comes from the wrapped configuration, so checkFixed and callers see the
			// same fixed state.
			return wrapped.isFixed(entryName);
		}

		@Override
		public void remove(String entryName)
		{
			// remove forwards without the fixed-entry check.
			wrapped.remove(entryName);
		}

		@Override
		public void setBoolean(String entryName, boolean value)
		{
			// The typed setters from here on forward directly, without checkFixed, unlike
			// setString and the two source setters.
			wrapped.setBoolean(entryName, value);
		}

		@Override
		public void setDate(String entryName, Date value)
		{
			wrapped.setDate(entryName, value);
		}

		@Override
		public void setFloat(String entryName, double value)
		{
			wrapped.setFloat(entryName, value);
		}

		@Override
		public void setInteger(String entryName, long value)
		{
			wrapped.setInteger(entryName, value);
		}

		@Override
		public void setUDT(String entryName, byte[] value)
		{
			wrapped.setUDT(entryName, value);
		}

		@Override
		public void setURI(String entryName, URI value)
		{
			wrapped.setURI(entryName, value);
		}

	}

}
