/*
 * Wraps another ActivityInstance and answers each method it declares by forwarding to that
 * instance, except getGUIContextID, which returns the ID given at construction instead. Callers
 * see the same activity data, parameters, plugins and user attributes, tagged with a different GUI
 * context ID. The wrapper holds no state besides its two final fields, so both reads and writes go
 * straight to the wrapped instance.
 */
package de.bellero.adept2.model.runtimeenvironment.guicontext;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A special wrapper for ActivityInstance objects that contains a GUI context ID.
 */
@Deprecated
public class GUIContextActivityInstance implements ActivityInstance {
    private static final long serialVersionUID = -673565086525859668L;
    /**
     * The instance that every call but getGUIContextID is forwarded to; it is final, so one
     * wrapper always speaks for the same activity.
     */
    protected final ActivityInstance wrapped;
    /**
     * Takes the place of the wrapped instance's own GUI context ID, which is never consulted.
     */
    protected final String guiContextID;

    /**
     * Neither argument is checked. A null wrapped instance makes each forwarded call throw
     * NullPointerException while getGUIContextID still works, and a null ID is returned as is.
     */
    public GUIContextActivityInstance(ActivityInstance wrapped, String guiContextID) {
        this.wrapped = wrapped;
        this.guiContextID = guiContextID;
    }

    // interface of the wrapped activity starts here

    @Override
    public UUID getID() {
        // The wrapper reports the wrapped instance's ID, so wrapper and wrapped share one identity
        // as far as getID is concerned.
        return wrapped.getID();
    }

    @Override
    public String getExecutableComponentName() {
        return wrapped.getExecutableComponentName();
    }

    @Override
    public String getOperationName() {
        return wrapped.getOperationName();
    }

    @Override
    public String getConfigurationName() {
        return wrapped.getConfigurationName();
    }

    @Override
    public String getActivityName() {
        return wrapped.getActivityName();
    }

    @Override
    public String getDescription() {
        return wrapped.getDescription();
    }

    @Override
    public String getImplementationClass() {
        return wrapped.getImplementationClass();
    }

    @Override
    public List<String> getClassPath() {
        // Whatever list the wrapped instance returns is handed out unchanged; nothing is copied
        // here.
        return wrapped.getClassPath();
    }

    @Override
    public boolean isSingleton() {
        return wrapped.isSingleton();
    }

    @Override
    public byte[] getSystemComponent() {
        return wrapped.getSystemComponent();
    }

    @Override
    public String getGUIContextID() {
        // The only method that does not forward: the constructor's ID wins even if the wrapped
        // instance carries another one.
        return guiContextID;
    }

    @Override
    public ExecutionControlProperties getExecutionControlProperties() {
        return wrapped.getExecutionControlProperties();
    }

    @Override
    public boolean supportsViewOnly() {
        return wrapped.supportsViewOnly();
    }

    @Override
    public UUID getIconID() {
        return wrapped.getIconID();
    }

    @Override
    public ActivityConfiguration getConfiguration() {
        return wrapped.getConfiguration();
    }

    @Override
    public Set<ProcessModelParameter> getParameters(ActivityConstants.AccessType type) {
        return wrapped.getParameters(type);
    }

    @Override
    public ProcessModelParameter getParameter(String parameterName, ActivityConstants.AccessType type) {
        return wrapped.getParameter(parameterName, type);
    }

    @Override
    public Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> getAttributeOrigins() {
        return wrapped.getAttributeOrigins();
    }

    @Override
    public Map<ActivityConstants.ActivityModelEntityType, List<String>> getSeparatedClassPaths() {
        return wrapped.getSeparatedClassPaths();
    }

    @Override
    public EBPType getType() {
        return wrapped.getType();
    }

    @Override
    public String getProcessTemplateName() {
        return wrapped.getProcessTemplateName();
    }

    @Override
    public String getProcessInstanceName() {
        return wrapped.getProcessInstanceName();
    }

    @Override
    public UUID getProcessInstanceLogID() {
        return wrapped.getProcessInstanceLogID();
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public ParameterDataContext getAttachedDataContext() {
        return wrapped.getAttachedDataContext();
    }

    @Override
    public Map<String, Set<String>> getSupportedPlugins() {
        return wrapped.getSupportedPlugins();
    }

    @Override
    public Map<String, PluginData> getPluginDatas() {
        return wrapped.getPluginDatas();
    }

    @Override
    public PluginData getPluginData(String pluginID) {
        return wrapped.getPluginData(pluginID);
    }

    @Override
    public String getUserAttributeValue(String attributeName) {
        return wrapped.getUserAttributeValue(attributeName);
    }

    @Override
    public void setUserAttributeValue(String attributeName, String attributeValue) {
        // Writes go to the wrapped instance, so the new value is visible to any other holder of
        // that instance and through getUserAttributes of either object.
        wrapped.setUserAttributeValue(attributeName, attributeValue);
    }

    @Override
    public void removeUserAttributeValue(String attributeName) {
        // Removal likewise acts on the wrapped instance's attributes; the wrapper keeps no copy.
        wrapped.removeUserAttributeValue(attributeName);
    }

    @Override
    public Map<String, String> getUserAttributes() {
        return wrapped.getUserAttributes();
    }

}
