package de.bellero.ilm.model.common.collection;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Abstract superclass for the DTO classes of remote iterator data.
 *
 * @param <T> type of content elements being hosted by the remote iterator data object.
 */
public abstract class AbstractRemoteIteratorData<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Relative name of this class for REST purposes. Used for mapping of remote iterator data type on the remote site.
	 */
	@Size(min = 1)
	public String subClass = this.getClass().getSimpleName();

	/**
	 * iterator id for the iterator to be stored/used within the receiver
	 */
	public UUID iteratorId;

	/**
	 * TTL of the iterator within the receiver.
	 */
	@NotNull
	@XmlElement(required = true)
	public Long remAliveTime;

	/**
	 * Whether the remote iterator is closed, i.e. no further elements are anticipated after the passed content of this
	 * object.
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean closed;

	/**
	 * Returns a list of content elements.
	 *
	 * @return list of content elements.
	 */
	@XmlTransient
	@JsonIgnore
	public abstract List<@Valid T> getContentAbstract();

	/**
	 * Sets a list of content elements.
	 *
	 * @param contentAbstract the new list of content elements.
	 */
	public abstract void setContentAbstract(List<@Valid T> contentAbstract);
}
