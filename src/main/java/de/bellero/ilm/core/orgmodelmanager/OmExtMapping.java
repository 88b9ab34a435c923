package de.bellero.ilm.core.orgmodelmanager;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines one attribute mapping from a org-model to an extension attributes.
 *
 */
@XmlType(name = "OmExtMapping")
public class OmExtMapping
    implements
    Serializable
{

    private static final long serialVersionUID = 1L;

    /** Name of the org-model attributes. */
    @NotBlank
    @XmlElement(required = true)
    public String             omExtension;

    /** Name of the extension attributes. */
    @NotBlank
    @XmlElement(required = true)
    public String             extAttr;

    /** Value write-back mode. */
    public Boolean            writeBack;
}
