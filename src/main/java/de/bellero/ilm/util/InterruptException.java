package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InterruptException")
@XmlSeeAlso({})
@JsonSubTypes(value = {})
public class InterruptException extends IlmException
{
	private static final long serialVersionUID = 1L;

	// Left empty for deserialisation; the subClass field and stack suppression are still set by
	// the superclass constructor.
	public InterruptException()
	{
		// ease serialisation & deserialisation
	}

	/**
	 * Transforms a given {@link InterruptedException InterruptedException}
	 * into an instance of this class.
	 *
	 * @param ie the original interrupted exception
	 */
	public InterruptException(@NotNull InterruptedException ie)
	{
		// Only the message, cause and trace of the InterruptedException are carried over.
		super(ie);
	}
}
