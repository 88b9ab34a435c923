/*
 * Describes one org-model attribute: the entity type it belongs to, its name, data type, size
 * hint, mandatory and read-only flags, and optional mappings to extension attributes.
 * Transformation.toIlm builds these from adept2 MetaDataElement objects.
 */
package de.bellero.ilm.core.orgmodelmanager;

import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.ilm.model.orgmodel.EntityType;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AttributeMetaData")
public class AttributeMetaData
    implements
    Serializable
{

    private static final long   serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public EntityType           type;
    @NotBlank
    @XmlElement(required = true)
    public String               name;
    @NotNull
    @XmlElement(required = true)
    public DataType             dataType;
    @NotNull
    @XmlElement(required = true)
    public Integer              sizeHint;
    /**
     * This is the only field that is neither required nor non-null. Transformation.toIlm leaves it
     * null when the source has no attribute mappings, so readers must handle null rather than
     * expect an empty list.
     */
    public List<@NotNull @Valid OmExtMapping> mappings;
    @NotNull
    @XmlElement(required = true)
    public Boolean              isMandatory;
    @NotNull
    @XmlElement(required = true)
    public Boolean              isReadOnly;
}
