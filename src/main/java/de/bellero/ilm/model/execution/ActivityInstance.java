/*
 * Describes one activity to execute, adding the executing component, operation, activity name,
 * implementation class and class-loading settings to the process instance data it inherits.
 * Several settings are paired with an ActivityModelEntityType field named with an "Origin" suffix
 * that records where the setting came from, for example implClass with implClassOrigin. Some of
 * these pair with inherited fields, such as execControlPropertiesOrigin and iconIdOrigin. The
 * origin fields are required even when the setting they describe is optional and null.
 */
package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.ilm.model.common.ActivityConfiguration;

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

@XmlType(name = "ActivityInstance")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ActivityInstance extends ExecutableBusinessProcessInstance
{
    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public UUID id;

    @NotBlank
    @XmlElement(required = true)
    public String execCompName;

    @NotBlank
    @XmlElement(required = true)
    public String opName;

    public String confName;

    @NotBlank
    @XmlElement(required = true)
    public String actName;

    // Localised activity names: keys must be non-blank and values non-empty, and the nillable
    // wrapper lets a null map be written as a nil element.
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locActName;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType descOrigin;

    public String implClass;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType implClassOrigin;

    // Plain class path entries, optional; when the list is present, each entry must be non-blank.
    public List<@NotBlank String> classPath;

    // Class path entries grouped by the origin they came from, each key mapping to a concrete
    // ArrayList of non-blank entries.
    @XmlElementWrapper(nillable = true)
    public Map<ActivityConstants.@NotNull ActivityModelEntityType, @NotNull ArrayList<@NotBlank String>> sepClassPaths;

    @NotNull
    @XmlElement(required = true)
    public ClassLoaderUsage clUsage;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType clUsageOrigin;

    // Raw bytes without any validation constraint, so null is allowed while systemCompOrigin must
    // still be set.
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

    @NotNull
    @XmlElement(required = true)
    public Boolean supportsViewOnly;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType supportsViewOnlyOrigin;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType iconIdOrigin;

    // Validated recursively through @Valid, so constraint violations inside the configuration also
    // fail this instance.
    @NotNull
    @XmlElement(required = true)
    @Valid
    public ActivityConfiguration actConf;

}
