package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.execution.ActivityInstance;
import de.bellero.ilm.model.execution.Enquiry;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The session context of a session. The value of {@link #subClass} indicates which one is returned. If a session identifier is present, a {@link SimpleSessionContext} is
 * returned, otherwise an {@link IncompleteSessionContext}.
 */
@XmlType(name = "IncompleteSessionContext")
@XmlSeeAlso(SimpleSessionContext.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	// Deduction picks SimpleSessionContext when its extra fields, such as sessionId, are present;
	// otherwise the base class is used. Transformation.toIlmInc only builds the subclass when the
	// ADEPT2 context has a session ID. This keeps the subClass value consistent with the fields
	// that are actually sent. Every new subclass must be listed here.
	@JsonSubTypes.Type(SimpleSessionContext.class)
})
public class IncompleteSessionContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The class name of this instance. Subclasses should not change the default value.
	 */
	@Size(min = 1)
	public String subClass = getClass().getSimpleName();

	/**
	 * The object identifier of the instance connected with the session.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public EbpInstanceReference ebpInstRef;

	/**
	 * The data context of the session.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public DataContext dataContext;

	/**
	 * The instance of the session's current activity.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public ActivityInstance actInstance;

	/**
	 * The current enquiry of the session. May be null.
	 */
	@Valid
	public Enquiry currentEnq;

	/**
	 * The replied enquiry of the session. May be null.
	 */
	@Valid
	public Enquiry repliedEnq;

	/**
	 * The user attributes of the session.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotNull String> userAttributes;
}
