/*
 * Holds the first batch of session contexts in one list field and maps the base type's generic
 * content getter and setter onto that field.
 */
package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link InitialRemoteIteratorData} for session contexts.
 */
@XmlType(name = "ScInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ScInitialRemoteIteratorData extends InitialRemoteIteratorData<SessionContextResponse>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The session contexts of the first batch of entries.
	 */
	public List<@NotNull @Valid SessionContextResponse> sessConts;

	@Override
	public List<SessionContextResponse> getContentAbstract()
	{
		// Returns the field itself, so edits to the returned list change this object; null if the
		// field was never set.
		return sessConts;
	}

	@Override
	public void setContentAbstract(List<SessionContextResponse> content)
	{
		// Stores the given reference as is, replacing any earlier batch, including with null.
		sessConts = content;
	}
}
