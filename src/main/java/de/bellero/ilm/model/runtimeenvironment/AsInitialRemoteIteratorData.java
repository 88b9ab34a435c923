/*
 * Holds the first batch of activity states in one list field and maps the base type's generic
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
 * {@link InitialRemoteIteratorData} for activity states of activities.
 */
@XmlType(name = "AsInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class AsInitialRemoteIteratorData extends InitialRemoteIteratorData<ActivityWithActState>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The activity states of the first batch of entries.
	 */
	public List<@NotNull @Valid ActivityWithActState> actActStates;

	@Override
	public List<ActivityWithActState> getContentAbstract()
	{
		// Returns the field itself, so edits to the returned list change this object; null if the
		// field was never set.
		return actActStates;
	}

	@Override
	public void setContentAbstract(List<ActivityWithActState> content)
	{
		// Stores the given reference as is, replacing any earlier batch, including with null.
		actActStates = content;
	}
}
