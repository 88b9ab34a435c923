package de.bellero.ilm.model.runtimeenvironment.guicontext;

import de.bellero.ilm.model.execution.ActivityInstance;
import de.bellero.ilm.model.execution.ExecutionContext;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * ILM representation of a transferable GUI context
 * ({@link de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext}), which lets a remote client
 * show the GUI of a started or resumed activity.
 */
@XmlType(name = "GuiContext")
public class GuiContext implements Serializable
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The instance of the activity. */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public ActivityInstance actInstance;

    /** The reference of the activity. */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public EbpInstanceReference ebpInstRef;

    /** The identifier of the session. May be null. */
    public String sessionId;

    /** The execution context of the activity. */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public ExecutionContext executionContext;

    /** The identifier of the GUI context the activity was transferred with. May be null. */
    public String transferredGuiContextId;

    /** The attributes of the GUI context, sorted by name. May be null. */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, String> guiContextAttributes;

    /** The locale as IETF BCP 47 language tag, e.g. "en-US". May be null. */
    public String langTag;
}
