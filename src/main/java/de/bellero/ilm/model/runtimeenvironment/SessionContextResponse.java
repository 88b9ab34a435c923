/*
 * Carries the outcome of fetching the session context of one activity: the activity it belongs to,
 * plus either the context or the failure. Only the activity is constrained. Nothing in the type
 * enforces that exactly one of context and exception is set, so a reader must test both fields for
 * null.
 */
package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.IlmException;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The result of fetching the session context of one activity: either the {@link #context} or, if fetching failed, the
 * {@link #exception}.
 */
@XmlType(name = "SessionContextResponse")
public class SessionContextResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The activity the response belongs to.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public EbpInstanceReference activity;

	/**
	 * The session context of {@link #activity}; <code>null</code> if {@link #exception} is set.
	 */
	@Valid
	public IncompleteSessionContext context;

	/**
	 * The failure for {@link #activity}; <code>null</code> if {@link #context} is set.
	 */
	@Valid
	public IlmException exception;
}
