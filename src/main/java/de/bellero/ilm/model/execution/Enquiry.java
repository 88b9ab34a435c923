/*
 * A question from an originator agent to a non-empty list of recipient agents. reply and replier
 * are optional.
 */
package de.bellero.ilm.model.execution;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Enquiry")
public class Enquiry implements Serializable
{
    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public QualifiedAgent originator;

    /**
     * At least one recipient is required, and each entry must be non-null and valid.
     */
    @NotEmpty
    @XmlElement(required = true)
    public List<@NotNull @Valid QualifiedAgent> recipients;

    @NotNull
    @XmlElement(required = true)
    public String question;

    public String reply;

    /**
     * Validated only when present; null passes.
     */
    @Valid
    public QualifiedAgent replier;

}
