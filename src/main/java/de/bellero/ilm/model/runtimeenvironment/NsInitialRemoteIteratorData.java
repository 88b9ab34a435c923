/*
 * Holds the first batch of activity node states in one list field and maps the base type's generic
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
 * {@link InitialRemoteIteratorData} for node states of activities.
 */
@XmlType(name = "NsInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class NsInitialRemoteIteratorData extends InitialRemoteIteratorData<ActivityWithNodeState>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The node states of the first batch of entries.
	 */
	public List<@NotNull @Valid ActivityWithNodeState> actNodeStates;

	@Override
	public List<ActivityWithNodeState> getContentAbstract()
	{
		// Returns the field itself, so edits to the returned list change this object; null if the
		// field was never set.
		return actNodeStates;
	}

	@Override
	public void setContentAbstract(List<ActivityWithNodeState> content)
	{
		// Stores the given reference as is, replacing any earlier batch, including with null.
		actNodeStates = content;
	}
}
