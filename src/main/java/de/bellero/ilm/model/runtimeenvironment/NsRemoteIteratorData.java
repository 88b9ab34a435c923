package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link RemoteIteratorData} for residual node states of activities.
 */
@XmlType(name = "NsRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class NsRemoteIteratorData extends RemoteIteratorData<ActivityWithNodeState>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The residual node states, up to the batch size entries or all residual entries if less than the batch size are left.
	 */
	public List<@NotNull @Valid ActivityWithNodeState> actNodeStates;

	// The generic content accessor returns actNodeStates itself, so the base class sees the same
	// list that is serialized.
	@Override
	public List<ActivityWithNodeState> getContentAbstract()
	{
		return actNodeStates;
	}

	// Stores the given list itself rather than a copy; a null argument leaves the field null.
	@Override
	public void setContentAbstract(List<ActivityWithNodeState> content)
	{
		actNodeStates = content;
	}
}
