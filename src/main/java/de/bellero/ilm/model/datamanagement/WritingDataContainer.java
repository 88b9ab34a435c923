package de.bellero.ilm.model.datamanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** Activity data container for writing access. */
@XmlType(name = "WritingDataContainer")
@XmlSeeAlso({})
@JsonSubTypes({})
public class WritingDataContainer extends ActivityDataContainer
	{

	// lastSessionState is passed to SerialisableDataContainer as is by Transformation.fromIlm and
	// may be null.
	private static final long	serialVersionUID	= 1L;

	/** Serialised last session state of the data container. */
	public byte[]				lastSessionState;

	}
