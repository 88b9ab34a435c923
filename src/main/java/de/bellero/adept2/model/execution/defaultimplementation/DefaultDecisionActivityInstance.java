package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.DecisionActivityInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.HashCalc;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Decision activity that holds its possible paths as DecisionStatements keyed by decision ID,
 * together with the parameter the decision is based on.
 */
public class DefaultDecisionActivityInstance extends DefaultActivityInstance implements DecisionActivityInstance {

    private static final long serialVersionUID = -8098470707919846985L;
    protected ProcessModelParameter     decisionParameter;
    /**
     * Key is DecisionStatement.getDecisionID(). If two statements share an ID, the later one
     * replaces the earlier.
     */
    protected HashMap<Long, DecisionStatement> decisionStatements;

    /**
     * Most privileged constructor.
     * 
     * @param id
     *            The {@link UUID} identifying the {@link DecisionActivityInstance} to be created.
     * @param processTypeName
     *            The process type the {@link DecisionActivityInstance} belongs to.
     * @param processTemplateVersion
     *            The process version identifier the {@link DecisionActivityInstance} belongs to. If there is no version defined, it should be "".
     * @param processTemplateName
     *            The process template name the {@link DecisionActivityInstance} belongs to.
     * @param processInstanceName
     *            The process instance name the {@link DecisionActivityInstance} belongs to.
     * @param executableComponentName
     *            The name of the {@link ExecutableComponent} the {@link DecisionActivityInstance} is instantiated from.
     * @param operationName
     *            The name of the {@link Operation} the {@link DecisionActivityInstance}'s {@link ActivityModel} is contained in.
     * @param configurationSetName
     *            The name of the {@link Configuration} the {@link DecisionActivityInstance} is configured with.
     * @param activityName
     *            The name of the {@link ActivityModel} the {@link DecisionActivityInstance} is instantiated from.
     * @param name
     *            The {@link DecisionActivityInstance}'s display name (usually the same as the {@link ActivityModel}'s).
     * @param description
     *            The {@link DecisionActivityInstance}'s description (usually the same as the {@link ActivityModel}'s).
     * @param implementationClass
     *            The {@link DecisionActivityInstance}'s implementation class (usually the same as the {@link ActivityModel}'s).
     * @param separatedTypeSpecificClassPaths
     *            The ClassPaths the {@link ActivityModel} defines.
     * @param classLoaderUsage
     *            The {@link ClassLoaderUsage} the {@link ActivityModel} uses.
     * @param systemComponentSignature
     *            The signature of the system component - to be validated before trying to use a signature.
     * @param guiContextId
     *            The GuiContextID of the {@link AbstractActivity}.
     * @param executionControlProperties
     *            The {@link ExecutionControlProperties} used when executing this activity.
     * @param supportsViewOnly
     *            Whether the {@link DecisionActivityInstance} supports view-only mode.
     * @param iconId
     *            The ID of the {@link ActivityModel}'s icon (null if not explicitly defined by the user).
     * @param locallyChangedAttributes
     *            The mapping describing which attributes have been changed on the Instance level.
     * @param configuration
     *            The parameters the {@link DecisionActivityInstance} gets from its ConfigurationSet.
     * @param inputParameters
     *            The {@link DecisionActivityInstance}'s input parameters.
     * @param outputParameters
     *            The {@link DecisionActivityInstance}'s output parameters.
     * @param attachedDataContext
     *            The {@link DecisionActivityInstance}'s attached {@link DataContainer}. It contains all parameters the attached
     *            {@link DecisionActivityInstance} knows.
     * @param groupName
     *            The {@link DecisionActivityInstance}'s activity group.
     * @param groupExecutionContext
     *            The {@link DecisionActivityInstance}'s groupExecutionContext.
     * @param pluginData
     *            A {@link PluginDataContainer} for custom plugin data.
     * @param userDefinedProperties
     *            The userAttributes, may be null.
     * @param decisionParameter
     *            The parameter on which the decision path is based.
     * @param allPossibleDecisions
     *            All possible paths this activity could take.
     * 
     */
    public DefaultDecisionActivityInstance(UUID id, String processTypeName, String processTemplateVersion, String processTemplateName,
            String processInstanceName, String executableComponentName, String operationName, String configurationSetName, String activityName, String name,
            String description, String implementationClass, Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedTypeSpecificClassPaths,
            ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextId, ExecutionControlProperties executionControlProperties,
            boolean supportsViewOnly, UUID iconId, Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> locallyChangedAttributes,
            ActivityConfiguration configuration, Collection<ProcessModelParameter> inputParameters, Collection<ProcessModelParameter> outputParameters,
            ParameterDataContext attachedDataContext, String groupName, String groupExecutionContext, PluginDataContainer pluginData,
            Map<String, String> userDefinedProperties, ProcessModelParameter decisionParameter, Collection<DecisionStatement> allPossibleDecisions) {

        // The ActivityConfiguration is passed as a Configuration, so the superclass wraps it again
        // in a new DefaultActivityConfiguration.
        super(id, processTypeName, processTemplateVersion, processTemplateName, processInstanceName, executableComponentName, operationName,
                configurationSetName, activityName, name, description, implementationClass, separatedTypeSpecificClassPaths, classLoaderUsage,
                systemComponentSignature, guiContextId, executionControlProperties, supportsViewOnly, iconId, locallyChangedAttributes, configuration,
                inputParameters, outputParameters, attachedDataContext, groupName, groupExecutionContext, pluginData, userDefinedProperties);

        // allPossibleDecisions must not be null, since it is iterated directly. An empty
        // collection yields an instance with no decision IDs.
        setAllDecisionStatements(allPossibleDecisions);
        setDecisionParameter(decisionParameter);
    }

    /**
     * Copy Constructor.
     * 
     * @param activity
     *            The {@link ActivityInstance} to copy.
     * @param decisionParameter
     *            The parameter on which the decision path is based.
     * @param allPossibleDecisions
     *            All possible paths this activity could take.
     */
    public DefaultDecisionActivityInstance(ActivityInstance activity, ProcessModelParameter decisionParameter, Collection<DecisionStatement> allPossibleDecisions) {

        // The source activity itself is passed as the PluginDataContainer argument. Its READ
        // parameters become the inputs and its WRITE parameters the outputs. The template version
        // comes from the getter, so a missing version arrives as "".
        super(activity.getID(), activity.getProcessType(), activity.getProcessTemplateVersion(), activity.getProcessTemplateName(),
                activity.getProcessInstanceName(), activity.getExecutableComponentName(), activity.getOperationName(), activity.getConfigurationName(),
                activity.getActivityName(), activity.getName(), activity.getDescription(), activity.getImplementationClass(),
                activity.getSeparatedClassPaths(), activity.getClassLoaderUsage(), activity.getSystemComponent(), activity.getGUIContextID(),
                activity.getExecutionControlProperties(), activity.supportsViewOnly(), activity.getIconID(), activity.getAttributeOrigins(),
                activity.getConfiguration(), activity.getParameters(ActivityConstants.AccessType.READ), activity.getParameters(ActivityConstants.AccessType.WRITE),
                activity.getAttachedDataContext(), activity.getGroupName(), activity.getGroupExecutionContext(), activity, activity.getUserAttributes());

        // Statements are re-read from the given collection, not from the source activity.
        setAllDecisionStatements(allPossibleDecisions);
        setDecisionParameter(decisionParameter);
    }

    @Override
    public long[] getDecisionIDs() {
        // IDs come out in HashMap iteration order, not in the order the statements were given.
        long[] result = new long[decisionStatements.values().size()];
        int i = 0;
        for (DecisionStatement d : decisionStatements.values()) {
            result[i++] = d.getDecisionID();
        }
        return result;
    }

    @Override
    public String getDecisionLabel(long decisionID) {
        // An unknown decisionID makes get return null, and the call then throws a
        // NullPointerException. The same applies to getDecisionStatement.
        return decisionStatements.get(decisionID).getDecisionLabel();
    }

    @Override
    public String getDecisionStatement(long decisionID) {
        return decisionStatements.get(decisionID).getDecisionStatement();
    }

    @Override
    public ProcessModelParameter getDecisionParameter() {
        return this.decisionParameter;
    }

    private void setDecisionParameter(ProcessModelParameter decisionParameter) {
        this.decisionParameter = decisionParameter;
    }

    @Override
    public Map<Long, DecisionStatement> getDecisionStatements() {
        // This is a read-only view, not a copy. It reflects the internal map but cannot change it.
        return Collections.unmodifiableMap(this.decisionStatements);
    }

    private void setAllDecisionStatements(Collection<DecisionStatement> decisionStatements) {
        // Each call replaces the map with a fresh one, so statements never carry over from an
        // earlier call.
        this.decisionStatements = new HashMap<Long, DecisionStatement>();
        for (DecisionStatement d : decisionStatements) {
            this.decisionStatements.put(d.getDecisionID(), d);
        }
    }

    @Override
    public boolean subEquals(Object obj) {
        boolean ret = super.subEquals(obj);

        if (!ret) {
            return ret;
        }

        // obj is cast to this concrete class and its fields are read directly. Any object reaching
        // this point must be a DefaultDecisionActivityInstance.
        DefaultDecisionActivityInstance other = (DefaultDecisionActivityInstance) obj;

        // Map equality already compares every statement by ID. The checks below compare IDs,
        // labels and statement text explicitly.
        ret &= HashCalc.equals(this.decisionParameter, other.decisionParameter);
        ret &= HashCalc.equals(this.decisionStatements, other.decisionStatements);

        if (!ret) {
            return ret;
        }

        // Compare the decisions one by one
        long[] decIds = getDecisionIDs();
        // Arrays.equals is order-sensitive. The IDs are compared in each map's iteration order.
        ret &= Arrays.equals(decIds, other.getDecisionIDs());
        if (!ret) {
            return ret;
        }

        // Stops at the first decision whose label or statement text differs.
        for (long decId : decIds) {
            ret &= HashCalc.equals(getDecisionLabel(decId), other.getDecisionLabel(decId));
            ret &= HashCalc.equals(getDecisionStatement(decId), other.getDecisionStatement(decId));

            if (!ret) {
                return ret;
            }
        }

        return ret;
    }

    @Override
    public int subHashCode() {
        // Only the parameter and the map are hashed. Both are required to be equal in subEquals,
        // so equal objects get equal hashes.
        HashCalc hash = new HashCalc(getClass());

        hash.feed(super.subHashCode());

        hash.feed(this.decisionParameter);
        hash.feed(this.decisionStatements);

        return hash.hashCode();
    }
}
