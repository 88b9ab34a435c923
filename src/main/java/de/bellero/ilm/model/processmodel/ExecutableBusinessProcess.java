package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.ExecutionControlProperties;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.Map;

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
 * A (sub) process which can be executed. This is the root superclass for all
 * algorithms and compositions.
 * 
 */
@XmlType(name = "ExecutableBusinessProcess")
@XmlSeeAlso({ Activity.class, LightWeightProcess.class, VariableParallelismEbp.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes(
    {
        // With DEDUCTION the subtype is picked from which property names appear in the JSON, so
        // each listed subclass needs a field set that tells it apart. A new subclass must be added
        // both here and to XmlSeeAlso above, or Jackson or JAXB will not know it.
        @JsonSubTypes.Type(Activity.class),
        @JsonSubTypes.Type(LightWeightProcess.class),
        @JsonSubTypes.Type(VariableParallelismEbp.class)
    })
public class ExecutableBusinessProcess
    implements Serializable
{

    // Kept constant so Java-serialized processes stay readable after compatible field changes.
    // Changing it makes older serialized streams fail with InvalidClassException on reading.
    private static final long serialVersionUID = 1L;

    /**
     * Identifier for the actual {@code EBPSubClass} in case of extensions
     */
    @Size(min = 1)
    public String subClass = getClass().getSimpleName();

    /** The {@code EBPType} of this process */
    @NotNull
    @XmlElement(required = true)
    public EBPType type;

    /** The execution control properties of this process */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public ExecutionControlProperties execControlProperties;

    /**
     * The input parameters as a map of parameter names to {@code Parameter}
     * objects
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> inParams;

    /**
     * The output parameters as a map of parameter names to {@code Parameter}
     * objects
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> outParams;

    /** The runtime configuration values for this process */
    @Valid
    public AfConfiguration confValues;

    /** The test configuration values for this process */
    @Valid
    public AfConfiguration testConfValues;

    /** User-defined attributes for this process */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;

}
