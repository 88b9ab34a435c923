/*
 * Extends a check report with the identifiers of an instance before and after a change. Only the
 * old id is required; the new id and the new instance may stay null.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.CheckReport;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ChangeReport")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ChangeReport extends CheckReport {
    private static final long serialVersionUID = 1;

    @NotNull
    @XmlElement(required = true)
    public UUID oldInstId;
    public UUID newInstId;
    public Instance newInstance;

}
