/*
 * Describes an executable activity as a data object that JAXB binds to XML, Jackson binds to JSON
 * and Bean Validation checks. Many settings come as a value paired with an origin field of the
 * entity-type enum. For desc, implClass, systemComp, guiContextId and iconId the value may be
 * null, but its origin is required. In JSON, a deduction-based type id with a custom resolver
 * builder chooses between this class and DecisionActivity.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.ilm.model.common.ActivityConfExtension;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * DecisionActivity is the only subtype registered, for XML and for JSON. A new subtype must be
 * added to both lists, or only one format will know it.
 */
@XmlType(name = "Activity")
@XmlSeeAlso({DecisionActivity.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = DecisionActivity.class)
})
public class Activity extends ExecutableBusinessProcess {
    private static final long serialVersionUID = 1;

    // @Valid makes validation cascade into the extension object, so its own constraints are
    // checked too. The same holds for testConfExt below.
    @NotNull
    @XmlElement(required = true)
    @Valid
    public ActivityConfExtension confExt;

    @Valid
    @NotNull
    @XmlElement(required = true)
    public ActivityConfExtension testConfExt;

    @NotNull
    @XmlElement(required = true)
    public UUID id;

    @NotBlank
    @XmlElement(required = true)
    public String execCompName;
    // Unlike execCompName and actName, this field only rejects null, so an empty or blank
    // operation name passes validation.
    @NotNull
    @XmlElement(required = true)
    public String opName;
    public String confName;
    @NotBlank
    @XmlElement(required = true)
    public String actName;
    // Keys must be non-blank and values non-empty. The wrapper is nillable, so the map may be
    // written as a nil element.
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locActName;
    public String desc;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locDesc; //NOSONAR
    @XmlElement(required = true)
    @NotNull
    public ActivityConstants.ActivityModelEntityType descOrigin;
    public String implClass;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType implClassOrigin;
    public List<@NotBlank String> classPath;

    // Neither keys nor lists may be null, and each class path entry must be non-blank. The value
    // type is declared as ArrayList, not List.
    @XmlElementWrapper(nillable = true)
    public Map<ActivityConstants.@NotNull ActivityModelEntityType, @NotNull ArrayList<@NotBlank String>> sepClassPaths;

    @NotNull
    @XmlElement(required = true)
    public ClassLoaderUsage clUsage;
    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType clUsageOrigin;
    public byte[] systemComp;
    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType systemCompOrigin;
    public String guiContextId;
    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType guiContextIdOrigin;
    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType execControlPropertiesOrigin;
    // As a boxed Boolean with @NotNull, a missing value fails validation instead of defaulting to
    // false. The same holds for supportsTestExecution.
    @NotNull
    @XmlElement(required = true)
    public Boolean supportsViewOnly;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType supportsViewOnlyOrigin;
    @NotNull
    @XmlElement(required = true)
    public Boolean supportsTestExecution;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType supportsTestExecutionOrigin;
    public UUID iconId;
    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType iconIdOrigin;
    @NotNull
    @XmlElement(required = true)
    public ParameterChangePolicy paramChangePolicy;


}
