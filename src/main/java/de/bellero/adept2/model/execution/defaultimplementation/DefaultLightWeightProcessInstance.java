/*
 * Extends the executable process instance with three values: the UUID of the template it was
 * created from, a fork flag and an embedded flag. The long constructor takes both flags as
 * arguments, and the short one sets them to false. Both pass every other argument unchanged to the
 * superclass. The three values are exposed through the LightWeightProcessInstance getters and are
 * added to subEquals and subHashCode on top of the superclass results.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.HashCalc;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DefaultLightWeightProcessInstance extends DefaultExecutableBusinessProcessInstance implements
                                                                                                LightWeightProcessInstance
{
    private static final long serialVersionUID = 9155491247282760973L;

    /**
     * Protected, unlike the two flags, so subclasses can assign the template ID directly instead
     * of through setTemplateID.
     */
    protected UUID   templateID;
    private boolean  fork;
    private boolean  isEmbedded;

    public DefaultLightWeightProcessInstance(UUID templateId, String processTypeName, String processTemplateVersion,
                                             String processTemplateName, String processInstanceName, String name,
                                             String description, UUID iconId,
                                             ExecutionControlProperties executionControlProperties, Configuration configuration,
                                             Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
                                             ParameterDataContext dataContext, String groupName, String groupExecutionContext,
                                             PluginDataContainer pluginData, Map<String, String> userAttributes, boolean fork, boolean isEmbedded)
    {
        super(processTypeName, processTemplateVersion, processTemplateName, processInstanceName, name, description, iconId,
                executionControlProperties, configuration, inputParameters, outputParameters, dataContext, groupName, groupExecutionContext, pluginData,
                userAttributes);
        // These are set only after super(...) returns, so during the superclass constructor
        // templateID is still null and both flags are false.
        setTemplateID(templateId);
        setFork(fork);
        setEmbedded(isEmbedded);
    }

    public DefaultLightWeightProcessInstance(UUID templateId, String processTypeName, String processTemplateVersion,
                                             String processTemplateName, String processInstanceName, String name,
                                             String description, UUID iconId,
                                             ExecutionControlProperties executionControlProperties, Configuration configuration,
                                             Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
                                             ParameterDataContext dataContext, String groupName, String groupExecutionContext,
                                             PluginDataContainer pluginData, Map<String, String> userAttributes)
    {
        super(processTypeName, processTemplateVersion, processTemplateName, processInstanceName, name, description, iconId,
                executionControlProperties, configuration, inputParameters, outputParameters, dataContext, groupName, groupExecutionContext, pluginData,
                userAttributes);
        setTemplateID(templateId);
        setFork(false);
        setEmbedded(false);
    }

    @Override
    public UUID getTemplateID()
    {
        return templateID;
    }

    /**
     * The setters are package-private, so only classes in this package can change these values
     * after construction.
     */
    void setTemplateID(UUID templateID)
    {
        this.templateID = templateID;
    }

    @Override
    public boolean fork()
    {
        return fork;
    }

    void setFork(boolean fork)
    {
        this.fork = fork;
    }

    @Override
    public boolean isEmbedded()
    {
        return isEmbedded;
    }

    void setEmbedded(boolean embedded)
    {
        isEmbedded = embedded;
    }

    @Override
    public boolean subEquals(Object obj)
    {
        // The superclass comparison runs first, and a mismatch returns at once, so the cast below
        // is only reached after super.subEquals has accepted obj.
        boolean ret = super.subEquals(obj);

        if (!ret)
        {
            return ret;
        }

        // Compares through the interface getters, so the other object's getter results count, not
        // its fields. The template IDs go through HashCalc.equals and the flags through ==.
        LightWeightProcessInstance other = (LightWeightProcessInstance) obj;
        ret &= HashCalc.equals(this.getTemplateID(), other.getTemplateID());
        ret &= (this.fork() == other.fork());
        ret &= (this.isEmbedded() == other.isEmbedded());

        return ret;
    }

    @Override
    public int subHashCode()
    {
        // Seeds with the concrete class, then feeds the superclass sub-hash followed by the same
        // three values that subEquals compares.
        HashCalc hash = new HashCalc(this.getClass());

        hash.feed(super.subHashCode());
        hash.feed(this.getTemplateID());
        hash.feed(this.fork());
        hash.feed(this.isEmbedded());

        return hash.hashCode();
    }
}
