/*
 * Base data of an executable process instance: template and instance names with localised
 * variants, execution control properties, configuration, accessed parameters, an optional attached
 * data context and user attributes. ActivityInstance extends it. Jackson deduces the subtype from
 * the fields present, resolved through MostCommonTypeResolverBuilder, and JAXB learns of the
 * subclass through @XmlSeeAlso. The instance initializer writes the runtime class name into
 * subClass for every construction, so an ActivityInstance carries "ActivityInstance" without any
 * setter call.
 */
package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.ExecutionControlProperties;
import de.bellero.ilm.model.processmodel.AccessedProcessModelParameter;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * All needed information about an (executable) ebp instance.
 */
@XmlType(name = "ExecutableBusinessProcessInstance")
@XmlSeeAlso({ActivityInstance.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({@JsonSubTypes.Type(value = ActivityInstance.class)})
public class ExecutableBusinessProcessInstance implements Serializable
{
    private static final long serialVersionUID = 1L;

    // Filled by the initializer; a value read during deserialisation replaces it after
    // construction, and @Size rejects an empty string but allows null.
    @Size(min = 1)
    public String subClass;

    public String processType;
    public String processTemplateVersion;

    @NotBlank
    @XmlElement(required = true)
    public String processTemplateName;

    // Each localised map maps non-blank keys to non-empty texts and may be null as a whole.
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locProcessTemplateName;

    @NotBlank
    @XmlElement(required = true)
    public String processInstanceName;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locProcessInstanceName;

    @NotBlank
    @XmlElement(required = true)
    public String name;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locName;

    public String desc;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locDesc;

    public UUID iconId;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public ExecutionControlProperties execControlProperties;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public AfConfiguration conf;

    // Must be present but may be empty; each entry must be non-null and valid.
    @NotNull
    @XmlElement(required = true)
    public List<@NotNull @Valid AccessedProcessModelParameter> parameters;

    // Optional, and validated recursively only when set.
    @Valid
    public InputDataContext attachedDataContext;

    // @NotNull without @NotBlank, so an empty group name is accepted.
    @NotNull
    @XmlElement(required = true)
    public String groupName;

    public String groupExecutionContext;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;

    {
        // getClass() yields the runtime class, so subclasses get their own simple name rather than
        // this base name.
        this.subClass = getClass().getSimpleName();
    }
}
