/*
 * Holds one activity as placed in a concrete process instance. It adds the process type, template
 * version, template name and instance name, a display name, the attached ParameterDataContext and
 * group data on top of DefaultAbstractActivity. All fields are final and set once in the
 * constructor, and most arguments are passed straight to the superclass. Equality and hashing
 * extend the superclass's subEquals and subHashCode with this class's fields, but leave out the
 * process type and template version.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultAbstractActivity;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.StringTools;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DefaultActivityInstance extends DefaultAbstractActivity<ProcessModelParameter> implements ActivityInstance {

    protected final String        processTypeName;
    protected final String        processTemplateVersion;
    private final String          processTemplateName;
    private final String          processInstanceName;

    private final String          name;
    private final ParameterDataContext dataContext;

    protected final String        groupName;
    protected final String        groupExecutionContext;

    private static final long serialVersionUID = -3249191856749291035L;

    public DefaultActivityInstance(UUID id, String processTypeName, String processTemplateVersion, String processTemplateName, String processInstanceName,
            String executableComponentName, String operationName, String configurationName, String activityName, String name, String description,
            String implementationClass, Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedTypeSpecificClassPaths, ClassLoaderUsage classLoaderUsage,
            byte[] systemComponentSignature, String guiContextId, ExecutionControlProperties executionControlProperties, boolean supportsViewOnly,
            UUID iconId, Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> locallyChangedAttributes, Configuration configuration,
            Collection<ProcessModelParameter> inputParameters, Collection<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext,
            String groupName, String groupExecutionContext, PluginDataContainer pluginData, Map<String, String> userDefinedProperties) {

        // The configuration is wrapped in a new DefaultActivityConfiguration before it reaches the
        // superclass, so the stored configuration is that wrapper and not the object the caller
        // passed in.
        super(id, executableComponentName, operationName, configurationName, activityName, description, implementationClass,
                separatedTypeSpecificClassPaths, classLoaderUsage, systemComponentSignature, guiContextId, executionControlProperties, supportsViewOnly, iconId,
                locallyChangedAttributes, new DefaultActivityConfiguration(configuration), inputParameters, outputParameters, pluginData, userDefinedProperties);

        // Template name, instance name and data context must be non-null. These checks run only
        // after the superclass constructor has finished. The process type, version, display name
        // and group fields may be null.
        ArgChecks.notNull(processTemplateName, "processTemplateName");
        ArgChecks.notNull(processInstanceName, "processInstanceName");
        ArgChecks.notNull(attachedDataContext, "attachedDataContext");

        this.processTypeName = processTypeName;
        this.processTemplateVersion = processTemplateVersion;
        this.processTemplateName = processTemplateName;
        this.processInstanceName = processInstanceName;

        this.name = name;
        this.dataContext = attachedDataContext;

        this.groupName = groupName;
        this.groupExecutionContext = groupExecutionContext;
    }

    @Override
    public String getProcessType() {
        return this.processTypeName;
    }

    @Override
    public String getProcessTemplateVersion() {
        // Whenever StringTools.hasValue rejects the stored version, callers get "" instead of the
        // raw field, so this getter never returns the rejected value itself.
        String ret = "";
        if (StringTools.hasValue(this.processTemplateVersion)) {
            ret = this.processTemplateVersion;
        }
        return ret;
    }

    @Override
    public String getProcessTemplateName() {
        return this.processTemplateName;
    }

    @Override
    public String getProcessInstanceName() {
        return this.processInstanceName;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ParameterDataContext getAttachedDataContext() {
        return this.dataContext;
    }

    @Override
    public String getGroupName() {
        return this.groupName;
    }

    @Override
    public String getGroupExecutionContext() {
        return this.groupExecutionContext;
    }

    @Override
    public String toString() {
        // For example, with name 'Approve', component 'C', operation 'O', activity 'A', instance
        // 'I1' and template 'T', this yields: ActivityInstance 'Approve' for activity 'C#O#A' in
        // process instance 'I1' (template: 'T').
        return String.format("ActivityInstance '%s' for activity '%s#%s#%s' in process instance '%s' (template: '%s').", getName(),
                getExecutableComponentName(), getOperationName(), getActivityName(), getProcessInstanceName(), getProcessTemplateName());
    }

    @Override
    public boolean subEquals(Object obj) {
        boolean ret = super.subEquals(obj);

        // Once the superclass comparison fails, none of this class's fields are checked.
        if (!ret) {
            return ret;
        }

        // This cast relies on a true result from super.subEquals meaning obj is an
        // ActivityInstance; if it were not, the cast would throw ClassCastException.
        ActivityInstance other = (ActivityInstance) obj;

        ret &= HashCalc.equals(getProcessTemplateName(), other.getProcessTemplateName());
        ret &= HashCalc.equals(getProcessInstanceName(), other.getProcessInstanceName());
        ret &= HashCalc.equals(getName(), other.getName());

        // The attached data context is compared only after the three names match, so a mismatch in
        // a name skips that comparison.
        if (!ret) {
            return ret;
        }

        ret &= HashCalc.equals(getAttachedDataContext(), other.getAttachedDataContext());

        if (!ret) {
            return ret;
        }

        // Group name and group execution context are the last fields compared; process type and
        // template version are not compared at all.
        ret &= HashCalc.equals(getGroupName(), other.getGroupName());
        ret &= HashCalc.equals(getGroupExecutionContext(), other.getGroupExecutionContext());

        return ret;
    }

    @Override
    public int subHashCode() {

        // The same fields that subEquals compares are fed here, on top of the superclass hash, so
        // any two objects that subEquals finds equal also get the same hash.
        HashCalc hash = new HashCalc(getClass());

        hash.feed(super.subHashCode());

        hash.feed(getProcessTemplateName());
        hash.feed(getProcessInstanceName());
        hash.feed(getName());
        hash.feed(getAttachedDataContext());

        hash.feed(getGroupName());
        hash.feed(getGroupExecutionContext());

        return hash.hashCode();
    }
}
