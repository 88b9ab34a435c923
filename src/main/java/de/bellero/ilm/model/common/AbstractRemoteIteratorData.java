package de.bellero.ilm.model.common;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;

/**
 * Common transfer data of remote iterators. subClass is taken from the runtime class and names the
 * concrete subclass.
 */
public abstract class AbstractRemoteIteratorData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Size(min = 1) // subclasses present as non-null and non-empty
	public String subClass = getClass().getSimpleName();

	/** Client can access the iterator via this ID. */
	public UUID iteratorId;
	
	/** Client is not required to close the iterator in that time frame. */
	@XmlElement(required = true)
	@NotNull
	public Long remAliveTime;
	
	/**
	 * <code>true</code> if the server closes the iterator after transmitting the initial content
	 * because there are no further results to be expected.
	 */
	@XmlElement(required = true)
	@NotNull
	public Boolean closed;

}
