/*
 * Base JSON model for resource attributes, read polymorphically: Jackson picks the concrete
 * subtype from the set of properties present rather than from a type field. AttributeList is the
 * only listed subtype in this package; the others come from the domain model.
 */
package de.bellero.ilm.ws.rest.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

import de.bellero.ilm.model.resourcemodel.PoiAttribute;
import de.bellero.ilm.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.ilm.model.resourcemodel.ResourceRefAttribute;
import de.bellero.ilm.model.resourcemodel.SensorAttribute;
import de.bellero.ilm.model.resourcemodel.TimeTriggerAttribute;
import de.bellero.ilm.model.resourcemodel.ValueAttribute;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

/**
 * Deduction works only while each listed subtype has a distinguishable property set; if two
 * subtypes match the same JSON, Jackson cannot choose and deserialization fails.
 */
@JsonTypeInfo(use = Id.DEDUCTION)
@JsonSubTypes({
    @Type(value = AttributeList.class),
    @Type(value = PoiAttribute.class),
    @Type(value = ProcessStartRefAttribute.class),
    @Type(value = ResourceRefAttribute.class),
    @Type(value = SensorAttribute.class),
    @Type(value = TimeTriggerAttribute.class),
    @Type(value = ValueAttribute.class)
})
public abstract class Attribute {

    // subClass may be omitted, but when given must not be empty; name must contain non-whitespace
    // text.
    @Size(min = 1)
    public String subClass;
    @NotBlank
    public String name;
    public String desc;
}
