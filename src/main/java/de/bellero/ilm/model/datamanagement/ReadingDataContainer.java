package de.bellero.ilm.model.datamanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** Activity data container for reading access, including savepoints and their session states. */
@XmlType(name = "ReadingDataContainer")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ReadingDataContainer extends ActivityDataContainer
	{

	// savepoints and sessionStates are set only when the source reports at least one savepoint.
	// Otherwise both stay null, while implicitSpSessionState may still be set.
	private static final long			serialVersionUID	= 1L;

	/** List of savepoints. Can be null if there are none. */
	public List<@NotNull String>		savepoints;

	/** Session states of the savepoints, keyed by the savepoint's name. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotEmpty String, byte[]>	sessionStates;

	/** Session state of the implicit savepoint. */
	public byte[]						implicitSpSessionState;
	}
