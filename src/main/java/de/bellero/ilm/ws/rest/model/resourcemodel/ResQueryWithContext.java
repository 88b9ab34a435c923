/*
 * Request body that pairs an XPath expression, which Bean Validation requires to be non-blank,
 * with an input data context that is validated in cascade when present.
 */
package de.bellero.ilm.ws.rest.model.resourcemodel;

import de.bellero.ilm.model.execution.InputDataContext;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

public class ResQueryWithContext implements Serializable
{

    private static final long serialVersionUID = 1L;

    @NotBlank
    public String             xPath;

    @Valid
    public InputDataContext   dataContext;

}
