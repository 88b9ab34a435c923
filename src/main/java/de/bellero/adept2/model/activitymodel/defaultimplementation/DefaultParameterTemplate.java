/*
 * Models a parameter template that can sit below a parent template and take any of its values from
 * it. Each getter returns the parent's value when a parent is set and the own value is marked
 * inherited, so a lookup walks up the parent chain until it reaches a template that holds the
 * value itself. One constructor takes explicit values and sets only the non-null ones. The copy
 * constructors take over only the values another template holds itself and clear the rest. The
 * configuration description and the configuration are stored wrapped without a parent, and each
 * read wraps them again around the parent's current object.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of {@link ParameterTemplate}: It offers the usual getters, setters, and
 * removers so that inherited values can be removed.
 * 
 */
public class DefaultParameterTemplate extends AbstractParameterTemplate implements ParameterTemplate {
    private static final long serialVersionUID = -3079414081026266100L;

    /** The parent of this parameter template. */
    protected ParameterTemplate parent;

    /** The origin ID passed to the inherited configuration returned by this parameter template. */
    protected String originID;

    /** The configuration description owned by this parameter template. */
    protected InheritedConfigurationDescription configurationDescription;

    /** The configuration set owned by this parameter template. */
    protected InheritedConfiguration configuration;

    /**
     * Arguments left null are not set, so those values keep whatever state the superclass
     * constructor gave them. The template name is the exception: it is always passed to
     * setTemplateName, which rejects an empty name or one that differs from the parent's.
     */
    public DefaultParameterTemplate(ParameterTemplate parent, String templateName, String templateDescription,
            ActivityConstants.AccessType accessType, String name, String description,
            ProcessConstants.AdeptDataType dataType, String udtName,
            UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue,
            InheritedConfigurationDescription configurationDescription, InheritedConfiguration configuration,
            PluginDataContainer pluginData, Map<String, String> userAttributes) {
        super(pluginData, userAttributes);
        // The parent must be assigned before setTemplateName runs, because the overriding setter
        // compares the name against the parent's.
        this.parent = parent;
        setTemplateName(templateName);
        if (templateDescription != null)
            setTemplateDescription(templateDescription);
        if (accessType != null)
            setAccessType(accessType);
        if (name != null)
            setName(name);
        if (description != null)
            setDescription(description);
        if (dataType != null)
            setDataType(dataType);
        if (udtName != null)
            setUDTName(udtName);
        if (identifierID != null)
            setIdentifierID(identifierID);
        if (isOptional != null)
            setOptional(isOptional);
        if (isVirtual != null)
            setVirtual(isVirtual);
        if (isFailure != null)
            setFailure(isFailure);
        if (defaultValue != null)
            setDefaultValue(defaultValue);

        // Both setters wrap their argument even when it is null, so after construction the two
        // stored fields always hold a wrapper object.
        setConfigurationDescription(configurationDescription);
        setConfiguration(configuration);
    }

    /**
     * Copies from template only the values it holds itself and removes every value that template
     * inherits, so this instance takes those values from parent instead. With a null template
     * every such value except the default value becomes inherited, and the name is taken from
     * parent.
     */
    public DefaultParameterTemplate(ParameterTemplate parent, ParameterTemplate template) {
        // The template itself is handed to the superclass as its first argument. Its user
        // attributes are read only when it is non-null.
        super(template, template != null ? template.getUserAttributes() : null);
        this.parent = parent;

        // template name cannot be inherited
        if (template != null)
            setTemplateName(template.getTemplateName());
        else
            setTemplateName(parent.getTemplateName());

        // For example, if template inherits its template description,
        // isTemplateDescriptionInherited is true. The own value is then removed, and
        // getTemplateDescription later returns the parent's value.
        if ((template != null) && (!template.isTemplateDescriptionInherited()))
            setTemplateDescription(template.getTemplateDescription());
        else
            removeOwnTemplateDescription();

        if ((template != null) && (!template.isAccessTypeInherited()))
            setAccessType(template.getAccessType());
        else
            removeOwnAccessType();

        if ((template != null) && (!template.isNameInherited()))
            setName(template.getName());
        else
            removeOwnName();

        if ((template != null) && (!template.isDescriptionInherited()))
            setDescription(template.getDescription());
        else
            removeOwnDescription();

        if ((template != null) && (!template.isDataTypeInherited()))
            setDataType(template.getDataType());
        else
            removeOwnDataType();

        if ((template != null) && (!template.isUDTNameInherited()))
            setUDTName(template.getUDTName());
        else
            removeOwnUDTName();

        if ((template != null) && (!template.isIdentifierIDInherited()))
            setIdentifierID(template.getIdentifierID());
        else
            removeOwnIdentifierID();

        if ((template != null) && (!template.isOptionalInherited()))
            setOptional(template.isOptional());
        else
            removeOwnOptional();

        if ((template != null) && (!template.isVirtualInherited()))
            setVirtual(template.isVirtual());
        else
            removeOwnVirtual();

        if ((template != null) && (!template.isFailureInherited()))
            setFailure(template.isFailure());
        else
            removeOwnFailure();

        // Only an own default value is copied; when template inherits it, nothing is set here.
        if ((template != null) && (!template.isDefaultValueInherited()))
            setDefaultValue(template.getDefaultValue());

        // Both values are routed through the setters, which wrap them with no parent. With a null
        // template, wrappers around null are stored.
        setConfigurationDescription(template != null ? template.getConfigurationDescription() : null);
        setConfiguration(template != null ? template.getConfiguration() : null);

    }

    /**
     * Delegates first and sets originID afterwards. The delegated setConfiguration does not read
     * originID, and getConfiguration reads it only when called, so the later assignment still
     * takes effect.
     */
    public DefaultParameterTemplate(ParameterTemplate parent, String originID, ParameterTemplate template) {
        this(parent, template);
        this.originID = originID;
    }

    @Override
    public void setTemplateName(String templateName) {
        // Empty names throw before any comparison. With a parent set, any other name is rejected;
        // for example, parent name "A" and argument "B" throw IllegalArgumentException.
        ArgChecks.notEmpty(templateName, "templateName");
        if (parent != null) {
            if (!parent.getTemplateName().equals(templateName)) {
                String msg = "This template's name must be the same as its parent's!";
                throw new IllegalArgumentException(msg);
            }
        }
        super.setTemplateName(templateName);
    }

    @Override
    public String getTemplateDescription() {
        // The parent is consulted only when a parent exists and the own value is marked inherited.
        // Without a parent, the own field is returned even if it is null, and the getters below
        // follow the same pattern.
        if (parent != null && isTemplateDescriptionInherited())
            return parent.getTemplateDescription();
        return this.templateDescription;
    }

    @Override
    public ActivityConstants.AccessType getAccessType() {
        if (parent != null && isAccessTypeInherited())
            return parent.getAccessType();
        return this.accessType;
    }

    @Override
    public String getName() {
        if (parent != null && isNameInherited())
            return parent.getName();
        return this.name;
    }

    @Override
    public String getDescription() {
        if (parent != null && isDescriptionInherited())
            return parent.getDescription();
        return this.description;
    }

    @Override
    public ProcessConstants.AdeptDataType getDataType() {
        if (parent != null && isDataTypeInherited())
            return parent.getDataType();
        return this.dataType;
    }

    @Override
    public String getUDTName() {
        if (parent != null && isUDTNameInherited())
            return parent.getUDTName();
        return this.udtName;
    }

    @Override
    public UUID getIdentifierID() {
        if (parent != null && isIdentifierIDInherited())
            return parent.getIdentifierID();
        return this.identifierID;
    }

    @Override
    public Boolean isOptional() {
        if (parent != null && isOptionalInherited())
            return parent.isOptional();
        return this.isOptional;
    }

    @Override
    public Boolean isVirtual() {
        if (parent != null && isVirtualInherited())
            return parent.isVirtual();
        return this.isVirtual;
    }

    @Override
    public Boolean isFailure() {
        if (parent != null && isFailureInherited())
            return parent.isFailure();
        return this.isFailure;
    }

    @Override
    public String getDefaultValue() {
        if (parent != null && isDefaultValueInherited())
            return parent.getDefaultValue();
        return this.defaultValue;
    }

    @Override
    public InheritedConfigurationDescription getConfigurationDescription() {
        // The parent's description is fetched anew on each call rather than cached, and a new
        // combining wrapper is built every time.
        InheritedConfigurationDescription parentDesc = null;
        if (parent != null)
            parentDesc = parent.getConfigurationDescription();

        return new DefaultInheritedConfigurationDescription(parentDesc, this.configurationDescription);
    }

    @Override
    public void setConfigurationDescription(InheritedConfigurationDescription configurationDescription) {
        // Stored with a null parent; the parent is only attached when reading, in
        // getConfigurationDescription.
        this.configurationDescription = new DefaultInheritedConfigurationDescription(null, configurationDescription);
    }

    @Override
    public InheritedConfiguration getConfiguration() {
        InheritedConfiguration parentConf = null;
        if (parent != null)
            parentConf = parent.getConfiguration();

        // originID is supplied here and not in the setter, so it applies to whatever configuration
        // is stored at the time of the call.
        return new DefaultInheritedConfiguration(parentConf, this.originID, this.configuration);
    }

    @Override
    public void setConfiguration(InheritedConfiguration configuration) {
        // Stored with a null parent and a null origin; getConfiguration adds both.
        this.configuration = new DefaultInheritedConfiguration(null, null, configuration);
    }

}
