/*
 * Serves as the base checked exception whose state lives in public fields, so it can be marshalled
 * to JSON or XML and rebuilt on the other side. Jackson picks the concrete class from the subClass
 * property, which every constructor fills with the simple class name. The stack trace is held
 * twice, in Throwable and as an IlmStackTraceElement list, and setStackTrace keeps the two in
 * step. Throwable-derived accessors for the cause, localized message, log id and trace array are
 * hidden from marshalling, and setting suppressStack empties both stack views on read.
 */
package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.communication.webservice.StackSuppressingException;
import de.bellero.ilm.base.configuration.AbortServiceException;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.base.service.AbortTransactionException;
import de.bellero.ilm.core.orgmodelmanager.OrgModelException;
import de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.ilm.core.resmodelmanager.XPathEvaluationException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.datamanagement.InvalidDataTypeException;
import de.bellero.ilm.model.execution.AgentUnknownException;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.runtimeenvironment.UnknownSessionException;
import de.bellero.ilm.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.ilm.model.runtimeenvironment.guicontext.IncompatibleGuiContextException;
import de.bellero.ilm.model.scripts.ScriptException;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "IlmException")
@XmlSeeAlso(value = {
	                    AbortServiceException.class,
	                    AbortTransactionException.class,
	                    AuthenticationException.class,
	                    OrgModelException.class,
	                    PasswordPolicyException.class,
	                    PolicyResolutionException.class,
	                    XPathEvaluationException.class,
	                    DataConsistencyException.class,
	                    InvalidDataContainerException.class,
	                    InvalidDataTypeException.class,
	                    AgentUnknownException.class,
	                    InvalidActivityStateException.class,
	                    InvalidInstanceStateException.class,
	                    InvalidTemplateStateException.class,
	                    IncompatibleGuiContextException.class,
	                    UnknownSessionException.class,
	                    WrongRuntimeManagerException.class,
	                    ScriptException.class,
	                    DataSourceException.class,
	                    InterruptException.class,
	                    LockException.class,
	                    ParameterException.class,
	                    PlainTextException.class,
	                    WrappingException.class,
	                    WrongAgentException.class
                    })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass")
@JsonSubTypes(value = {
	                      @JsonSubTypes.Type(AbortServiceException.class),
	                      @JsonSubTypes.Type(AbortTransactionException.class),
	                      @JsonSubTypes.Type(AuthenticationException.class),
	                      @JsonSubTypes.Type(OrgModelException.class),
	                      @JsonSubTypes.Type(PasswordPolicyException.class),
	                      @JsonSubTypes.Type(PolicyResolutionException.class),
	                      @JsonSubTypes.Type(XPathEvaluationException.class),
	                      @JsonSubTypes.Type(DataConsistencyException.class),
	                      @JsonSubTypes.Type(InvalidDataContainerException.class),
	                      @JsonSubTypes.Type(InvalidDataTypeException.class),
	                      @JsonSubTypes.Type(AgentUnknownException.class),
	                      @JsonSubTypes.Type(InvalidActivityStateException.class),
	                      @JsonSubTypes.Type(InvalidInstanceStateException.class),
	                      @JsonSubTypes.Type(InvalidTemplateStateException.class),
	                      @JsonSubTypes.Type(IncompatibleGuiContextException.class),
	                      @JsonSubTypes.Type(UnknownSessionException.class),
	                      @JsonSubTypes.Type(WrongRuntimeManagerException.class),
	                      @JsonSubTypes.Type(ScriptException.class),
	                      @JsonSubTypes.Type(DataSourceException.class),
	                      @JsonSubTypes.Type(InterruptException.class),
	                      @JsonSubTypes.Type(LockException.class),
	                      @JsonSubTypes.Type(ParameterException.class),
	                      @JsonSubTypes.Type(PlainTextException.class),
	                      @JsonSubTypes.Type(WrappingException.class),
	                      @JsonSubTypes.Type(WrongAgentException.class)
                      })
public class IlmException extends Exception implements StackSuppressingException
{
	private static final long serialVersionUID = 1L;

	// Holds the type id Jackson reads as an existing property, so a serialised subclass comes back
	// as that same subclass.
	public @NotBlank @XmlElement(required = true) String subClass;
	public @NotBlank @XmlElement(required = true) String message;
	// Fully qualified class name of the cause, which stands in for it because getCause is not
	// marshalled; null when there is no cause.
	public String causeClass;

	public UUID serverLogId;
	// Boxed so it can be a required XML element. When it is true, getStackTrace and
	// getIlmStackTrace report empty traces, although the stored trace is kept.
	public @NotNull @XmlElement(required = true) Boolean suppressStack;

	private List<@NotNull IlmStackTraceElement> stackTrace;

	// Used when deserialising: only subClass and suppressStack get values here, and the remaining
	// fields are left for the reader to fill.
	public IlmException()
	{
		subClass = getClass().getSimpleName();
		suppressStack = Boolean.FALSE;
	}

	protected IlmException(String message)
	{
		this(message, null, null);
	}

	// Takes over the replaced exception's message, cause and frames instead of chaining it as the
	// cause. For an InterruptedException with message m and no cause, the result has message m,
	// causeClass null and the same frames.
	protected IlmException(Throwable replaced)
	{
		this(replaced.getMessage(), replaced.getCause(), replaced.getStackTrace());
	}

	/**
	 * Creates an exception with the given message, cause and stack trace.
	 *
	 * @param message    this exceptions message
	 * @param cause      the cause
	 * @param stackTrace the stack trace, may be {@code null}
	 */
	protected IlmException(String message, Throwable cause, StackTraceElement[] stackTrace)
	{
		super(message, cause);
		subClass = getClass().getSimpleName();
		this.message = message;
		causeClass = Optional.ofNullable(cause).map(Object::getClass).map(Class::getName).orElse(null);
		suppressStack = Boolean.FALSE;

		// A given trace replaces the one Throwable captured during construction and rebuilds the
		// list. With null, Throwable keeps its captured trace, while the serialised list becomes
		// the empty list that from returns for null.
		if (stackTrace != null)
			setStackTrace(stackTrace);
		else
			this.stackTrace = IlmStackTraceElement.from(stackTrace);
	}

	// Hidden so the log id is written once, as the serverLogId field, and not again as a logId
	// property.
	@Override
	@XmlTransient
	@JsonIgnore
	public UUID getLogId()
	{
		return serverLogId;
	}

	@Override
	@JsonIgnore
	public void setLogId(UUID serverLogId)
	{
		this.serverLogId = serverLogId;
	}

	@Override
	public void setSuppressStack(boolean suppressStack)
	{
		this.suppressStack = suppressStack;
	}

	// A deserialised instance has only the public message field set, so that field wins;
	// Throwable's detail message is the fallback when it is null.
	@Override
	public String getMessage()
	{
		String ret = message;

		if (ret == null)
			ret = super.getMessage();

		return ret;
	}

	public @NotNull @XmlElement(required = true) List<IlmStackTraceElement> getIlmStackTrace()
	{
		List<IlmStackTraceElement> ret;

		// Returns an empty list without clearing the stored one, so turning suppression off again
		// brings the trace back.
		if (suppressStack)
			ret = Collections.emptyList();
		else
			ret = stackTrace;

		return ret;
	}

	@Override
	@XmlTransient
	@JsonIgnore
	public StackTraceElement[] getStackTrace()
	{
		StackTraceElement[] ret;

		if (suppressStack)
			ret = new StackTraceElement[0];
		else
			ret = super.getStackTrace();

		return ret;
	}

	// Keeps Throwable's array and the serialised list in step. Throwable throws a
	// NullPointerException for a null array or null entries before the list is touched.
	@Override
	@JsonIgnore
	public void setStackTrace(StackTraceElement[] stackTrace)
	{
		super.setStackTrace(stackTrace);
		this.stackTrace = IlmStackTraceElement.from(stackTrace);
	}

	// Overridden only to attach @XmlTransient and @JsonIgnore, which keeps the localized message
	// out of the marshalled form; message already carries the text.
	@Override
	@XmlTransient
	@JsonIgnore
	public String getLocalizedMessage()
	{
		return super.getLocalizedMessage();
	}

	// Hidden from marshalling so that a cause of any class never has to be serialised; causeClass
	// records its name instead.
	@Override
	@XmlTransient
	@JsonIgnore
	public Throwable getCause()
	{
		return super.getCause();
	}
}
