/*
 * Adds one required access type to a process model parameter. Bean Validation rejects it when
 * null, and the XML schema marks it as a mandatory element. No further subtypes are declared.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.model.globals.ActivityConstants;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AccessedProcessModelParameter")
@XmlSeeAlso({})
@JsonSubTypes({})
public class AccessedProcessModelParameter extends ProcessModelParameter {
    private static final long serialVersionUID = 1;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.AccessType accessType;
}
